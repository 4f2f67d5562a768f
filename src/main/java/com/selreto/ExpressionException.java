package com.selreto;

/**
 * Thrown when an expression cannot be parsed or evaluated.
 */
public class ExpressionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExpressionException(String message) {
        super(message);
    }
}
