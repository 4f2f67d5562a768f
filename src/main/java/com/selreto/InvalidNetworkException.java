package com.selreto;

/**
 * Thrown when a network is not valid for the operation requested.
 */
public class InvalidNetworkException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidNetworkException(String message) {
        super(message);
    }
}
