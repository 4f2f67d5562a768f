package com.selreto;

/**
 * A mutable pair, used to return two values.
 *
 * @param <A> the type of the first value.
 * @param <B> the type of the second value.
 */
final class DistributionPair<A, B> {

    A first;

    B second;

    DistributionPair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
