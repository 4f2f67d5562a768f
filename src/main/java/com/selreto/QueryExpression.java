package com.selreto;

/**
 * An expression tied to the Variable returned by getOwner().
 */
public interface QueryExpression extends Expression {
    public Variable getOwner();
}
