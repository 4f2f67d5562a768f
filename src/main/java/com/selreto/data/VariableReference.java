package com.selreto.data;

import com.selreto.Variable;

/**
 * Maps a variable to the data column holding its values.
 */
public final class VariableReference {

    private final Variable variable;

    private final String column;

    private final String interventionColumn;

    private final ColumnValueType columnValueType;

    private final StateNotFoundAction stateNotFoundAction;

    private final EmptyStringAction emptyStringAction;

    /**
     * Maps a variable to a column, matching states by name. A name that matches no state is an
     * error, and an empty string is missing.
     *
     * @param variable The variable.
     * @param column The column holding its values.
     */
    public VariableReference(Variable variable, String column) {
        this(variable, column, null, ColumnValueType.NAME, StateNotFoundAction.ERROR, EmptyStringAction.MISSING);
    }

    /**
     * Maps a variable to a column.
     *
     * @param variable The variable.
     * @param column The column holding its values.
     * @param interventionColumn A column whose true cells make the value a do intervention, or
     *                           null.
     * @param columnValueType How cells are matched to states of a discrete variable.
     * @param stateNotFoundAction What to do when a cell matches no state.
     * @param emptyStringAction What to do with an empty state name.
     */
    public VariableReference(Variable variable, String column, String interventionColumn, ColumnValueType columnValueType,
                             StateNotFoundAction stateNotFoundAction, EmptyStringAction emptyStringAction) {
        this.variable = variable;
        this.column = column;
        this.interventionColumn = interventionColumn;
        this.columnValueType = columnValueType;
        this.stateNotFoundAction = stateNotFoundAction;
        this.emptyStringAction = emptyStringAction;
    }

    /**
     * Returns a reference with the same mapping for another variable, such as the variable of the
     * same name in a copy of the network.
     *
     * @param variable The other variable.
     * @return The new reference.
     */
    public final VariableReference copy(Variable variable) {
        return new VariableReference(variable, column, interventionColumn, columnValueType, stateNotFoundAction, emptyStringAction);
    }

    /**
     * Gets the variable.
     */
    public final Variable getVariable() {
        return variable;
    }

    /**
     * Gets the column holding the variable's values.
     */
    public final String getColumn() {
        return column;
    }

    /**
     * Gets the column marking do interventions, or null.
     */
    public final String getInterventionColumn() {
        return interventionColumn;
    }

    /**
     * Gets how cells are matched to states.
     */
    public final ColumnValueType getColumnValueType() {
        return columnValueType;
    }

    /**
     * Gets what to do when a cell matches no state.
     */
    public final StateNotFoundAction getStateNotFoundAction() {
        return stateNotFoundAction;
    }

    /**
     * Gets what to do with an empty state name.
     */
    public final EmptyStringAction getEmptyStringAction() {
        return emptyStringAction;
    }
}
