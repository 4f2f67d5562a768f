/*
 * Single-method callback that receives one value of type T1.
 */
package com.selreto.inference;

@FunctionalInterface interface Callback<T1>
{
    void invoke(T1 vc);
}
