package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.inference.Evidence;

import java.util.List;

/**
 * Validation interface
 */
public interface Validation {

    /**
     * Node-list counterpart of the evidence-based validate. The options carry the CausalEffectKind
     * being checked.
     */
    void validate(
            /* @in */ List<CausalNode> treatmentNodes,
            /* @in */ List<CausalNode> outcomeNodes,
            /* @in */ List<CausalNode> adjustmentNodes,
            /* @in */ ValidationOptions options);

    /**
     * Boolean counterpart of validate for the same treatment, outcome and adjustment lists.
     */
    boolean isValid(
            /* @in */ List<CausalNode> treatmentNodes,
            /* @in */ List<CausalNode> outcomeNodes,
            /* @in */ List<CausalNode> adjustmentNodes,
            /* @in */ ValidationOptions options);

    /**
     * Throws if validation fails
     */
    void validate(
            /* @in */ Evidence causalEvidence,
            /* @in */ Distribution distribution,
            /* @in */ ValidationOptions options);

    /**
     * Returns true if validation is successful.
     */
    boolean isValid(
            /* @in */ Evidence causalEvidence,
            /* @in */ Distribution distribution,
            /* @in */ ValidationOptions options);

}
