/*
 * Holds a stop request that starts false and changes only through setStop. getCanStop always
 * reports true.
 */
package com.selreto.optimization;

import com.selreto.Stop;

final class StopFlag implements Stop  {

    private boolean stopRequested;
    private boolean stoppable = true;

    public final boolean getStop()
    {
        return stopRequested;
    }
    public final void setStop(boolean value)
    {
        stopRequested = value;
    }

    public final boolean getCanStop()
    {
        return stoppable;
    }
}
