package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

import java.util.Arrays;

/**
 * Estimates one query distribution from weighted samples: the weight of each discrete row and,
 * for a CLGaussian, the weighted mean and covariance of its continuous heads in each row.
 */
final class DistributionSampler {

    private final Distribution distribution;
    private final CLGaussian gaussian;
    /** Per discrete row, the log of the summed weights. */
    private final double[] logWeights;
    /** Per discrete row, the moments of the continuous heads; null until a sample falls there. */
    private final RunningStats[] stats;
    private final double[] values;

    /**
     * @param distribution The distribution that setFinished fills; a CLGaussian has no tails.
     */
    DistributionSampler(Distribution distribution) {
        this.distribution = distribution;
        this.gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
        int rows = distribution.getTable().size();
        this.logWeights = new double[rows];
        Arrays.fill(this.logWeights, Double.NEGATIVE_INFINITY);
        this.stats = gaussian == null ? null : new RunningStats[rows];
        this.values = gaussian == null ? null : new double[gaussian.getSortedContinuousHead().size()];
    }

    /**
     * Adds the sample's weight to the row of its states, and its head values to that row's
     * moments. Contexts are read at their own times. A sample of weight zero adds nothing.
     */
    final void accumulate(DefaultEvidence sample) {

        double logWeight = sample.getLogWeight();

        if (CallStackScope.isNegativeInfinity(logWeight)) {
            return;
        }

        Table table = distribution.getTable();
        VariableContextCollection contexts = table.getSortedVariables();

        int row = 0;
        for (int i = 0; i < contexts.size(); i++) {
            VariableContext context = contexts.get(i);
            row += table.stateRepeat(i) * sample.getState(context.getVariable(), context.getTime());
        }

        logWeights[row] = CallStackScope.logSumExp(logWeights[row], logWeight);

        if (gaussian != null) {
            VariableContextCollection heads = gaussian.getSortedContinuousHead();
            for (int j = 0; j < values.length; j++) {
                VariableContext context = heads.get(j);
                values[j] = sample.get(context.getVariable(), context.getTime());
            }
            if (stats[row] == null) {
                stats[row] = new RunningStats(values.length);
            }
            stats[row].addSample(values, logWeight);
        }
    }

    /**
     * Setting true writes the estimates into the distribution: each row's share of the total
     * weight and, for a CLGaussian, each row's mean, variance and covariances. Rows no sample
     * reached get 0 and keep their Gaussian parameters.
     *
     * @throws InconsistentEvidenceException No sample had any weight.
     */
    final void setFinished(boolean value) throws InconsistentEvidenceException {

        if (!value) {
            return;
        }

        double total = Double.NEGATIVE_INFINITY;
        for (double logWeight : logWeights) {
            total = CallStackScope.logSumExp(total, logWeight);
        }

        if (CallStackScope.isNegativeInfinity(total)) {
            throw new InconsistentEvidenceException();
        }

        Table table = distribution.getTable();

        for (int row = 0; row < logWeights.length; row++) {
            table.set(row, Math.exp(logWeights[row] - total));

            if (gaussian == null || stats[row] == null) {
                continue;
            }

            RunningStats rowStats = stats[row];
            for (int i = 0; i < values.length; i++) {
                gaussian.setMean(row, i, rowStats.getMean(i));
                gaussian.setVariance(row, i, rowStats.getVariance(i));
                for (int j = i + 1; j < values.length; j++) {
                    gaussian.setCovariance(row, i, j, rowStats.getCovariance(i, j));
                }
            }
        }
    }
}
