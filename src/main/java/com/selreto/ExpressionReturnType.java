package com.selreto;

/**
 * The type of value a function expression returns.
 */
public enum ExpressionReturnType {
    DOUBLE,
    INT,
    STRING,
    BOOL
}
