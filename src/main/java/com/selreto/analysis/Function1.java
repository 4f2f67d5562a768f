/*
 * Single-argument callback returning a result.
 */
package com.selreto.analysis;

@FunctionalInterface
public interface Function1<T1, TResult> {
    TResult invoke(T1 state);
}
