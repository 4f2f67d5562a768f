/*
 * Holds three values in public, mutable fields that the constructor fills.
 */
package com.selreto.learning.parameters;

final class Triple<T1, T2, T3> {
    public Triple(T1 firstValue, T2 secondValue, T3 thirdValue) {
        first = firstValue;
        second = secondValue;
        third = thirdValue;
    }

    public T1 first = null;
    public T2 second = null;
    public T3 third = null;
}
