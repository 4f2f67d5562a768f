package com.selreto;

/**
 * The type of values a variable takes.
 */
public enum VariableValueType {
    /**
     * One of a finite set of states.
     */
    DISCRETE,

    /**
     * A real number.
     */
    CONTINUOUS,

    /**
     * The value of a function, evaluated from other variables.
     */
    FUNCTION
}
