package com.selreto.causal;

/**
 * Three values that a helper hands back to its caller: an iterator, its state indexes and the
 * contexts it runs over.
 */
final class TableIteratorHolder<A, B, C>
{
    A iterator;

    B states;

    C contexts;

    TableIteratorHolder(A iterator, B states, C contexts)
    {
        this.iterator = iterator;
        this.states = states;
        this.contexts = contexts;
    }
}
