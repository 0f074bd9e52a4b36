/*
 * Visit store kinds with their serialized byte; only store two is defined.
 */
package com.dynatrace.protocols.mobile.sessionreplay;

public enum VisitStoreType {
    VISIT_STORE_TWO((byte) 2);

    private final byte visitStoreId;

    VisitStoreType(byte visitStoreId) {
        this.visitStoreId = visitStoreId;
    }

    public byte getVisitStoreId() {
        return visitStoreId;
    }
}
