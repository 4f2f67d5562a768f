/*
 * Functional interface mapping one argument to one TResult value.
 */
package com.selreto.inference;

@FunctionalInterface
interface DoubleLookup<T1,TResult>
{
	TResult invoke(T1 arg1);
}
