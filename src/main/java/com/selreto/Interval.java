package com.selreto;

/**
 * A range of values, such as the values a state of a discretized variable stands for.
 *
 * @param <T> the type of the values.
 */
public final class Interval<T extends Comparable<T>> {

    private final T minimum;

    private final T maximum;

    private final IntervalEndPoint minimumEndPoint;

    private final IntervalEndPoint maximumEndPoint;

    public Interval(T minimum, T maximum, IntervalEndPoint minimumEndPoint, IntervalEndPoint maximumEndPoint) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.minimumEndPoint = minimumEndPoint;
        this.maximumEndPoint = maximumEndPoint;
    }

    public final T getMinimum() {
        return minimum;
    }

    public final T getMaximum() {
        return maximum;
    }

    public final IntervalEndPoint getMinimumEndPoint() {
        return minimumEndPoint;
    }

    public final IntervalEndPoint getMaximumEndPoint() {
        return maximumEndPoint;
    }

    /**
     * Returns whether the value lies in the interval.
     */
    public final boolean contains(T value) {
        return compareTo(value) == 0;
    }

    /**
     * Compares the interval with a value: 0 when the value lies in it, a negative number when the
     * interval lies below the value and a positive one when it lies above. An open end point lies
     * outside the interval.
     */
    public final int compareTo(T value) {
        int compareMaximum = maximum.compareTo(value);
        if (compareMaximum < 0 || compareMaximum == 0 && maximumEndPoint == IntervalEndPoint.OPEN) {
            return -1;
        }
        int compareMinimum = minimum.compareTo(value);
        if (compareMinimum > 0 || compareMinimum == 0 && minimumEndPoint == IntervalEndPoint.OPEN) {
            return 1;
        }
        return 0;
    }

    @Override
    public final String toString() {
        return "[" + minimum + ", " + maximum + "]";
    }
}
