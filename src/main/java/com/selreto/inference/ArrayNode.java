/*
 * Concrete final array value that adds nothing beyond the items array stored by ArrayBase.
 */
package com.selreto.inference;

final class ArrayNode extends ArrayBase {

	ArrayNode(Object[] items) {
		super(items);
	}

}
