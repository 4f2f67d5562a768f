package com.selreto.causal;

/** Options for the backdoor graph conversion. */
public final class BackdoorGraphOptions {

    /**
     * Defaults to true, which removes only the treatment links that lie on paths to the outcomes.
     */
    private boolean isProper = true;

    /** Gets a value indicating whether only the treatment links to nodes reachable between the treatments
     * and outcomes are removed (i.e. proper), or whether all outgoing treatment links are removed (i.e. not proper).
     * <p/>
     * The default value is {@code true}.
     */
    public final boolean getIsProper()
    {
        return isProper;
    }
    public final void setIsProper(boolean value)
    {
        // Setting the current value again is a no-op.
        if(isProper == value)
        {
            return;
        }
        isProper = value;
    }
}
