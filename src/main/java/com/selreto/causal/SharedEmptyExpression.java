/*
 * Empty marker type exposing one shared, non-final static instance.
 */
package com.selreto.causal;

final class SharedEmptyExpression {

    /**
     * A shared instance.
     */
    public static SharedEmptyExpression instance = new SharedEmptyExpression();
    
}
