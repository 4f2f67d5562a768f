package com.selreto.causal;

/**
 * Output from {@linkplain Identification#identify(com.selreto.inference.Evidence, com.selreto.Distribution, IdentificationOptions)}.
 *
 */
public interface IdentificationOutput {

}
