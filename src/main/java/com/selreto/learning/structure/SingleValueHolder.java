/*
 * Mutable box exposing a single public value set at construction.
 */
package com.selreto.learning.structure;

/**
 * Internal class
 */
final class SingleValueHolder<T1>
{
    public SingleValueHolder(T1 i) {
        this.value = i;
    }
    public T1 value;
}
