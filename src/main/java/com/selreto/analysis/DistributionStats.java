package com.selreto.analysis;

/**
 * Per-cell density queries over a distribution, plus validity and total accessors.
 */
public interface DistributionStats {

    double jointDensity(int i1, int i2);

    boolean isValid();

    int size2();

    double density(int cell);

    double logDensity(int cell);

    double total();
}
