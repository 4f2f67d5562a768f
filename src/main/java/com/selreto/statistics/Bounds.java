/*
 * Mutable record of an interval's bounds, width, mean and variance; the boxed fields may be null.
 */
package com.selreto.statistics;

final class Bounds {

    public Double lower;
    public Double upper;
    public double width;
    public Double mean;
    public double variance;

}
