/*
 * Computes a matrix with NetworkHelper.decompose and a Gaussian log normalizer once, at
 * construction, and then uses them in two ways. logDensity returns the multivariate-normal log
 * density: the quadratic form of data minus mean, less the normalizer. It also fills the caller's
 * difference buffer as it goes. conditionalize writes each continuous child's mean, variance and
 * lower-triangle covariances for one parent table, after conditioning on the tail values in data.
 */
package com.selreto;

final class GaussianConditioner {

    private final int dimension;

    private double[][] cholesky;

    private final double logNormalizer;

    private boolean positiveDefinite;

    private static final double LOG_2PI = Math.log(6.283185307179586);

    public GaussianConditioner(double[][] covariance) {
        dimension = covariance.length;

        // The pair brings the positive-definite flag and a factor back out of decompose; the
        // returned matrix becomes cholesky, and db.second gives the determinant.
        DistributionPair<Boolean, double[][]> db = new DistributionPair<Boolean, double[][]>(positiveDefinite, null);
        cholesky = NetworkHelper.decompose(covariance, db);
        positiveDefinite = db.first;
        double[][] L = db.second;

        // Summing log L[i][i] and doubling gives the log determinant of L·Lᵀ; for diagonal 2 and 3
        // that is 2·(log 2 + log 3) = log 36.
        double logDet = 0.0;
        for (int i = 0; i < dimension; i++) {
            logDet += Math.log(L[i][i]);
        }
        logDet *= 2.0;

        logNormalizer = 0.5 * (dimension * LOG_2PI + logDet);
    }

    public final void conditionalize(CLGaussian parent, int table, int[] tail, double[] data, int[] continuousChild,
                                     CLGaussian child) {
        // Child entries are written at position cc1 and parent entries are read at c1 and at tail
        // indices. The cholesky matrix is indexed by tail positions p1 and p2, and data by p1.
        for (int cc1 = 0; cc1 < continuousChild.length; cc1++) {

            // child index
            int c1 = continuousChild[cc1];

            double sum1 = 0.0;
            double sum2 = 0.0;

            double sum3 = 0.0;

            // Only cc2 < cc1 is visited, so only the lower triangle of the child covariances is
            // set. Each entry is cov(c1,c2) − Σ cov(c1,cp1)·M[p1][p2]·cov(c2,cp2).
            for (int cc2 = 0; cc2 < cc1; cc2++) {

                double sum4 = 0.0;

                if (cc1 != cc2) {
                    // child index
                    int c2 = continuousChild[cc2];

                    for (int p1 = 0; p1 < tail.length; p1++) {
                        int cp1 = tail[p1];
                        double value1 = parent.getCovariance(table, c1, cp1);

                        double value2 = parent.getCovariance(table, c2, cp1);
                        double sb = 0.0;
                        for (int p2 = 0; p2 < tail.length; p2++) {
                            int cp2 = tail[p2];
                            sb += parent.getCovariance(table, c2, cp2) *
                                  cholesky[p1][p2];
                        }
                        sum4 += sb *
                                value1;
                    }

                    child.setCovariance(table, cc1, cc2, parent.getCovariance(table, c1, c2) -
                                                         sum4);

                }

            }

            // With S as c1's covariance row against the tail and M the stored matrix, these sums
            // give mean(c1) − S·M·mean_T + S·M·x and var(c1) − S·M·Sᵀ.
            for (int p1 = 0; p1 < tail.length; p1++) {
                int cp1 = tail[p1];

                double cpCovariance1 = parent.getCovariance(table, c1, cp1);

                double sa = 0.0;
                double sb = 0.0;
                for (int p2 = 0; p2 < tail.length; p2++) {
                    int cp2 = tail[p2];
                    sa += parent.getMean(table, cp2) *
                          cholesky[p1][p2];
                    sb += parent.getCovariance(table, c1, cp2) *
                          cholesky[p1][p2];

                }
                sum1 += sa *
                        cpCovariance1;
                sum2 += sb *
                        data[p1];
                sum3 += sb *
                        cpCovariance1;


            }

            double mean1;
            mean1 = parent.getMean(table, c1) -
                    sum1;
            mean1 += sum2;

            child.setMean(table, cc1, mean1);

            child.setVariance(table, cc1,
                    parent.getVariance(table, continuousChild[cc1]) -
                    sum3);
        }
    }

    public final boolean isPositiveDefinite() {
        return positiveDefinite;
    }

    public final double logDensity(double[] data, double[] mean, double[] difference) {
        if (!positiveDefinite) throw new IllegalStateException("Covariance matrix is not spd");
        if (NetworkHelper.isInvalid(logNormalizer)) {
            return Double.NEGATIVE_INFINITY;
        }
        return quadraticForm(data, mean, difference) - logNormalizer;
    }

    /**
     * Returns −0.5·dᵀMd using only M's lower triangle; for d = (1, 2) the sum is m00 + 4·m10 +
     * 4·m11. Rows must run in order, because each row reads difference entries written by earlier
     * rows.
     */
    private double quadraticForm(double[] data, double[] mean, double[] difference) {

        double value1 = 0.0;

        for (int row = 0; row < dimension; row++) {

            double diff = data[row] - mean[row];
            difference[row] = diff;

            // A zero diff makes the whole row term zero, so it is skipped, but difference[row] has
            // already been stored for later rows.
            if (diff != 0.0) {
                double value2 = 0.0;

                double[] cholCol = cholesky[row];

                if (row > 0) {
                    // off-diagonal terms of the symmetric matrix are counted twice
                    for (int col = row - 1; col >= 0; col--) {
                        value2 += difference[col] * cholCol[col];
                    }
                    value2 *= 2.0;
                }
                value2 += difference[row] * cholCol[row];
                value1 += value2 * diff;
            }
        }
        return value1 * -0.5;
    }

}
