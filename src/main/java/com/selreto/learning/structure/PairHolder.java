package com.selreto.learning.structure;

/**
 * Internal class holding a pair of values.
 */
final class PairHolder<T1, T2>
{
    /**
     * The key is stored as `first` and the value as `second`. Both stay publicly mutable.
     */
    public PairHolder(T1 key, T2 value) {
        this.first = key;
        this.second = value;
    }

    public T1 first;
    public T2 second;
}
