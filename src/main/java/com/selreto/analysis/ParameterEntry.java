/*
 * Records one parameter value with its cell index and a reference to the parameter.
 */
package com.selreto.analysis;

final class ParameterEntry {
    public ParameterEntry(int cell, int state, double value, ParameterReference reference) {
        this.reference = reference;
        this.index = cell;
        this.value = value;
    }

    public ParameterReference reference;
    public int index;
    public double value;
}
