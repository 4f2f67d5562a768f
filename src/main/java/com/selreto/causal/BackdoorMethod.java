package com.selreto.causal;

/**
 * Ways the backdoor criterion can enumerate adjustment sets.
 */
public enum BackdoorMethod
{
    /**
     * List all minimum separators that satisfy the Backdoor Criterion.
     */
    LIST_MINIMUM_SEPARATORS(0);

    BackdoorMethod(final int value)
    {
    }
}
