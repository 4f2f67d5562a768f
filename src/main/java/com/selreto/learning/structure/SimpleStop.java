/*
 * Holds a stop request set through setStop, false until set, and a canStop flag fixed at
 * construction; the no-argument constructor makes canStop true.
 */
package com.selreto.learning.structure;

import com.selreto.Stop;

final class SimpleStop implements Stop {

    private boolean stop;
    private boolean canStop;

    public SimpleStop() {
        this(true);
    }

    public SimpleStop(boolean canStop) {
        this.canStop = canStop;
    }


    @Override
    public final boolean getStop() {
        return stop;
    }

    @Override
    public final void setStop(boolean value) {
        stop = value;
    }

    @Override
    public final boolean getCanStop() {
        return canStop;
    }
}
