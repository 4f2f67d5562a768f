package com.selreto;

/**
 * A function of one argument, such as a factory that builds a distribution from its contexts.
 *
 * @param <A> the argument type.
 * @param <R> the result type.
 */
interface ContextFunction<A, R> {
    /**
     * Applies the function.
     *
     * @param argument the argument.
     * @return the result, which may be null.
     */
    R invoke(A argument);
}
