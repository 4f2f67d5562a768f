package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

/**
 * Validation options interface.
 */
public interface ValidationOptions {

    /**
     * The effect to calculate after applying the evidence.
     */
    CausalEffectKind getCausalEffectKind();

}
