package com.selreto.data;

/**
 * How a cell is matched to a state of a discrete variable.
 */
public enum ColumnValueType {
    /**
     * The cell holds the index of the state.
     */
    INDEX,

    /**
     * The cell holds a value: a state with an equal Integer or Boolean value, or whose interval
     * holds the number.
     */
    VALUE,

    /**
     * The cell holds the name of the state.
     */
    NAME
}
