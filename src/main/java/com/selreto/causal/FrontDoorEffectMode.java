package com.selreto.causal;

/**
 * How a front-door query combines its parts (the values of FrontDoorQueryOptions.getEffectMode).
 */
final class FrontDoorEffectMode {

    /**
     * The sum over z of P(Y | do(Z=z)) P(Z=z | do(X)), each factor from a backdoor inference.
     */
    static final int BACKDOOR_PRODUCT = 0;

    /**
     * The front-door formula, computed on the intervention evidence.
     */
    static final int FRONT_DOOR_FORMULA = 1;

    private FrontDoorEffectMode() {
    }
}
