package com.selreto;

/**
 * Lets a long running operation be cancelled.
 */
public interface Cancellation {
    /**
     * Gets whether cancellation has been requested.
     */
    boolean getCancel();

    /**
     * Sets whether cancellation has been requested.
     */
    void setCancel(boolean value);
}
