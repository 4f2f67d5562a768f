package com.selreto.causal;

/**
 * Exception that is thrown when an adjustment set cannot be found.
 */
@SuppressWarnings("serial")
public class AdjustmentNotFoundException extends RuntimeException {

    /**
     * Initializes a new exception with a default message.
     */
    public AdjustmentNotFoundException() {
    	this("An adjustment set could not be found.");
    }

    /**
     * Initializes a new exception with the specified message.
     * @param message The message.
     */
    public AdjustmentNotFoundException(final String message) {
        super(message);
    }

    /**
     * Initializes a new exception with the specified message and inner exception.
     * @param message The message.
     * @param cause The cause.
     */
    public AdjustmentNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Initializes a new exception with the specified inner exception.
     * @param cause The cause.
     */
    public AdjustmentNotFoundException(final Throwable cause) {
    	super(cause);
    }
}
