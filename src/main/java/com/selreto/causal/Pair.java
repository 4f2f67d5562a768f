package com.selreto.causal;

/** Tuple for passing around a pair of values
 */
final class Pair<T, U>
{
    /**
     * Both fields are mutable, so a callee can hand back two results.
     */
    public T first;
    public U second;

    public Pair(T first, U second)
    {
        this.first = first;
        this.second = second;
    }
}
