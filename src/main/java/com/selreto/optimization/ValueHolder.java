/*
 * Wraps a single untyped value fixed at construction; no setter is provided.
 */
package com.selreto.optimization;

final class ValueHolder {

    public final Object getValue() {
        return value;
    }

    private Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
