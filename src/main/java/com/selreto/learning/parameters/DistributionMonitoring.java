package com.selreto.learning.parameters;

/**
 * Which distributions a progress report carries.
 */
public enum DistributionMonitoring {
    /**
     * None.
     */
    NONE,
    /**
     * A copy of every distribution of every node.
     */
    ALL
}
