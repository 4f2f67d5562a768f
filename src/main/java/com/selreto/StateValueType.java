package com.selreto;

/**
 * The type of the values that a variable's states carry.
 */
public enum StateValueType {
    /**
     * The states carry no values.
     */
    NONE,

    /**
     * Each state carries an {@link Interval} of doubles.
     */
    DOUBLE_INTERVAL
}
