/*
 * Tests TaggedBeaconBuilder by building beacons and decoding them back into tag-to-bytes maps.
 * replayBuilder supplies the visitor, visit and time fields the replay types share, readTags walks
 * the tag-length-value layout, and buildOne asserts that exactly one beacon came out before
 * parsing it. The tests then check tag order and values for each beacon type, splitting of large
 * payloads, and the exact messages for builders lacking required fields.
 */
package com.dynatrace.protocols.mobile.sessionreplay.tags;

import com.dynatrace.protocols.mobile.sessionreplay.BeaconDataType;
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag;
import com.dynatrace.protocols.mobile.sessionreplay.VisitStoreType;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.CannotSplitSelfMonitoringBeaconsException;
import com.dynatrace.protocols.mobile.sessionreplay.exceptions.InvalidSerializationDataException;
import com.dynatrace.protocols.mobile.sessionreplay.utils.DimensionUtils;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaggedBeaconBuilderTest {

    /**
     * Shared base for replay beacons; each test adds its type-specific payload on top.
     */
    private static TaggedBeaconBuilder replayBuilder(BeaconDataType type) {
        return new TaggedBeaconBuilder()
                .withType(type)
                .withVisitorId("visitor")
                .withVisitId("visit")
                .withStartTime(1000L)
                .withEndTime(2000L);
    }

    /**
     * A LinkedHashMap keeps tags in wire order so tests can compare ordering; an identifier Tags
     * cannot resolve yields null and fails at getSize.
     */
    private static Map<Tags, byte[]> readTags(byte[] beacon) {
        Map<Tags, byte[]> tags = new LinkedHashMap<>();
        int index = 0;
        while (index < beacon.length) {
            Tags tag = Tags.fromIdentifier(DimensionUtils.getShort(beacon, index));
            index += DimensionUtils.SHORT_SIZE;
            int size = tag.getSize();
            // Variable-length tags carry an int length prefix right after the identifier.
            if (size == 0) {
                size = DimensionUtils.getInt(beacon, index);
                index += DimensionUtils.INT_SIZE;
            }
            tags.put(tag, Arrays.copyOfRange(beacon, index, index + size));
            index += size;
        }
        return tags;
    }

    /**
     * Fails the test if the builder split the payload into several beacons.
     */
    private static Map<Tags, byte[]> buildOne(TaggedBeaconBuilder builder) throws Exception {
        List<byte[]> beacons = builder.build();
        assertEquals(1, beacons.size());
        return readTags(beacons.get(0));
    }

    @Test
    void buildsImageBeacon() throws Exception {
        byte[] image = {1, 2, 3, 4};
        Map<Tags, byte[]> tags = buildOne(replayBuilder(BeaconDataType.IMAGE).withImageId("image-1").withImage(image));

        // The image beacon must emit exactly these tags in this order, with no extras.
        assertEquals(Arrays.asList(Tags.PROTOCOL, Tags.VISITOR, Tags.VISIT, Tags.VISIT_STORE, Tags.TYPE, Tags.START_TIME,
                Tags.END_TIME, Tags.BEACON_ID, Tags.IMAGE_ID, Tags.IMAGE), new ArrayList<>(tags.keySet()));
        // The protocol tag holds the value 5 as a short.
        assertEquals(5, DimensionUtils.getShort(tags.get(Tags.PROTOCOL), 0));
        assertEquals("visitor", new String(tags.get(Tags.VISITOR)));
        assertEquals("visit", new String(tags.get(Tags.VISIT)));
        assertEquals(VisitStoreType.VISIT_STORE_TWO.getVisitStoreId(), tags.get(Tags.VISIT_STORE)[0]);
        assertEquals(BeaconDataType.IMAGE.getSerializedId(), tags.get(Tags.TYPE)[0]);
        assertEquals(1000L, DimensionUtils.getLong(tags.get(Tags.START_TIME), 0));
        assertEquals(2000L, DimensionUtils.getLong(tags.get(Tags.END_TIME), 0));
        // Only the beacon id's length is checked, not its content.
        assertEquals(36, tags.get(Tags.BEACON_ID).length);
        assertEquals("image-1", new String(tags.get(Tags.IMAGE_ID)));
        assertArrayEquals(image, tags.get(Tags.IMAGE));
    }

    @Test
    void splitsReplayDataOverMaxSize() throws Exception {
        // The wrapper adds 9 leading and 2 trailing bytes, giving 3011 ASCII bytes, well over a 1
        // KB limit.
        String json = "{\"data\":\"" + String.join("", Collections.nCopies(3000, "x")) + "\"}";
        // A limit of 1 KB means each beacon may hold at most 1024 bytes, as checked below.
        List<byte[]> beacons = replayBuilder(BeaconDataType.JSON).withJson(json).withMaxBeaconSizeInKb(1).build();

        assertTrue(beacons.size() > 1);
        ByteArrayOutputStream rejoined = new ByteArrayOutputStream();
        Set<String> beaconIds = new HashSet<>();
        for (int i = 0; i < beacons.size(); i++) {
            assertTrue(beacons.get(i).length <= 1024);
            Map<Tags, byte[]> tags = readTags(beacons.get(i));
            // Sequence numbers count from 1, and every part carries the same TOTAL, equal to the
            // number of beacons.
            assertEquals(i + 1, DimensionUtils.getInt(tags.get(Tags.SEQUENCE_NUMBER), 0));
            assertEquals(beacons.size(), DimensionUtils.getInt(tags.get(Tags.TOTAL), 0));
            beaconIds.add(new String(tags.get(Tags.BEACON_ID)));
            rejoined.write(tags.get(Tags.JSON));
        }
        // All parts of one split payload share a single beacon id.
        assertEquals(1, beaconIds.size());
        // Concatenating the JSON chunks in sequence order must reproduce the input exactly, so
        // splitting loses and reorders no bytes.
        assertEquals(json, rejoined.toString());

        // A 50-byte limit with the same payload is refused with InvalidSerializationDataException
        // instead of producing beacons.
        assertThrows(InvalidSerializationDataException.class,
                () -> replayBuilder(BeaconDataType.JSON).withJson(json).withMaxBeaconSizeInB(50).build());
    }

    @Test
    void buildsJsonBeacon() throws Exception {
        // The data version is stored as a short under DATA_VERSION.
        Map<Tags, byte[]> tags = buildOne(replayBuilder(BeaconDataType.JSON).withJson("{\"a\":1}").withDataVersion((short) 3));

        assertEquals("{\"a\":1}", new String(tags.get(Tags.JSON)));
        assertEquals(3, DimensionUtils.getShort(tags.get(Tags.DATA_VERSION), 0));
    }

    @Test
    void buildsReasonBeacon() throws Exception {
        Map<Tags, byte[]> tags = buildOne(replayBuilder(BeaconDataType.REASON).withReason(ReasonTag.OPT_OUT));

        // The reason is stored as its single serialized byte, and a reason beacon carries neither
        // JSON nor IMAGE.
        assertArrayEquals(new byte[]{ReasonTag.OPT_OUT.getSerializedId()}, tags.get(Tags.REASON));
        assertFalse(tags.containsKey(Tags.JSON));
        assertFalse(tags.containsKey(Tags.IMAGE));
    }

    @Test
    void buildsSelfMonitoringBeaconThatCannotBeSplit() throws Exception {
        // Self-monitoring beacons are built without visitor, visit or time fields.
        TaggedBeaconBuilder builder = new TaggedBeaconBuilder()
                .withType(BeaconDataType.SELF_MONITORING)
                .withFullSessionMetrics("{\"sent\":12}");
        Map<Tags, byte[]> tags = buildOne(builder);

        // Self-monitoring beacons omit the visit store tag.
        assertFalse(tags.containsKey(Tags.VISIT_STORE));
        assertEquals("{\"sent\":12}", new String(tags.get(Tags.FULL_SESSION_SELF_MONITORING)));
        // The same builder is reused, so the 20-byte limit applies to the already-set metrics, and
        // a payload needing a split throws instead.
        assertThrows(CannotSplitSelfMonitoringBeaconsException.class, () -> builder.withMaxBeaconSizeInB(20).build());
    }

    @Test
    void refusesBuilderWithoutNeededFields() {
        // Each case leaves out one field its type requires: type itself, JSON, image bytes,
        // reason, and metrics.
        assertRefused(new TaggedBeaconBuilder(), "Please specify Beacon type");
        assertRefused(replayBuilder(BeaconDataType.JSON), "Wrong fields for JSON beacon type");
        assertRefused(replayBuilder(BeaconDataType.IMAGE).withImageId("image-1"), "Wrong fields for IMAGE beacon type");
        assertRefused(replayBuilder(BeaconDataType.REASON), "Wrong fields for REASON beacon type");
        assertRefused(new TaggedBeaconBuilder().withType(BeaconDataType.SELF_MONITORING), "Wrong fields for selfmonitoring beacon type");
    }

    /**
     * Compares the exception message exactly, so any rewording in the builder breaks these tests.
     */
    private static void assertRefused(TaggedBeaconBuilder builder, String message) {
        assertEquals(message, assertThrows(InvalidSerializationDataException.class, builder::build).getMessage());
    }
}
