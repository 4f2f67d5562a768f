package com.selreto.causal;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Options used for inference with abduction.
 */
public final class AbductionOptions {

    /**
     * The defaults are a relevance tree factory and removal of abduction evidence.
     */
    public AbductionOptions() {
        inferenceFactory = new RelevanceTreeInferenceFactory();
        removeAbductionEvidence = true;
    }

    private InferenceFactory inferenceFactory;
    public final InferenceFactory getInferenceFactory() { return inferenceFactory; }
    public final void setInferenceFactory(InferenceFactory value) {
        // Null is rejected, so the getter never returns null.
        if (value == null) {
            throw new IllegalArgumentException("Inference factory cannot be null");
        }
        inferenceFactory = value;
    }

    private boolean removeAbductionEvidence;
    /**
     * Flag indicating if the evidence on the abduction evidence variables should be removed
     * after the characteristic values have been inferred.
     */
    public final boolean getRemoveAbductionEvidence() { return removeAbductionEvidence; }
    public final void setRemoveAbductionEvidence(boolean value) {

        if (removeAbductionEvidence == value) {
            return;
        }
        removeAbductionEvidence = value;
    }

}
