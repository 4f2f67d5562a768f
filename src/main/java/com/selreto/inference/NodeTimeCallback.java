/*
 * Functional interface for a two-argument action that returns nothing.
 */
package com.selreto.inference;

@FunctionalInterface
interface NodeTimeCallback<T1,T2>
{
	void invoke(T1 arg1, T2 arg2);
}
