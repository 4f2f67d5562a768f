package com.selreto;

/**
 * Thrown when a value lies outside the domain a calculation is defined on.
 */
public class NotInDomainException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotInDomainException(String message) {
        super(message);
    }
}
