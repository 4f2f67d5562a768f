package com.selreto.inference;

/**
 * The algorithm used for networks with decision and utility nodes.
 */
public enum DecisionAlgorithm {
    /**
     * Decision nodes are not solved.
     */
    NONE,
    /**
     * The default algorithm, SINGLE_POLICY_UPDATING_LIGHT.
     */
    DEFAULT,
    /**
     * Single policy updating on a copy of the whole network.
     */
    SINGLE_POLICY_UPDATING_FULL,
    /**
     * Single policy updating with leaf utilities split off.
     */
    SINGLE_POLICY_UPDATING_LIGHT
}
