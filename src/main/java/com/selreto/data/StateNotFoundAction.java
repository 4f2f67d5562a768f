package com.selreto.data;

/**
 * What to do when a cell matches no state of its variable.
 */
public enum StateNotFoundAction {
    /**
     * Fail with an exception.
     */
    ERROR,

    /**
     * Treat the value as missing.
     */
    MISSING
}
