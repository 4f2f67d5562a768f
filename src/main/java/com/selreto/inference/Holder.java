package com.selreto.inference;

/**
 * A value passed in and out of a method.
 */
public final class Holder<T> {

    public T value;

    public Holder(T value) {
        this.value = value;
    }
}
