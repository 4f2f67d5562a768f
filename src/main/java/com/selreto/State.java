package com.selreto;

/**
 * A state of a discrete variable. A state may carry a value: an {@link Interval}, a Boolean or an
 * Integer.
 *
 * @see StateCollection
 */
public final class State {

    private final String name;

    private String description;

    private Object value;

    private Variable variable;

    private int index = -1;

    /**
     * Constructs a state with the specified name.
     */
    public State(String name) {
        this.name = name;
    }

    /**
     * Gets the name of the state, unique within its variable.
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets a description of the state.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets a description of the state.
     */
    public final void setDescription(String value) {
        description = value;
    }

    /**
     * Gets the value the state stands for, or null.
     */
    public final Object getValue() {
        return value;
    }

    /**
     * Sets the value the state stands for: an {@link Interval}, a Boolean, an Integer or null.
     */
    public final void setValue(Object value) {
        this.value = value;
    }

    /**
     * Gets the variable the state belongs to, or null.
     */
    public final Variable getVariable() {
        return variable;
    }

    final void setVariable(Variable value) {
        variable = value;
    }

    /**
     * Gets the position of the state in its variable, or -1.
     */
    public final int getIndex() {
        return index;
    }

    final void setIndex(int value) {
        index = value;
    }

    /**
     * A detached copy: same name, description and value.
     */
    final State copy() {
        State copy = new State(name);
        copy.description = description;
        copy.value = value;
        return copy;
    }

    @Override
    public final String toString() {
        return name;
    }
}
