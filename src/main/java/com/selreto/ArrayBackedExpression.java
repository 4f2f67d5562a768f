/*
 * Abstract expression base that keeps the given object array as its values field.
 */
package com.selreto;

abstract class ArrayBackedExpression extends BaseExpression {

    final Object[] values;

    ArrayBackedExpression(Object[] values) {
        this.values = values;
    }

}
