/*
 * Checks that fromIdentifier maps each tag's identifier back to that tag and returns null for 99,
 * an identifier the test expects no tag to use.
 */
package com.dynatrace.protocols.mobile.sessionreplay.tags;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TagsTest {

    @Test
    void findsEveryTagByItsIdentifier() {
        for (Tags tag : Tags.values()) {
            assertEquals(tag, Tags.fromIdentifier(tag.getIdentifier()));
        }
        assertNull(Tags.fromIdentifier((short) 99));
    }
}
