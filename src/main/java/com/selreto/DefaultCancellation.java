package com.selreto;

/**
 * A {@link Cancellation} that holds a flag.
 */
public final class DefaultCancellation implements Cancellation {

    private volatile boolean cancel;

    /**
     * Gets whether cancellation has been requested.
     */
    @Override
    public final boolean getCancel() {
        return cancel;
    }

    /**
     * Sets whether cancellation has been requested.
     */
    @Override
    public final void setCancel(boolean value) {
        cancel = value;
    }
}
