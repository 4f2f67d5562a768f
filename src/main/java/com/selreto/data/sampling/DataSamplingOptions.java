package com.selreto.data.sampling;

import com.selreto.Variable;
import com.selreto.inference.SampleOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for {@link DataSampler#takeSample}: how many time slices temporal nodes are sampled over,
 * and with what probability sampled values are blanked as missing data.
 */
public final class DataSamplingOptions {

    private Integer sequenceLength;
    private Double minMissingDataProbability;
    private double maxMissingDataProbability;
    private final List<Variable> excludedVariables = new ArrayList<Variable>();

    /**
     * Gets the number of time slices temporal nodes are sampled over; terminal nodes are sampled
     * at the last. Null by default; networks with temporal or terminal nodes need it.
     *
     * @return The sequence length, or null.
     */
    public final Integer getSequenceLength() {
        return sequenceLength;
    }

    /**
     * Sets the number of time slices temporal nodes are sampled over.
     *
     * @param value The sequence length, or null.
     */
    public final void setSequenceLength(Integer value) {
        sequenceLength = value;
    }

    /**
     * Gets the least probability with which a sampled value is blanked. When not null, each case
     * draws its probability uniformly between this and the maximum. Null by default.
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
     * Gets the probability with which a sampled value is blanked, the maximum when a minimum is
     * set. 0 by default, so no value is.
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
     * Gets the variables whose values are never blanked; add to the list to exclude one.
     *
     * @return The modifiable list of excluded variables.
     */
    public final List<Variable> getExcludedVariables() {
        return excludedVariables;
    }

    /**
     * The sampler's options holding these values.
     */
    SampleOptions toInternalOptions() {
        SampleOptions options = new SampleOptions();
        options.setSequenceLength(sequenceLength);
        options.setMinMissingDataProbability(minMissingDataProbability);
        options.setMaxMissingDataProbability(maxMissingDataProbability);
        options.setExcludedVariables(new ArrayList<Variable>(excludedVariables));
        return options;
    }
}
