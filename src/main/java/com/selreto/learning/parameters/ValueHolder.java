/*
 * Mutable box for one value, first set by the constructor.
 */
package com.selreto.learning.parameters;

/**
 * Holds a value.
 */
final class ValueHolder<T1> {
    public T1 value;

    public ValueHolder(T1 value1) {
        value = value1;
    }
}
