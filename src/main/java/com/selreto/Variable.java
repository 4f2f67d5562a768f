package com.selreto;

/**
 * A variable, held by a {@link Node}. A discrete variable has a set of states; continuous and
 * function variables hold a single state.
 *
 * @see Node#getVariables()
 * @see Network#getVariables()
 */
public final class Variable implements Comparable<Variable> {

    private String name;

    private String description;

    private final VariableValueType valueType;

    private final VariableKind kind;

    private final StateCollection states = new StateCollection(this);

    private StateValueType stateValueType = StateValueType.NONE;

    private String expressionAlias;

    private QueryExpression function;

    private Node node;

    private int index = -1;

    /**
     * Constructs a variable of the specified value type. Function variables are of the function
     * kind, other variables of the probability kind.
     */
    public Variable(String name, VariableValueType valueType) {
        this(name, valueType, valueType == VariableValueType.FUNCTION ? VariableKind.FUNCTION : VariableKind.PROBABILITY);
    }

    /**
     * Constructs a variable of the specified value type and kind. A discrete variable starts with
     * no states; a continuous or function variable starts with its single state.
     */
    public Variable(String name, VariableValueType valueType, VariableKind kind) {
        this.name = name;
        this.valueType = valueType;
        this.kind = kind;
        if (valueType != VariableValueType.DISCRETE) {
            states.add(new State("State0"));
        }
    }

    /**
     * Constructs a discrete variable with the specified number of states, named State0, State1, and so on.
     */
    public Variable(String name, int states) {
        this(name, VariableValueType.DISCRETE, VariableKind.PROBABILITY);
        for (int n = 0; n < states; n++) {
            this.states.add(new State("State" + n));
        }
    }

    /**
     * Constructs a discrete variable with states of the specified names.
     */
    public Variable(String name, String[] states) {
        this(name, VariableValueType.DISCRETE, VariableKind.PROBABILITY);
        for (String state : states) {
            this.states.add(new State(state));
        }
    }

    /**
     * Constructs a discrete variable with the specified states.
     */
    public Variable(String name, State... states) {
        this(name, VariableValueType.DISCRETE, VariableKind.PROBABILITY);
        for (State state : states) {
            this.states.add(state);
        }
    }

    /**
     * Creates a detached copy of this variable, with copies of its states and function.
     */
    public final Variable copy() {
        return new Variable(this);
    }

    private Variable(Variable source) {
        this.name = source.name;
        this.valueType = source.valueType;
        this.kind = source.kind;
        this.description = source.description;
        this.stateValueType = source.stateValueType;
        this.expressionAlias = source.expressionAlias;
        setFunction(source.function == null ? null : (QueryExpression) source.function.copy());
        for (State state : source.states) {
            this.states.add(state.copy());
        }
    }

    /**
     * Gets the name of the variable, unique within its network.
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the name of the variable. Within a node or network the name must be free.
     */
    public final void setName(String value) {
        if (name == null ? value == null : name.equals(value)) {
            return;
        }
        Network network = node == null ? null : node.getNetwork();
        // both checks run before anything changes
        if (node != null) {
            node.getVariables().validateName(value);
        }
        if (network != null) {
            network.getVariables().validateName(value);
        }
        String oldName = name;
        name = value;
        if (node != null) {
            node.getVariables().renameVariable(this, oldName, value);
        }
        if (network != null) {
            network.getVariables().renameVariable(this, oldName, value);
        }
    }

    /**
     * Gets a description of the variable.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets a description of the variable.
     */
    public final void setDescription(String value) {
        description = value;
    }

    /**
     * Gets the value type.
     */
    public final VariableValueType getValueType() {
        return valueType;
    }

    /**
     * Gets the kind.
     */
    public final VariableKind getKind() {
        return kind;
    }

    /**
     * Gets the states.
     */
    public final StateCollection getStates() {
        return states;
    }

    /**
     * Gets the type of the values the states carry.
     */
    public final StateValueType getStateValueType() {
        return stateValueType;
    }

    /**
     * Sets the type of the values the states carry.
     */
    public final void setStateValueType(StateValueType value) {
        stateValueType = value;
    }

    /**
     * Gets the name by which expressions refer to the variable, or null.
     */
    public final String getExpressionAlias() {
        return expressionAlias;
    }

    /**
     * Sets the name by which expressions refer to the variable, or null.
     */
    public final void setExpressionAlias(String value) {
        expressionAlias = value;
    }

    /**
     * Gets the function of a function variable, or null.
     */
    public final QueryExpression getFunction() {
        return function;
    }

    /**
     * Sets the function of a function variable, which becomes its owner (the old function's owner
     * goes back to null).
     */
    public final void setFunction(QueryExpression value) {
        if (function instanceof FunctionVariableExpression) {
            ((FunctionVariableExpression) function).setOwner(null);
        }
        function = value;
        if (value instanceof FunctionVariableExpression) {
            ((FunctionVariableExpression) value).setOwner(this);
        }
    }

    /**
     * Gets the node the variable belongs to, or null.
     */
    public final Node getNode() {
        return node;
    }

    final void setNode(Node value) {
        node = value;
    }

    /**
     * Gets the position of the variable in its network's variables, or -1.
     */
    public final int getIndex() {
        return index;
    }

    final void setIndex(int value) {
        index = value;
    }

    /**
     * Returns the state whose interval holds the value, or null.
     */
    @SuppressWarnings("unchecked")
    public final State findStateByValue(Double value) {
        if (value == null) {
            return null;
        }
        for (State state : states) {
            if (state.getValue() instanceof Interval && ((Interval<Double>) state.getValue()).contains(value)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Checks that the states carry values of the state value type.
     *
     * @throws InvalidNetworkException a state's value does not match.
     */
    public final void validate() {
        if (stateValueType == StateValueType.DOUBLE_INTERVAL) {
            for (State state : states) {
                if (!(state.getValue() instanceof Interval)) {
                    throw new InvalidNetworkException(String.format("State [%s] of variable [%s] has no interval value.", state.getName(), name));
                }
            }
        }
    }

    /**
     * Orders variables by their position in the network.
     */
    @Override
    public final int compareTo(Variable other) {
        return Integer.compare(index, other.index);
    }

    @Override
    public final String toString() {
        return name;
    }
}
