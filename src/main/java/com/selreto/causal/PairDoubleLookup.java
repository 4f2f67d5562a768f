package com.selreto.causal;

/**
 * Receives a named value, such as the proxy of a variable under its expression alias.
 */
interface PairDoubleLookup
{
    void put(String name, Object value);
}
