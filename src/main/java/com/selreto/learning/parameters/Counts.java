package com.selreto.learning.parameters;

/**
 * A weighted vector of values. Implementations name each member one of two ways, which the
 * defaults join: valueAt and get, getValues and toArray, getWeight and getDefaultValue (a sparse
 * vector's default value is its record weight).
 */
interface Counts extends DataPoint {

    int size();

    default Double valueAt(int index) {
        return get(index);
    }

    default Double get(int index) {
        return valueAt(index);
    }

    @Override
    default Double[] getValues() {
        return toArray();
    }

    default Double[] toArray() {
        return getValues();
    }

    @Override
    default double getWeight() {
        return getDefaultValue();
    }

    default double getDefaultValue() {
        return getWeight();
    }

    /**
     * Returns a new array of the values.
     */
    default Double[] copyValues() {
        return getValues().clone();
    }
}
