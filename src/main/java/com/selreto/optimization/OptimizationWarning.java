package com.selreto.optimization;

/**
 * Warning that can occur during optimization.
 */
public class OptimizationWarning {
    private String message;

    /**
     * Creates an <code>OptimizationWarning</code> with the specified message.
     * @param message The warning message.
     */
    public OptimizationWarning(String message) {
        // The message is stored as given; null is not rejected.
        this.message = message;
    }

    /**
     * Gets the message associated with this warning.
     * @return The warning message.
     */
    public String getMessage() {
        return message;
    }
}
