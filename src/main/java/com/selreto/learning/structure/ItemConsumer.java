/*
 * Single-argument callback that takes one item and returns nothing, usable as a lambda.
 */
package com.selreto.learning.structure;

@FunctionalInterface
interface ItemConsumer<T1>
{
    void invoke(T1 t1); 
}
