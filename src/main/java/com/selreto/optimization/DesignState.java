package com.selreto.optimization;

import com.selreto.State;
import com.selreto.VariableValueType;

/**
 * Represents a design state within a design variable.
 */
public final class DesignState
{
    /**
     * Initializes a new design state.
     *
     * @param state The underlying network state.
     * @param lowerBound The lower bound, required for discrete states.
     * @param upperBound The upper bound, required for discrete states.
     */
    public DesignState(State state, Double lowerBound, Double upperBound)
    {
        // Discrete states need both bounds, each within [0, 1] and with lower ≤ upper. Continuous
        // states are not checked, and their bounds may be null.
        if (state == null)
        {
            throw new NullPointerException("state");
        }
        if (state.getVariable() == null)
        {
            throw new IllegalArgumentException("state does not belong to a variable");
        }
        if (state.getVariable().getValueType() == VariableValueType.DISCRETE)
        {
            // The null checks come before each comparison because unboxing a null Double would
            // throw NullPointerException.
            if (lowerBound == null)
            {
                throw new IllegalArgumentException("Lower bound must be specified for discrete states");
            }
            if (lowerBound < 0.0)
            {
                throw new IllegalArgumentException("Lower bound for discrete states cannot be negative");
            }
            if (upperBound == null)
            {
                throw new IllegalArgumentException("Upper bound must be specified for discrete states");
            }
            if (upperBound > 1.0)
            {
                throw new IllegalArgumentException("Upper bound for discrete states cannot be greater than 1");
            }

            if (lowerBound > upperBound)
            {
                throw new IllegalArgumentException("Lower bound cannot be greater than upper bound");
            }
        }
        this.state = state;
        // The fields start out null, so any non-null bound passed here is stored.
        this.setLowerBound(lowerBound);
        this.setUpperBound(upperBound);
    }

    private State state;

    /**
     * Gets the design state's associated state.
     */
    public final State getState()
    {
        return state;
    }

    private Double lowerBound;

    /**
     * Gets the design state's lower bound.
     */
    public final Double getLowerBound()
    {
        return lowerBound;
    }

    /**
     * Sets the design state's lower bound.
     */
    public final void setLowerBound(Double value)
    {
        // The setters do no range checks, so bounds changed after construction bypass the
        // constructor's rules. Double.equals treats NaN as equal to NaN and 0.0 as different from
        // −0.0.
        if (this.lowerBound == null)
        {
            if (value == null)
                return;
        }
        else
        {
            if (this.lowerBound.equals(value))
                return;
        }
        this.lowerBound = value;
    }

    private Double upperBound;

    /**
     * Gets the design state's upper bound.
     */
    public final Double getUpperBound()
    {
        return upperBound;
    }

    /**
     * Sets the design state's upper bound.
     */
    public final void setUpperBound(Double value)
    {
        if (this.upperBound == null)
        {
            if (value == null)
                return;
        }
        else
        {
            if (this.upperBound.equals(value))
                return;
        }
        this.upperBound = value;
    }
}
