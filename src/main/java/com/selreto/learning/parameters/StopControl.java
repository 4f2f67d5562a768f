/*
 * Implements Stop with a stopped flag that starts false and a canStop flag that is set at
 * construction and never changed afterwards.
 */
package com.selreto.learning.parameters;

import com.selreto.Stop;

final class StopControl implements Stop {
    private boolean stopped;

    public StopControl() {
        this.canStop = true;
    }

    public StopControl(boolean canStop1) {
        this.canStop = true;
    }

    @Override
    public final boolean getStop() {
        return stopped;
    }

    /**
     * Nothing in this class clears stopped once it is set, other than calling setStop(false).
     */
    @Override
    public final void setStop(boolean value) {
        stopped = value;
    }

    private boolean canStop;

    @Override
    public final boolean getCanStop() {
        return canStop;
    }
}
