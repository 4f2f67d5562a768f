package com.selreto.causal;

/**
 * Specifies any output from adjustment.
 */
public final class FrontDoorQueryOutput extends CausalQueryOutputBase {
}
