/*
 * Beacon payload kinds, each holding the one-byte identifier tests read back from the TYPE tag.
 */
package com.dynatrace.protocols.mobile.sessionreplay;

public enum BeaconDataType {
    IMAGE((byte) 0),
    JSON((byte) 1),
    SELF_MONITORING((byte) 2),
    REASON((byte) 3);

    private final byte serializedId;

    BeaconDataType(byte serializedId) {
        this.serializedId = serializedId;
    }

    public byte getSerializedId() {
        return serializedId;
    }
}
