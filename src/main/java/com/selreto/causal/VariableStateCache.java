/*
 * Mutable single-slot holder; callers read and write its package-visible value field directly.
 */
package com.selreto.causal;

final class VariableStateCache<T>
{
    T value;
}
