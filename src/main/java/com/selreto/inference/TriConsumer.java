package com.selreto.inference;

/**
 * Callback that accepts three values.
 */
@FunctionalInterface
interface TriConsumer<T1,T2,T3> 
{   

    /**  
     * Invokes the callback. 
     * @param value1 The first value.
     * @param value2 The second value.
     * @param value3 The third value.
     */
    void invoke(T1 value1, T2 value2, T3 value3);

}
