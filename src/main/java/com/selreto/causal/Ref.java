package com.selreto.causal;

// For use in passing a parameter by reference
public final class Ref<T>
{
    /**
     * The callee writes its result here and the caller reads it after the call.
     */
    public T value;

    public Ref(T value)
    {
        this.value = value;
    }

}
