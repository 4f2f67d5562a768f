/*
 * Carries a front-door set and its two backdoor adjustment sets, for the X→Z and Z→Y steps, into
 * FrontDoorCriterion validation. It also carries the effect kind to validate, which defaults to
 * TOTAL and is the only value that can change after construction.
 */
package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

/**
 * Specifies validation options for front-door adjustment.
 *
 * @see FrontDoorCriterion
 */
public final class FrontDoorValidationOptions implements ValidationOptions {

    /**
     * The front-door set must not be null. Either adjustment set may be null and is stored as
     * given.
     */
    public FrontDoorValidationOptions(FrontDoorSet frontDoorNodes, AdjustmentSet adjustmentSetXZ, AdjustmentSet adjustmentSetZY) {
        if (frontDoorNodes == null) {
            throw new NullPointerException("frontDoorNodes");
        }
        this.setFrontDoorNodes(frontDoorNodes);
        this.setAdjustmentSetXZ(adjustmentSetXZ);
        this.setAdjustmentSetZY(adjustmentSetZY);
    }

    public FrontDoorSet getFrontDoorNodes() {
        return frontDoorNodes;
    }

    private void setFrontDoorNodes(FrontDoorSet value) {
        frontDoorNodes = value;
    }

    private FrontDoorSet frontDoorNodes;

    public AdjustmentSet getAdjustmentSetXZ() {
        return adjustmentSetXZ;
    }

    private void setAdjustmentSetXZ(AdjustmentSet value) {
        adjustmentSetXZ = value;
    }

    private AdjustmentSet adjustmentSetXZ;

    public AdjustmentSet getAdjustmentSetZY() {
        return adjustmentSetZY;
    }

    private void setAdjustmentSetZY(AdjustmentSet value) {
        adjustmentSetZY = value;
    }

    private AdjustmentSet adjustmentSetZY;

    /**
     * Gets the causal effect kind to validate.
     */
    @Override
    public CausalEffectKind getCausalEffectKind() {
        return causalEffectKind;
    }

    /**
     * Sets the causal effect kind to validate. Defaults to CausalEffectKind.Total
     */
    public void setCausalEffectKind(CausalEffectKind value) {
        // Setting the same value returns early. A null value is accepted and replaces the TOTAL
        // default.
        if (causalEffectKind == value) {
            return;
        }

        causalEffectKind = value;

    }

    private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;
}
