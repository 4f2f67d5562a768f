package com.selreto.optimization;

import com.selreto.State;
import com.selreto.Variable;
import com.selreto.VariableValueType;

/**
 * Represents an objective for maximization, minimization, or to move a variable to a target value.
 */
public final class Objective {

    /**
     * The state, variable, kind and value are set once in initialize and have no setters.
     */
    private State state;
    private Variable variable;
    private ObjectiveKind kind;
    private Double value;

    /**
     * Creates a <code>Objective</code> to maximize or minimize the <code>Variable</code>.
     * @param variable The <code>Variable</code> for the query.
     * @param kind Value should be one of <code>ObjectiveKind.MINIMIZE</code>, or <code>ObjectiveKind.MAXIMIZE</code>.
     */
    public Objective(Variable variable, ObjectiveKind kind) {

        if (variable == null) {
            throw new NullPointerException("variable");
        }

        // Continuous variables are the only ones meant for these constructors. Discrete ones must
        // name a State, because the objective is that state's probability.
        if (variable.getValueType() == VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("For discrete variable optimization, use an alternative overload.");
        }

        // A continuous variable is identified through its first State; getVariable is later
        // derived from it.
        initialize(variable.getStates().get(0), kind, null);
    }

    /**
     * Creates a <code>Objective</code> to maximize or minimize the <code>State</code>.
     * @param state The <code>State</code> for the query.
     * @param kind Value should be one of <code>ObjectiveKind.MINIMIZE</code>, or <code>ObjectiveKind.MAXIMIZE</code>.
     */
    public Objective(State state, ObjectiveKind kind) {

        if (state == null) {
            throw new NullPointerException("state");
        }

        initialize(state, kind, null);
    }

    /**
     * Creates a <code>Objective</code> to maximize, minimize or target the <code>Variable</code>.
     * @param variable The <code>Variable</code> for the query.
     * @param kind The kind of objective; <code>ObjectiveKind.TARGET</code> requires a value.
     * @param value The target value for this objective, or null when the kind is not <code>ObjectiveKind.TARGET</code>.
     */
    public Objective(Variable variable, ObjectiveKind kind, Double value) {

        if (variable == null) {
            throw new NullPointerException("variable");
        }

        if (variable.getValueType() == VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("For discrete variable optimization, use an alternative overload.");
        }

        initialize(variable.getStates().get(0), kind, value);
    }

    /**
     * Creates a <code>Objective</code> to maximize, minimize or target the <code>State</code>.
     * @param state The <code>State</code> for the query.
     * @param kind The kind of objective; <code>ObjectiveKind.TARGET</code> requires a value.
     * @param value The target value for this objective, or null when the kind is not <code>ObjectiveKind.TARGET</code>.
     */
    public Objective(State state, ObjectiveKind kind, Double value) {

        if (state == null) {
            throw new NullPointerException("state");
        }

        initialize(state, kind, value);
    }

    private void initialize(State state, ObjectiveKind kind, Double value) {

        // Rule: TARGET requires a non-null value. Every other kind requires value to be null.
        // Breaking either way throws IllegalArgumentException.
        if (kind == ObjectiveKind.TARGET) {
            if (value == null) {
                throw new IllegalArgumentException("Objective value must be specified when " + ObjectiveKind.class.getSimpleName() + " is " + ObjectiveKind.TARGET + ".");
            }
        } else {
            if (value != null) {
                throw new IllegalArgumentException("Objective value can only be specified when " + ObjectiveKind.class.getSimpleName() + " is " + ObjectiveKind.TARGET + ".");
            }
        }

        // The variable is always taken from the state, so getState and getVariable cannot
        // disagree.
        this.variable = state.getVariable();
        this.state = state;
        this.kind = kind;
        this.value = value;

    }

    /**
     * Gets the <code>State</code> that will be minimized or maximized.
     * @return The <code>State</code>.
     */
    public final State getState() {
        return state;
    }

    /**
     * Gets the <code>Variable</code> to be minimized or maximized, or toward which to drive a target value.
     * @return The <code>Variable</code> for which to calculate the posterior distribution.
     */
    public final Variable getVariable() {
        return variable;
    }

    /**
     * Gets the kind of objective.
     * @return The <code>ObjectiveKind</code>.
     */
    public final ObjectiveKind getKind() {
        return kind;
    }

    /**
     * Gets the value of the objective.
     * @return The value.
     */
    public final Double getValue() {
        // Non-null only for TARGET. Evaluation scores a result as the negative absolute distance
        // from this value.
        return value;
    }
}
