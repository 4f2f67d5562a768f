package com.selreto.data;

/**
 * What to do when a cell read as a state name holds an empty string.
 */
public enum EmptyStringAction {
    /**
     * Fail with an exception.
     */
    ERROR,

    /**
     * Treat the value as missing.
     */
    MISSING
}
