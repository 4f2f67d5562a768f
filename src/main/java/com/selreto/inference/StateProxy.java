/*
 * Copies a state's index, name, description and value into fixed public fields that expressions
 * can read, with a link back to the variable proxy it was built from.
 */
package com.selreto.inference;

import com.selreto.Interval;
import com.selreto.State;

/**
 * Proxy for node state.
 */
@ExpressionTypePresent
final class StateProxy {

    StateProxy(/* @in */ State state, /* @in */ VariableProxy source) {
        this.Index = state.getIndex();
        this.Name = state.getName();
        this.Description = state.getDescription();
        this.Variable = source;
        // Interval values are wrapped in an IntervalProxy, and Boolean, Integer and null values
        // pass through unchanged. Any other value type makes construction throw
        // UnsupportedOperationException, so Value is always null, a Boolean, an Integer or an
        // IntervalProxy.
        if (state.getValue() instanceof Interval) {
            this.Value = new IntervalProxy((Interval) state.getValue());
        } else if (state.getValue() instanceof Boolean
                || state.getValue() instanceof Integer
                || state.getValue() == null) {
            this.Value = state.getValue();
        } else {
            throw new UnsupportedOperationException(
                    "State value [" + state.getValue() + "] with type [" + state.getValue().getClass()
                            + "] not supported");
        }
    }

    /**
     * Index of the state.
     */
    @ExpressionMemberPresent
    public final int Index;

    /**
     * Name of the state.
     */
    @ExpressionMemberPresent
    public final String Name;

    /**
     * Description of the state.
     */
    @ExpressionMemberPresent
    public final String Description;

    /**
     * Value of the state.
     */
    @ExpressionMemberPresent
    public final Object Value;

    /**
     * Variable the state belongs to.
     */
    @ExpressionMemberPresent
    public final VariableProxy Variable;
}
