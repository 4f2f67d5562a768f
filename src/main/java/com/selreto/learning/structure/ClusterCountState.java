/*
 * Mutable holder pairing a ClusterCountOutput with an array of double values; both start null and
 * are read and replaced only through their getters and setters.
 */
package com.selreto.learning.structure;

import com.selreto.analysis.ClusterCountOutput;

final class ClusterCountState {

    public final ClusterCountOutput getOutput() {
        return output;
    }

    public final void setOutput(ClusterCountOutput value) {
        output = value;
    }

    private ClusterCountOutput output;

    public final double[] getValues() {
        return values;
    }

    public final void setValues(double[] value) {
        values = value;
    }

    private double[] values;
}
