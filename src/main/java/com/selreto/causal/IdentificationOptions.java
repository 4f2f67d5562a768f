package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

/**
 * Identification options.
 *
 */
public interface IdentificationOptions {

    /**
     * Gets the kind of causal effect (average or conditional).
     *
     * @return the kind of causal effect (average or conditional)
     */
    CausalEffectKind getCausalEffectKind();

    /**
     * Sets the kind of causal effect (average or conditional).
     *
     * @param causalEffectKind kind of causal effect (average or conditional)
     */
    void setCausalEffectKind(CausalEffectKind causalEffectKind);
}
