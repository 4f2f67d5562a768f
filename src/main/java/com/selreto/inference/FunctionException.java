package com.selreto.inference;

/**
 * Thrown when a query function asks for a value it cannot have: the log-likelihood when the query
 * did not compute it, or the value of a function not yet evaluated.
 */
public class FunctionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FunctionException(String message) {
        super(message);
    }
}
