package com.selreto.causal;

/**
 * Options for backdoor queries, including the adjustment mode and an optional override for the
 * adjustment set.
 */
public final class BackdoorQueryOptions extends CausalQueryOptionsBase
{
    private AdjustmentMode mode;

    public BackdoorQueryOptions()
    {
        // queryDistributionsInner overwrites this default with CONVERT_TO_NORMAL_EVIDENCE.
        mode = AdjustmentMode.P_Y_GIVEN_X_Z_TESTING_NOT_USED;
    }

    final AdjustmentMode getMode()
    {
        return mode;
    }

    final void setMode(final AdjustmentMode value)
    {
        mode = value;
    }

    /**
     * When non-null, replaces the identified adjustment set. It is still validated unless validation
     * is skipped.
     */
    private AdjustmentSet adjustmentSetOverride;
    public final AdjustmentSet getAdjustmentSetOverride()
    {
        return adjustmentSetOverride;
    }

    public final void setAdjustmentSetOverride(final AdjustmentSet value)
    {
        AdjustmentSet x;
        // A change event is raised only when the new value differs by equals, with null-aware
        // comparison.
        if ((x = adjustmentSetOverride) == null ? value == null : x.equals(value)) return;
        adjustmentSetOverride = value;
        raisePropertyChanged("AdjustmentSetOverride");
    }

    private boolean skipValidation;
    /**
     * Flag used to turn off internal validation checks. Internal use only.
     */
    final boolean isValidationSkipped(){
        return skipValidation;
    }

    /**
     * Flag used to turn off internal validation checks. Internal use only.
     */
    final void setSkipValidation(final boolean value){
        skipValidation = value;
    }
}
