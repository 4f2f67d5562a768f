package com.selreto.inference;

/**
 * Receives a named value, such as the proxy of a variable under its expression alias.
 */
interface ValueSink
{
    void put(String name, Object value);
}
