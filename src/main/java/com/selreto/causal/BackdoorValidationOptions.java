/*
 * Carries a fixed adjustment set and a causal effect kind into BackdoorCriterion.validate when
 * inferWithAdjustment checks the set.
 */
package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

public final class BackdoorValidationOptions implements ValidationOptions
{

    private AdjustmentSet adjustmentSet;
    public final AdjustmentSet getAdjustmentSet() {
        return adjustmentSet;
    }

    private CausalEffectKind causalEffectKind;
    @Override
    public final CausalEffectKind getCausalEffectKind()
    {
        return causalEffectKind;
    }
    public final void setCausalEffectKind(final CausalEffectKind value)
    {
        // Setting the same kind again returns without assigning.
        if (causalEffectKind == value) return;
        causalEffectKind = value;
    }

    /**
     * The adjustment set is fixed at construction, and the effect kind starts as TOTAL until
     * changed by the setter.
     */
    public BackdoorValidationOptions(final AdjustmentSet adjustmentSet){
        causalEffectKind = CausalEffectKind.TOTAL;
        this.adjustmentSet = adjustmentSet;
    }
}
