package com.selreto.learning.parameters;

/**
 * Specifies the data handling modes for a given distribution cell, i.e. whether they have missing data, soft evidence or latent combinations.
 */
enum CellMode {
    MAY_BE_MISSING_OR_SOFT_EVIDENCE,
    LATENT_ONLY;

    /**
     * values() returns a new array, so callers may modify the result without affecting the enum.
     */
    public static CellMode[] copyValues() {
        return CellMode.values().clone();
    }
}
