/*
 * Reasons a REASON beacon can carry, each with the single byte stored in the REASON tag.
 */
package com.dynatrace.protocols.mobile.sessionreplay;

public enum ReasonTag {
    COST_CONTROL((byte) 0),
    OPT_OUT((byte) 1);

    private final byte serializedId;

    ReasonTag(byte serializedId) {
        this.serializedId = serializedId;
    }

    public byte getSerializedId() {
        return serializedId;
    }
}
