package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Draws samples from a distribution and records their log-likelihood.
 * <p/>
 * When a partner sampler is present, the log-likelihood of the same sample
 * under the partner's distribution is recorded as well.
 */
class NodeSampler {

    /**
     * Builds a spanning tree over n nodes by adding arcs in order of weight,
     * skipping arcs whose ends are already connected. Each arc added is passed to the consumer.
     */
    public static void spanningTree(int n, ExtremeType extremeType, TwoArgFunction<Integer, Integer, Double> weightFn, ItemConsumer<WeightedEdge> consumer) {

        // Only pairs with i < j are considered, so each undirected pair appears once. A null
        // weight means the pair is never a candidate.
        List<WeightedEdge> arcs = new ArrayList<WeightedEdge>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                Double weight = weightFn.invoke(i, j);
                if (weight != null) {
                    arcs.add(new WeightedEdge(i, j, weight));
                }
            }
        }
        // MAXIMUM sorts heaviest first and MINIMUM lightest first, so the greedy pass below builds
        // a maximum or minimum weight tree. Any other extreme type throws during the sort.
        Collections.sort(arcs, (a, b) -> {
            switch(extremeType) {
                case MAXIMUM:
                    return -Double.valueOf(a.getWeight()).compareTo(b.getWeight());
                case MINIMUM:
                    return Double.valueOf(a.getWeight()).compareTo(b.getWeight());
                default:
                    throw new IllegalStateException();
            }
        });
        // Every node starts in its own set. Nodes in one component later share the same set
        // instance.
        Map<Integer, HashSet<Integer>> tree = new HashMap<Integer, HashSet<Integer>>();
        for (int i = 0; i < n; i++) {
            HashSet<Integer> set = new HashSet<Integer>();
            set.add(i);
            tree.put(i, set);
        }
        for (WeightedEdge arc : arcs) {
            // skip arcs whose ends are already in the same set
            int from = arc.getFrom();
            int to = arc.getTo();
            HashSet<Integer> fromSet = tree.get(from);
            HashSet<Integer> toSet = tree.get(to);

            // Distinct components hold disjoint, non-empty sets, so equal contents mean both ends
            // are already connected and the arc would close a cycle.
            boolean sameSet = Objects.equals(fromSet, toSet);

            if (!sameSet) {
                // if they are not in the same set, add them to the tree
                fromSet.addAll(toSet);
                for (Integer index : toSet) {
                    tree.put(index, fromSet);
                }

                consumer.invoke(arc);

                if (tree.size() == 1) {
                    break;
                }
            }
        }
    }
	
	private RandomNumberGenerator random;
	private Distribution distribution;
    private CLGaussian gaussian;
	private CLGaussian[] gaussians;
    private double[] head;
	private double[][][] moments;
    private double[] logBuffer;

    private NodeSampler partner;

    public NodeSampler(Distribution distribution, Distribution partnerDistribution, RandomNumberGenerator random){

        if (distribution == null) {
            throw new NullPointerException();
        }

        // Rows are chosen by walking the cumulative sum against a uniform draw, so the table must
        // sum to 1 within 1e-6.
        double sumOfProbs = distribution.getTable().sum();
        if(Math.abs(sumOfProbs - 1.0) > 1e-6) {
            throw new IllegalArgumentException("Distribution is not normalized.  Table does not sum to 1");
        }
		
		this.random = random;
		this.distribution = distribution;
		this.gaussian = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
		this.partner = partnerDistribution == null ? null : new NodeSampler(partnerDistribution, null, random);

		// Filled lazily by gaussianFor, one entry per table row.
		gaussians = new CLGaussian[distribution.getTable().size()];
        // Head values and the log density are written into these buffers on every sample, so they
        // are allocated once here. All three stay null when the distribution is not a CLGaussian.
        head = gaussian == null ? (double[]) null : new double[gaussian.getSortedContinuousHead().size()];
        logBuffer = head == null ? (double[]) null : new double[1];
        moments = gaussian == null ? (double[][][]) null : new double[gaussian.getTable().size()][][];
	}

    /**
     * Draws a sample and writes its log-likelihood to buffer[0] and, with a partner,
     * the partner's log-likelihood of the same sample to buffer[1].
     * @param buffer
     */
    public void sample(double[] buffer) {

        Double logLikelihoodB = null;

        // sample from marginal distribution, but no parental influence
        // if Gaussian, then draw sample from Gaussian with mean and variance
		
		Table table = distribution.getTable();
				
		// select one row in the table according to its weight      
		double r = random.nextDouble();
        // Picks the first row whose running total exceeds r. Example: probabilities 0.2, 0.5, 0.3
        // with r = 0.6 give totals 0.2 then 0.7, so row 1 is chosen. If rounding keeps the total
        // at or below r, the last row is used.
        int index = 0;
		double total = 0.0;
        int length = table.size();
		for (int i = 0; i < length; i++)
		{
            index = i;
            if ((total += table.get(i)) > r) {
				break;
			}
		}

        int state = index;
        double logLikelihood = 0.0;
        logLikelihood += Math.log(this.distribution.getTable().get(state));
        if (partner != null) {
            // The partner table is indexed by the same state, so it must have at least as many
            // rows.
            logLikelihoodB = Math.log(partner.distribution.getTable().get(state));
        }

        // assign values
        if (gaussian != null)
		{
            // This must run before the draw, because it fills moments[state], which the draw
            // reads.
            CLGaussian gaussian = gaussianFor(state);
            Combinations2.sample(gaussian, 0, moments[state], head, random);
            gaussian.instantiateHead(head, logBuffer);

            logLikelihood += logBuffer[0];

            if (partner != null) {
                // The partner's density is evaluated at the head values just drawn, so both
                // log-likelihoods refer to one sample.
                CLGaussian gaussianB = partner.gaussianFor(state);

                gaussianB.instantiateHead(head, partner.logBuffer);

                logLikelihoodB += partner.logBuffer[0];
            }
        }

        // buffer needs length 2 when a partner is set. Without a partner, buffer[1] is left
        // untouched.
        buffer[0] = logLikelihood;
        if (logLikelihoodB != null) {
            buffer[1] = logLikelihoodB;
        }
    }

    /**
     * Builds and caches the single-row Gaussian and the moments for row k on first use. Later
     * calls return the cached instance.
     */
    private CLGaussian gaussianFor(int k) {
        CLGaussian gaussian = gaussians[k];
        if (gaussian == null) {

            gaussian = rowGaussian(this.gaussian, k);
            gaussians[k] = gaussian;

            SingleValueHolder<Boolean> circular = new SingleValueHolder<Boolean>(false);
            double[][] m = calcMoments(this.gaussian, k, false, circular);

            moments[k] = m;
        }
        return gaussian;
    }

    /**
     * The circular flag is copied back in finally. The holder gets the updated value on success
     * and keeps its input value if the calculation throws.
     */
    private static double[][] calcMoments(CLGaussian gaussian, int j, boolean isFinished, SingleValueHolder<Boolean> isLastMomentCircularHolder) {

        boolean isLastMomentCircular = isLastMomentCircularHolder.value;

        try {
            SingleValueHolder<Boolean> isCircular = new SingleValueHolder<Boolean>(isLastMomentCircular);
            double[][] result = Combinations2.calculateMoments(gaussian, j, isCircular);
            isLastMomentCircular = isCircular.value;
            return result;
        } finally {
            isLastMomentCircularHolder.value = isLastMomentCircular;
        }
    }

    /**
     * Copies row j's means, variances and covariances into a new Gaussian whose single row has
     * probability 1. Continuous tail variables are rejected.
     */
    private static CLGaussian rowGaussian(CLGaussian gaussian, int j) {
        if (gaussian.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException();
        }

        CLGaussian result = new CLGaussian(gaussian.getSortedContinuousHead());
        result.getTable().set(0, 1.0);

        int headCount = gaussian.getSortedContinuousHead().size();

        for (int a = 0; a < headCount; a++) {
            result.setMean(0, a, gaussian.getMean(j, a));
            result.setVariance(0, a, gaussian.getVariance(j, a));
            for (int b = a + 1; b < headCount; b++) {
                result.setCovariance(0, a, b, gaussian.getCovariance(j, a, b));
            }
        }
        return result;
    }
}
