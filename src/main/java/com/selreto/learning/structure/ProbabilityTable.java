/*
 * Defines read access to values and weights by slice and by index pair, with a total, a size and a
 * data check.
 */
package com.selreto.learning.structure;

interface ProbabilityTable
{
    double getSliceValue(int i);
    double getSliceWeight(int i);
    double getPairValue(int i, int j);
    double getTotal();
    boolean hasData();
    int getSize();
}
