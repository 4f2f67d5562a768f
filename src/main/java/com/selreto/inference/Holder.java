package com.selreto.inference;

/**
 * A value passed in and out of a method.
 */
final class Holder<T> {

    T value;

    Holder(T value) {
        this.value = value;
    }
}
