package com.selreto;

/**
 * Thrown when a covariance matrix that must be symmetric positive definite is not.
 */
public class NotSpdException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotSpdException(String message) {
        super(message);
    }
}
