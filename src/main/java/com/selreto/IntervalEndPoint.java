package com.selreto;

/**
 * How an end of an {@link Interval} is bounded.
 */
public enum IntervalEndPoint {
    /**
     * The end point belongs to the interval.
     */
    CLOSED,

    /**
     * The end point does not belong to the interval.
     */
    OPEN
}
