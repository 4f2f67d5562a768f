package com.selreto.analysis;

/**
 * Options for {@link Combinations}.
 */
public final class CombinationOptions {

    private boolean enumerateMissing = true;

    private boolean enumerateAllMissing = true;

    /**
     * Creates options that enumerate missing values, including the combination where all are
     * missing.
     */
    public CombinationOptions() {
    }

    /**
     * Gets whether each slot also takes a missing (null) value after its counted values. Defaults
     * to true.
     */
    public final boolean getEnumerateMissing() {
        return enumerateMissing;
    }

    public final void setEnumerateMissing(boolean enumerateMissing) {
        this.enumerateMissing = enumerateMissing;
    }

    /**
     * Gets whether, when missing values are enumerated, the combination where every slot is
     * missing is visited too. Defaults to true.
     */
    public final boolean getEnumerateAllMissing() {
        return enumerateAllMissing;
    }

    public final void setEnumerateAllMissing(boolean enumerateAllMissing) {
        this.enumerateAllMissing = enumerateAllMissing;
    }
}
