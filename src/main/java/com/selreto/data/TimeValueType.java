package com.selreto.data;

/**
 * How the time column of temporal data is read.
 */
public enum TimeValueType {
    /**
     * The time cell holds the integer time slice.
     */
    INDEX
}
