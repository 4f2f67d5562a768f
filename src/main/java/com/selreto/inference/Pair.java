package com.selreto.inference;

/**
 * Two values passed in and out of a method.
 */
final class Pair<A, B> {

    A first;
    B second;

    Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
