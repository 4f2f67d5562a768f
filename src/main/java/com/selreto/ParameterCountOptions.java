package com.selreto;

/**
 * Options for {@link ParameterCounter}.
 */
public final class ParameterCountOptions {

    private boolean excludeNullDistributions;

    /**
     * Gets whether null distributions are left out of the count.
     */
    public final boolean getExcludeNullDistributions() {
        return excludeNullDistributions;
    }

    /**
     * Sets whether null distributions are left out of the count.
     */
    public final void setExcludeNullDistributions(boolean value) {
        excludeNullDistributions = value;
    }
}
