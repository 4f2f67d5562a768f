package com.selreto;

/**
 * Lets a long running operation be stopped early, keeping what it has found so far.
 */
public interface Stop {
    /**
     * Gets whether a stop has been requested.
     */
    boolean getStop();

    /**
     * Requests a stop, or withdraws the request.
     */
    void setStop(boolean value);

    /**
     * Gets whether the operation can be stopped.
     */
    boolean getCanStop();
}
