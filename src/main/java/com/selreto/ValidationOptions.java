package com.selreto;

/**
 * Options for {@link Network#validate(ValidationOptions)}.
 */
public final class ValidationOptions {

    private boolean allowNullDistributions;

    private boolean allowNullFunctions;

    /**
     * Gets whether nodes may have null distributions.
     */
    public final boolean getAllowNullDistributions() {
        return allowNullDistributions;
    }

    /**
     * Sets whether nodes may have null distributions.
     */
    public final void setAllowNullDistributions(boolean value) {
        allowNullDistributions = value;
    }

    /**
     * Gets whether function variables may have no function.
     */
    public final boolean getAllowNullFunctions() {
        return allowNullFunctions;
    }

    /**
     * Sets whether function variables may have no function.
     */
    public final void setAllowNullFunctions(boolean value) {
        allowNullFunctions = value;
    }
}
