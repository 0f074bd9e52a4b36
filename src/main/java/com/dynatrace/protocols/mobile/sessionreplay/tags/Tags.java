/*
 * Defines each beacon field tag with its 2-byte wire identifier and the byte size of its
 * fixed-length value. A size of 0 marks variable-length fields, which the builder writes with a
 * 4-byte length prefix. fromIdentifier maps a read identifier back to its constant, so a new
 * constant also needs a case there.
 */
package com.dynatrace.protocols.mobile.sessionreplay.tags;

public enum Tags {
    PROTOCOL((short) 0, Short.BYTES),

    /**
     * Deprecated. VISIT_STORE_TWO is now used as default
     */
    @Deprecated
    VISIT_STORE((short) 1, 1),
    TYPE((short) 2, 1),
    /**
     * Size 0 here and below means the value is length-prefixed rather than fixed.
     */
    VISITOR((short) 3, 0),
    VISIT((short) 4, 0),
    START_TIME((short) 5, Long.BYTES),
    END_TIME((short) 6, Long.BYTES),
    SEQUENCE_NUMBER((short) 7, Integer.BYTES),
    TOTAL((short) 8, Integer.BYTES),
    IMAGE_ID((short) 9, 0),
    IMAGE((short) 10, 0),
    JSON((short) 11, 0),
    BEACON_ID((short) 12, 0),
    DATA_VERSION((short) 13, Short.BYTES),
    REASON((short) 14, Byte.BYTES),
    /**
     * Uses a negative identifier, so it still fits the signed short written to the wire.
     */
    FULL_SESSION_SELF_MONITORING((short) -32000, 0);

    private final short identifier;
    private final int size;

    Tags(short id, int size) {
        this.identifier = id;
        this.size = size;
    }

    public short getIdentifier() {
        return identifier;
    }

    public int getSize() {
        return size;
    }


    /**
     * Returns null for any identifier without a case, so callers must handle unknown tags.
     */
    public static Tags fromIdentifier(short id) {
        switch (id) {
            case -32000:
                return FULL_SESSION_SELF_MONITORING;
            case 0:
                return PROTOCOL;
            case 1:
                return VISIT_STORE;
            case 2:
                return TYPE;
            case 3:
                return VISITOR;
            case 4:
                return VISIT;
            case 5:
                return START_TIME;
            case 6:
                return END_TIME;
            case 7:
                return SEQUENCE_NUMBER;
            case 8:
                return TOTAL;
            case 9:
                return IMAGE_ID;
            case 10:
                return IMAGE;
            case 11:
                return JSON;
            case 12:
                return BEACON_ID;
            case 13:
                return DATA_VERSION;
            case 14:
                return REASON;
            default:
                return null;
        }
    }
}
