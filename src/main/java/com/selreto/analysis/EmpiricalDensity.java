package com.selreto.analysis;

/**
 * An empirical density.
 */
public interface EmpiricalDensity {

    /**
     * Returns the value of the CDF at the specified value.
     */
    double cdf(double value);

    /**
     * Returns the value of the inverse CDF at the specified probability value.
     */
    double inverseCdf(double probability);
}
