/*
 * Mutable single-value holder whose public field can be reassigned after construction.
 */
package com.selreto.statistics;

final class Box<T1> {

    public T1 value;

    public Box(T1 value) {
        this.value = value;
    }
}
