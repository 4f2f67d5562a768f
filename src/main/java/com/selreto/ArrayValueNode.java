/*
 * Final concrete expression whose only state is the value array held by its base.
 */
package com.selreto;

final class ArrayValueNode extends ArrayBackedExpression {

    ArrayValueNode(Object[] values) {
        super(values);
    }

}
