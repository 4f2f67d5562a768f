package com.selreto.causal;

/**
 * An array backed expression.
 *
 */
final class ObjectArrayExpression extends ArrayBackedExpression {
    
    /**
     * The array is handed to the base class as is and is not copied.
     */
    ObjectArrayExpression(Object[] values)
    {
        super(values);
    }
}
