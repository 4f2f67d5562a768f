package com.selreto;

/**
 * An expression tied to the Variable returned by getOwner().
 */
public interface QueryExpression extends Expression {
    public Variable getOwner();

    /**
     * Sets the text of the expression.
     */
    public void setText(String value);

    /**
     * Gets the type of value the expression returns.
     */
    public ExpressionReturnType getReturnType();
}
