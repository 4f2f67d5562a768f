package com.selreto.learning.parameters;

/**
 * Holds an error, together with a lock object.
 */
final class LockedError {
    /**
     * Created per instance and never replaced, so callers can synchronize on it while reading or
     * setting the error.
     */
    private Object lock = new Object();
    public final Object getLock() {
        return lock;
    }
    private Exception error;

    public final Exception getError() {
        return error;
    }

    public final void setError(Exception value) {
        error = value;
    }
}
