package com.selreto.inference;

/**
 * Three values passed in and out of a method.
 */
final class ExpressionHead<A, B, C> {

    A a;
    B b;
    C c;

    ExpressionHead(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
