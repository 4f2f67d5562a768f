/*
 * Functional interface mapping two arguments to one TResult value.
 */
package com.selreto.inference;

@FunctionalInterface
interface PairDoubleLookup<T1,T2,TResult>
{
	TResult invoke(T1 arg1, T2 arg2);
}
