package com.selreto.causal;

/**
 * Exception that is thrown when a causal criterion rejects a set: for example an adjustment set
 * that does not d-separate treatments and outcomes.
 */
@SuppressWarnings("serial")
public class ValidationException extends RuntimeException {

    /**
     * Initializes a new exception with the specified message.
     * @param message The message.
     */
    public ValidationException(final String message) {
        super(message);
    }
}
