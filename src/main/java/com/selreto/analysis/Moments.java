/*
 * Plain accumulators for a sum, a sum of squares and a count.
 */
package com.selreto.analysis;

final class Moments
{
    public double sum;
    public double sumSq;
    public double count;
}
