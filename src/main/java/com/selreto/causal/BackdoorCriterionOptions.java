package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

/** Contains settings to pass to the {@link BackdoorCriterion} identify methods.  */
public final class BackdoorCriterionOptions implements IdentificationOptions {

    /**
     * Defaults: total effect, no maximum (null), and LIST_MINIMUM_SEPARATORS.
     */
    private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;
    private Integer maximumAdjustmentSets = null;
    private BackdoorMethod method = BackdoorMethod.LIST_MINIMUM_SEPARATORS;

    /** Specifies the causal effect kind for the identification operation. */
    @Override
    public final CausalEffectKind getCausalEffectKind() {
        return causalEffectKind;
    }
    @Override
    public final void setCausalEffectKind(CausalEffectKind value) {
        if (causalEffectKind == value) {
            return;
        }
        causalEffectKind = value;
    }


    /** Identifies the algorithm variant to use when reporting adjustment sets. */
    public final BackdoorMethod getMethod() {
        return method;
    }
    public final void setMethod(BackdoorMethod value) {
        if (method == value) {
            return;
        }
        method = value;
    }

    /** Gets the maximum number of adjustment sets to return. */
    public final Integer getMaximumAdjustmentSets() {
        return maximumAdjustmentSets;
    }
    public final void setMaximumAdjustmentSets(Integer value) {

        // The null case is handled first so that equals is never called on null. equals is used
        // because == would compare boxed Integer references.
        if (this.maximumAdjustmentSets == null) {
            if (value == null) {
                return;
            }
        } else if (this.maximumAdjustmentSets.equals(value)) {
            return;
        }
        this.maximumAdjustmentSets = value;
    }
}
