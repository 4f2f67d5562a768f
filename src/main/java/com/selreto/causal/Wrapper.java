/*
 * Holds one arbitrary object, returned unchanged by getValue.
 */
package com.selreto.causal;

final class Wrapper
{
    private Object value;

    public Wrapper(Object value)
    {
        this.value = value;
    }

    public final Object getValue()
    {
        return value;
    }
}
