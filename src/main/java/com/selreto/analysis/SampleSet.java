/*
 * Holds a list of weighted samples together with a separate weights array.
 */
package com.selreto.analysis;

import java.util.ArrayList;
import java.util.List;

final class SampleSet {
    public SampleSet() {
        samples = new ArrayList<WeightedSample>();
    }


    public double[] weights;

    public List<WeightedSample> samples;
}
