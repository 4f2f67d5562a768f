package com.selreto.learning.parameters;

/**
 * The context of one distributed phase of parameter learning, passed to
 * {@link com.selreto.Distributer#distribute(Object)}.
 */
public final class DistributerContext {

    private String label;

    /**
     * @param label a description of the phase, such as "Iteration".
     */
    public DistributerContext(String label) {
        this.label = label;
    }

    /**
     * Gets the description of the phase.
     */
    public final String getLabel() {
        return label;
    }
}
