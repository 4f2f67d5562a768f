/*
 * Mutable holder of two values whose public fields are read and written directly.
 */
package com.selreto.analysis;

final class Pair<T1, T2> {

    public T1 first;
    public T2 second;

    /**
     * Either value may be null; none is checked.
     */
    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }
}
