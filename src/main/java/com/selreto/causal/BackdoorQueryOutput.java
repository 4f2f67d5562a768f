/*
 * Output type returned by BackdoorInferenceFactory; it adds nothing to CausalQueryOutputBase.
 */
package com.selreto.causal;

public final class BackdoorQueryOutput extends CausalQueryOutputBase
{
}
