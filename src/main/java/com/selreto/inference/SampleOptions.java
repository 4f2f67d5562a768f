package com.selreto.inference;

import com.selreto.Variable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Options of one forward sample: how many time slices temporal nodes are sampled over, and which
 * values are blanked afterwards as missing data.
 */
public final class SampleOptions {

    private double startTime;
    private Integer sequenceLength;
    private Double minMissingDataProbability;
    private double maxMissingDataProbability;
    private Collection<Variable> excludedVariables = new ArrayList<Variable>();

    /**
     * Sets the start time.
     *
     * @param value The start time.
     */
    public final void setStartTime(double value) {
        startTime = value;
    }

    /**
     * Gets the number of time slices temporal nodes are sampled over; terminal nodes are sampled
     * at the last. Null when not set; networks with temporal or terminal nodes need it.
     *
     * @return The sequence length, or null.
     */
    public final Integer getSequenceLength() {
        return sequenceLength;
    }

    /**
     * Sets the number of time slices, one past the latest time.
     *
     * @param value The sequence length, or null.
     */
    public final void setSequenceLength(Integer value) {
        sequenceLength = value;
    }

    /**
     * Gets the least probability with which a sampled value is blanked; when not null, each sample
     * draws its probability between this and the maximum. Null by default.
     *
     * @return The minimum missing data probability, or null.
     */
    public final Double getMinMissingDataProbability() {
        return minMissingDataProbability;
    }

    /**
     * Sets the least probability with which a sampled value is blanked.
     *
     * @param value The minimum missing data probability, or null.
     */
    public final void setMinMissingDataProbability(Double value) {
        minMissingDataProbability = value;
    }

    /**
     * Gets the probability with which a sampled value is blanked; 0 by default, so no value is.
     *
     * @return The maximum missing data probability.
     */
    public final double getMaxMissingDataProbability() {
        return maxMissingDataProbability;
    }

    /**
     * Sets the probability with which a sampled value is blanked, the maximum when a minimum is set.
     *
     * @param value The maximum missing data probability.
     */
    public final void setMaxMissingDataProbability(double value) {
        maxMissingDataProbability = value;
    }

    /**
     * Gets the variables that are never blanked; empty by default.
     *
     * @return The excluded variables.
     */
    public final Collection<Variable> getExcludedVariables() {
        return excludedVariables;
    }

    /**
     * Sets the variables that are never blanked.
     *
     * @param value The excluded variables.
     */
    public final void setExcludedVariables(Collection<Variable> value) {
        excludedVariables = value;
    }
}
