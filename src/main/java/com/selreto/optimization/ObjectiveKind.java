package com.selreto.optimization;

/**
 * The objective kind.
 */
public enum ObjectiveKind {
    /**
     * Find the minimum value.
     */
    MINIMIZE,
    /**
     * Find the maximum value.
     */
    MAXIMIZE,
    /**
     * Find a value that is close to a target.
     */
    TARGET
    
}
