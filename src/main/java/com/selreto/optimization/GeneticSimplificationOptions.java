package com.selreto.optimization;

import com.selreto.inference.Evidence;

/**
 * Settings for simplification of evidence during inference.
 */
public final class GeneticSimplificationOptions extends GeneticOptionsBase {

    private Evidence evidenceToSimplify;
    /**
     * The default tolerance is 0.001. Larger values allow a bigger loss in objective in exchange
     * for simpler evidence.
     */
    private double simplifyTolerance = 0.001;

    /**
     * The evidence to be simplified.
     */
    public final Evidence getEvidenceToSimplify() {
        return evidenceToSimplify;
    }

    /**
     * Null is accepted here but rejected when optimize runs.
     */
    public final void setEvidenceToSimplify(Evidence value) {
        if (evidenceToSimplify == value) {
            return;
        }
        evidenceToSimplify = value;
        raisePropertyChanged("EvidenceToSimplify");
    }

    /**
     * A non-negative value that allows the user to trade-off simplification versus optimality.
     */
    public final double getSimplifyTolerance() {
        return simplifyTolerance;
    }

    public final void setSimplifyTolerance(double simplifyTolerance) {
        if (this.simplifyTolerance == simplifyTolerance) {
            return;
        }
        if (simplifyTolerance < 0) {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        this.simplifyTolerance = simplifyTolerance;
        raisePropertyChanged("SimplifyTolerance");
    }

}
