/*
 * Abstract value base holding an object array, stored by reference without copying.
 */
package com.selreto.inference;

abstract class ArrayBase extends ValueBase {

	final Object[] items;

	ArrayBase(Object[] items) {
		this.items = items;
	}

}
