package com.selreto.analysis;

import com.selreto.Interval;

/**
 * The result of tuning one parameter: the values it can take to meet a constraint.
 */
public final class ParameterTuningOneWay {

    private final Interval<Double> interval;

    /**
     * Creates a tuning result.
     *
     * @param interval The parameter values that meet the constraint.
     */
    public ParameterTuningOneWay(Interval<Double> interval) {
        this.interval = interval;
    }

    /**
     * Gets the parameter values that meet the constraint.
     */
    public final Interval<Double> getInterval() {
        return interval;
    }
}
