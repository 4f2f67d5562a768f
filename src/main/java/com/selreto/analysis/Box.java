/*
 * Mutable holder that lets a callee hand a value back through an argument.
 */
package com.selreto.analysis;

public final class Box<T1>
{
    public Box(T1 value)
    {
        this.value = value;
    }

    public T1 value;
}
