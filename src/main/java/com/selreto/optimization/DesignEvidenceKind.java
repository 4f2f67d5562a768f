package com.selreto.optimization;

/**
 * Describes how an optimization design variable's evidence should be applied.
 */
public enum DesignEvidenceKind
{
    /**
     * Hard evidence.
     */
    HARD,

    /**
     * Soft (virtual) evidence.
     */
    SOFT
}
