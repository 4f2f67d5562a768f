/*
 * Abstract value expression that holds the caller's object array by reference, without copying it.
 */
package com.selreto.causal;

abstract class ArrayBackedExpression extends ValueExpression {
    
    final Object[] values;

    ArrayBackedExpression(Object[] values) {
        this.values = values;
    }
}
