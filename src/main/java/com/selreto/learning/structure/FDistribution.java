/*
 * Maps an F statistic x with positive degrees of freedom m and n to z = m·x / (n + m·x), then
 * returns the survivalProbability of a helper built from m/2 and n/2; any x ≤ 0 returns 1. For
 * example, m 2, n 4 and x 1 give z = 2/6.
 */
package com.selreto.learning.structure;

class FDistribution {

    private double m;
    private double n;
    private TreeStructureLearner beta;

    public FDistribution(double m, double n) {
        if (m <= 0.0) {
            throw new IllegalArgumentException();
        }
        if (n <= 0.0) {
            throw new IllegalArgumentException();
        }
        this.m = m;
        this.n = n;
        beta = new TreeStructureLearner(m / 2.0, n / 2.0);
    }


    public double cdf(double x) {

        if (x <= 0.0) {
            return 1.0;
        }

        double zz = m * x;

        double z = zz / (n + zz);

        return beta.survivalProbability(z);
    }


}
