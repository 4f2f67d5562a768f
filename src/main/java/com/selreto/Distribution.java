package com.selreto;

/**
 * A distribution over variable contexts: a {@link Table}, or a {@link CLGaussian} when continuous
 * variables take part.
 */
public abstract class Distribution {

    private Node owner;

    private boolean locked;

    Distribution() {
    }

    /**
     * Gets all the contexts of the distribution, in canonical order.
     */
    public abstract VariableContextCollection getSortedVariables();

    /**
     * Gets the discrete part of the distribution; a table returns itself.
     */
    public abstract Table getTable();

    /**
     * Returns a copy, owned by nothing and unlocked.
     */
    public abstract Distribution copy();

    /**
     * Sets this distribution, whose contexts are a subset of the source's, to the source
     * marginalized onto them, summing out the other variables.
     */
    public final void marginalize(Distribution source) {
        marginalize(source, PropagationMethod.SUM);
    }

    /**
     * Sets this distribution, whose contexts are a subset of the source's, to the source
     * marginalized onto them.
     */
    public abstract void marginalize(Distribution source, PropagationMethod method);

    /**
     * Returns the product of this distribution and another, over the union of their contexts.
     */
    public abstract Distribution multiply(Distribution other);

    /**
     * Returns this distribution divided by another over a subset of its contexts; the divisor's
     * heads become tails of the result, so a joint divided by a marginal gives the conditional.
     */
    public abstract Distribution divide(Distribution other);

    /**
     * Returns the distribution with evidence set. values holds one value per sorted context: a
     * state index for a discrete variable, a value for a continuous one, or null to keep it.
     */
    public abstract Distribution instantiate(Double[] values);

    /**
     * Adds the offset to the time of each temporal context.
     */
    public abstract void timeShift(int offset);

    /**
     * Gets the node whose distribution this is, or null.
     */
    public final Node getOwner() {
        return owner;
    }

    final void setOwner(Node value) {
        owner = value;
    }

    /**
     * Gets whether the distribution is owned by a node or locked, and so should be copied rather
     * than changed by code that did not create it.
     */
    public final boolean isReadOnly() {
        return owner != null || locked;
    }

    /**
     * Gets whether the distribution is locked against changes by code that shares it.
     */
    public final boolean getLocked() {
        return locked;
    }

    /**
     * Sets whether the distribution is locked against changes by code that shares it.
     */
    public final void setLocked(boolean value) {
        locked = value;
    }

    /**
     * Returns the contexts with the offset added to each time.
     */
    static VariableContextCollection shift(VariableContextCollection contexts, int offset) {
        VariableContext[] shifted = new VariableContext[contexts.size()];
        for (int n = 0; n < shifted.length; n++) {
            VariableContext c = contexts.get(n);
            shifted[n] = c.getTime() == null ? c : new VariableContext(c.getVariable(), c.getTime() + offset, c.getHeadTail());
        }
        return new VariableContextCollection(shifted, false);
    }
}
