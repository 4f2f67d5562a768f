package com.selreto.causal;

/**
 * Specifies the options for front-door adjustment.
 * <p>A front-door adjustment requires front-door and adjustment specific information:</p>
 * <p>Front-door specific information:</p>
 * <ul>
 * <li>
 *     FrontDoorNodesOverride <br/>
 *     Specifies a front-door set
 * </li>
 * <li>
 *     AdjustmentSetXZOverride<br/>
 *     Specifies a backdoor adjustment set to adjust XZ
 * </li>
 * <li>
 *     AdjustmentSetZYOverride<br/>
 *     Specifies a backdoor adjustment set to adjust ZY
 * </li>
 * </ul>
 * <p>Correct adjustments can be selected using <see cref="FrontDoorCriterion.identify"/>.</p>
 */
public final class FrontDoorQueryOptions extends CausalQueryOptionsBase {

    /**
     * Null unless set. When it is null, FrontDoorInference gets an XZ adjustment set from the
     * criterion instead.
     */
    public AdjustmentSet getAdjustmentSetXZOverride() {
        return adjustmentSetXZOverride;
    }

    /**
     * Specifies a backdoor adjustment set to adjust XZ
     */
    public void setAdjustmentSetXZOverride(AdjustmentSet value) {
        // A property change is raised only on a real change, so null to null and equal values are
        // ignored. A null value is accepted and clears the override.
        if (adjustmentSetXZOverride == null) {
            if (value == null) {
                return;
            }
        } else if (adjustmentSetXZOverride.equals(value)) {
            return;
        }

        adjustmentSetXZOverride = value;

        raisePropertyChanged("AdjustmentSetXZOverride");
    }

    private AdjustmentSet adjustmentSetXZOverride;

    /**
     * Gets how the effect is calculated, one of the {@link FrontDoorEffectMode} values.
     */
    int getEffectMode() {
        return effectMode;
    }

    /**
     * Package-private and with no setter in this class, so BACKDOOR_PRODUCT stays in effect.
     */
    private int effectMode = FrontDoorEffectMode.BACKDOOR_PRODUCT;

    public AdjustmentSet getAdjustmentSetZYOverride() {
        return adjustmentSetZYOverride;
    }

    /**
     * Specifies a backdoor adjustment set to adjust ZY
     */
    public void setAdjustmentSetZYOverride(AdjustmentSet value) {
        if (adjustmentSetZYOverride == null) {
            if (value == null) {
                return;
            }
        } else if (adjustmentSetZYOverride.equals(value)) {
            return;
        }

        adjustmentSetZYOverride = value;

        raisePropertyChanged("AdjustmentSetZYOverride");
    }

    private AdjustmentSet adjustmentSetZYOverride;

    /**
     * Specifies a front-door set
     */
    public FrontDoorSet getFrontDoorNodesOverride() {
        return frontDoorNodesOverride;
    }

    /**
     * Specifies a front-door adjustment set
     */
    public void setFrontDoorNodesOverride(FrontDoorSet value) {
        // Unlike the adjustment-set overrides, null is rejected here, so once this override is set
        // it cannot be cleared through this setter.
        if (value == null) {
            throw new NullPointerException("value");
        }

        if (frontDoorNodesOverride == null) {
            if (value == null) {
                return;
            }
        } else if (frontDoorNodesOverride.equals(value)) {
            return;
        }

        frontDoorNodesOverride = value;

        raisePropertyChanged("FrontDoorNodesOverride");
    }

    private FrontDoorSet frontDoorNodesOverride;

}
