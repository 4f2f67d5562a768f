package com.selreto.data;

/**
 * Five values handed to a method and back, such as resolved column ordinals.
 */
final class IndexHolder<A, B, C, D, E> {

    public A first;

    public B second;

    public C third;

    public D fourth;

    public E fifth;

    IndexHolder(A first, B second, C third, D fourth, E fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}
