/*
 * Plain holder for a variable, its parents, children, counts and weights.
 */
package com.selreto.learning.parameters;

import com.selreto.Variable;

final class TableSpec {
    public Variable variable;
    public Variable[] parents;
    public Variable[] children;
    public double[] counts;
    public double[] weights;
}
