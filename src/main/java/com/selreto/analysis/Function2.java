/*
 * Two-argument callback returning a result.
 */
package com.selreto.analysis;

@FunctionalInterface
public interface Function2<T1, T2, TResult> {
    TResult invoke(T1 first, T2 second);
}
