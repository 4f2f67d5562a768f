package com.selreto.causal;

/**
 * One-argument function, usable as a lambda target.
 */
@FunctionalInterface
interface CharPredicate<T, R>
{
    R invoke(T arg);
}
