/*
 * Holds two values in public, mutable fields.
 */
package com.selreto.learning.parameters;

/**
 * Simple pair holder.
 */
final class Pair<T1, T2> {
    public T1 first;
    public T2 second;

    public Pair(T1 f, T2 s) {
        first = f;
        second = s;
    }
}
