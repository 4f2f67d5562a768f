/*
 * Computes entropy, conditional entropy, mutual information and Kullback–Leibler divergence for
 * discrete tables and conditional linear Gaussians, with the dense linear algebra these need
 * (Cholesky factors, SPD inversion, log determinants, matrix products), graph walks over node
 * links, evidence copying and temporal max-time helpers. The information measures build on one
 * another: mutual information is a sum of entropies of marginals, and Gaussian entropy comes from
 * a Cholesky log determinant or, failing that, a Monte Carlo estimate. An instance is also an
 * online accumulator of a weighted mean and covariance; fitVariances pushes such statistics into a
 * CLGaussian. Boolean results returned through Box or Pair arguments are written in finally
 * blocks.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NotInDomainException;
import com.selreto.RandomDefault;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * An instance accumulates a weighted mean and a lower-triangular covariance through addObservation
 * and exposes them through the DistributionStats accessors read by copyStatisticsToGaussian.
 */
public class InformationStatistics implements DistributionStats {
    /**
     * Rebuilds the target evidence from the source for each variable in remap, writing it under
     * the variable that mentry maps it to, so mentry needs an entry for every variable in remap.
     */
    public static void copyEvidence(Evidence from, Evidence to, List<Variable> remap, Map<Variable,Variable> mentry,
                                    HashSet<Variable> hashSet) {
        // The target is cleared first, so any evidence it held for variables outside remap is
        // dropped and only the copied entries remain.
        to.clear();
        to.setWeight(from.getWeight());
        for (Variable vi : remap)  {
            Variable ti = mentry.get(vi);
            EvidenceTypes t = from.getEvidenceTypes(vi);
            switch (t.getEvidenceType()) {
                case HARD:
                    // Hard evidence keeps its value and intervention type and is written with a
                    // null time.
                    to.set(ti, from.get(vi), null, t.getInterventionType());
                    break;
                case NONE:
                    break;
                case SOFT:
                    // Soft evidence is copied as a vector with one entry per state; a DO
                    // intervention on soft evidence is rejected rather than copied.
                    if (t.getInterventionType() == InterventionType.DO)
                        throw new IllegalStateException("Copy soft evidence with interventions not implemented.");
                    // The buffer is sized from the source variable's state count and filled by
                    // getStates before being handed to the target.
                    double[] tab = new double[vi.getStates().size()];
                    from.getStates(vi,tab);
                    to.setStates(ti, tab);
                    break;
                case TEMPORAL:
                    int t2 = from.getMaxTime(vi);

                    // Time steps run from 0 to the source's maximum time inclusive, so a maximum
                    // time of 2 copies steps 0, 1 and 2.
                    for (int i = 0; i <= t2; ++i) {
                        EvidenceTypes t3;

                        // At each step hard evidence is copied only when a value exists, soft
                        // evidence is copied as a state vector, and any other evidence type at a
                        // step throws.
                        if ((t3 = from.getEvidenceTypes(vi, i)).getEvidenceType() == EvidenceType.HARD) {
                            Double value;
                            if ((value = from.get(vi, i)) != null)
                                to.set(ti, value, i, t3.getInterventionType());
                        } else if (t3.getEvidenceType() == EvidenceType.SOFT) {
                            if (t3.getInterventionType() == InterventionType.DO)
                                throw new IllegalStateException("Copy temporal soft evidence with interventions not implemented.");
                            tab = new double[vi.getStates().size()];
                            from.getStates(vi,tab, i);
                            to.setStates(ti, tab, i);
                        } else
                            throw new IllegalStateException();
                    }

                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Takes a list already sorted in non-decreasing order and returns its middle value, or the
     * mean of the two middle values when the count is even.
     */
    public static double median(List<Double> sortedValues) {
        if (sortedValues.size() <= 0)
            throw new IllegalArgumentException("sortedValues must contain at least one element");

        // Sortedness is checked in full at linear cost; equal neighbours are allowed, and a single
        // descent anywhere throws.
        for (int i = 1; i < sortedValues.size(); ++i)
            if (sortedValues.get(i) < sortedValues.get(i - 1))
                throw new IllegalArgumentException("Values not sorted");

        // Even count: for [1, 3, 5, 7], k is 2 and the result is (3 + 5) / 2 = 4. Odd count: for
        // [1, 3, 5], the index is 1, giving 3.
        if (sortedValues.size() % 2 == 0) {

            int k = sortedValues.size() / 2;
            return (sortedValues.get(k - 1) + sortedValues.get(k)) / 2;
        } else {

            return sortedValues.get((sortedValues.size() - 1) / 2);
        }
    }

    /**
     * Draws one multivariate normal sample into result as mean plus Q times a vector of standard
     * normals, using the Marsaglia polar method. Q is read only on and below the diagonal, so a
     * lower-triangular factor such as the one from choleskyFactor fits.
     */
    public static boolean sampleGaussian(CLGaussian x, int i, double[][] Q, double[] result, RandomNumberGenerator gen) {
        int n;

        n = x.getSortedContinuousHead().size();

        // The sample starts at the means given by getMean(0, ii), and each column's noise is then
        // added on top of them.
        for (int ii = 0; ii < n; ++ii)
            result[ii] = x.getMean(0,ii);

        Double z0 = Double.NaN;
        double zt0 = z0;

        // Each polar draw yields two independent normals; m marks that the second one (z0) is
        // cached and can be used for the next column without drawing again.
        boolean m = false;
        for (int j = 0; j < n; ++j) {
            if (m) {
                zt0 = z0;
                m = false;
            } else {

                double u, v, s;

                // Points are drawn in the square [-1, 1]² until one falls inside the unit circle
                // and is not the origin, since s = 0 would make the log and the division
                // undefined.
                do {
    				/* generate a random point in a square */
                    u = -1 + (2 * gen.nextDouble());
                    v = -1 + (2 * gen.nextDouble());

    				/* see if it is in the unit circle */
                    s = u * u + v * v;

                } while (!((s <= 1) && (s > 0)));

                double logS = Math.log(s);

				/* Marsaglia polar method for generating random variates. */
                if (isNegativeInfinity(logS)) {
                    u = 0;
                    v = 0;
                } else {
                    // Scaling both coordinates by sqrt(-2 ln s / s) turns the uniform point into
                    // two independent standard normal variates.
                    double multiplier = Math.sqrt((-2 * logS) / s);
                    u *= multiplier;
                    v *= multiplier;
                }

                zt0 = u;
                z0 = v;
                m = true;
            }

            // Column j's normal contributes only to rows j and below, which is the product with a
            // lower-triangular matrix.
            for (int i2 = j; i2 < n; ++i2)
                result[i2] += zt0 * Q[i2][j];

        }

        // There is no failure path, so the method returns true every time it completes.
        return true;
    }

    /**
     * Builds a full n × n lower-triangular Cholesky factor of configuration i's covariance,
     * reporting through spd whether every pivot was strictly positive.
     */
    public static double[][] choleskyFactor(CLGaussian x, int i, Box<Boolean> spd) {
        boolean z = spd.value;
        try {

            int n;
            double[][] L = new double[n = x.getSortedContinuousHead().size()][];
            // The flag becomes true as soon as the matrix is allocated and is cleared by the first
            // non-positive pivot; if reading the head throws first, spd keeps the value it came in
            // with.
            z = true;

            for (int i2 = 0; i2 < n; ++i2)
                L[i2] = new double[n];

            for (int j = 0; j < n; ++j) {
                double[] ltj = L[j];
                double sum = 0;
                for (int k = 0; k < j; ++k) {
                    double[] ltk = L[k];
                    double sum2 = 0;
                    for (int l = 0; l < k; ++l)
                        sum2 += ltk[l] * ltj[l];

                    double ljk;
                    // Each off-diagonal entry is the covariance minus the dot product of the
                    // earlier parts of rows j and k, divided by the pivot of row k.
                    ltj[k] = ljk = (x.getCovariance(i, j, k) - sum2) / L[k][k];
                    sum += ljk * ljk;
                }

                double diag = x.getCovariance(i, j, j) - sum;
                z &= (diag > 0);
                // A non-positive pivot is clamped to zero rather than passed to sqrt, which would
                // give NaN, and the flag records the failure.
                L[j][j] = Math.sqrt(Math.max(diag, 0));

                // Entries above the diagonal are set to zero so the square result reads as a
                // lower-triangular matrix.
                for (int j2 = j + 1; j2 < n; ++j2)
                    L[j][j2] = 0.0;

            }

            return L;
        }
        finally {
            // Writing the flag in finally means the caller sees the state reached even if a
            // covariance lookup throws part way through.
            spd.value = z;
        }
    }

    /**
     * Calls the visitor once per combination, sizes in ascending order; for n = 4 and k = 2 it
     * visits [0] to [3], then [0,1], [0,2], [0,3], [1,2], [1,3], [2,3].
     */
    public static void forEachCombination(int n, int k, CombinationVisitor<int[]> visitor)
    {
        // Visits every combination of size 1..k drawn from n indices, in lexicographic order.
        for (int r = 1; r <= k; ++r) {

            // The check runs per size, so k > n throws only after every combination of sizes up to
            // n has already been visited.
            if (r > n)
                throw new IllegalArgumentException();

            int sub[] = new int[r];

            for (int i = 0; i < r; ++i)
                sub[i] = i;

            while (true) {
                // The same array is mutated after each call, so a visitor that keeps a combination
                // has to copy it.
                visitor.invoke(sub);

                int i = -1;
                for (int k2 = r - 1; k2 >= 0; --k2) {
                    // Position k2 can reach at most k2 + n - r; the search finds the rightmost
                    // position still below its maximum, and none left means the size is done.
                    if (sub[k2] != k2 + n - r) {
                        i = k2;
                        break;
                    }
                }

                if (i < 0)
                    break;

                // That position is incremented and the positions after it restart consecutively;
                // with n = 4 and r = 2, [0,3] becomes [1,2].
                ++sub[i];
                for (int j = i + 1; j < r; ++j)
                    sub[j] = sub[j - 1] + 1;

            }
        }
    }

    /**
     * Returns the one utility variable that represents the list: null for an empty list, the
     * element itself for a single-element list, otherwise the sole variable of the only leaf node
     * reachable from all of them.
     */
    public static Variable getSingleUtilityVariable(List<Variable> utility) {
        if (utility.size() == 0)
            return null;

        for (Variable u : utility)
            if (u.getKind() != VariableKind.UTILITY)
                throw new IllegalArgumentException("Expecting a list of utility variables");

        if (utility.size() == 1)
            return utility.get(0);

        Node node;
        // Several utility variables resolve to one variable only when their reachable leaves
        // collapse into a single node that holds exactly one variable; otherwise the result is
        // null.
        if ((node = getSingleNode(utility, true)) == null)
            return null;

        if (node.getVariables().size() == 1)
            return node.getVariables().get(0);

        return null;

    }

    /**
     * Answers whether to can be reached from from by following outgoing links breadth first; a
     * node does not count as reaching itself.
     */
    public static boolean isReachable(Node from, Node to) {
        if (from == null)
            throw new NullPointerException("parent");

        if (to == null)
            throw new NullPointerException("child");

        HashSet<Node> visited = new HashSet<>();
        Queue<Node> queue = new LinkedList<>();

        // The early return for from == to means a node on a cycle back to itself still reports
        // false.
        if (from == to)
            return false;

        queue.add(from);

        while (queue.size() > 0) {
            Node u = queue.remove();
            // The visited set keeps cycles from looping forever and stops a node reached by
            // several paths from being expanded twice.
            if (visited.add(u)) {

                if (u == to)
                    return true;

                for (Link l : u.getLinksOut())
                    queue.add(l.getTo());
            }
        }

        return false;
    }

    /**
     * Returns the node when the leaves reachable from the variables' nodes form exactly one
     * distinct node, and null when there are none or several.
     */
    public static Node getSingleNode(List<Variable> list, boolean includeTails) {
        HashSet<Node> nodes;
        if ((nodes = getNodesOf(list, true)).size() == 1) {
            Iterator<Node> i = nodes.iterator();
            if (i.hasNext()) {
                Node node = i.next();
                return node;
            }
        }

        return null;
    }

    /**
     * Gathers the reachable leaves of every variable's node into a set, so a leaf reached from
     * several variables or by several paths appears once.
     */
    public static HashSet<Node> getNodesOf(List<Variable> variables, boolean includeTails) {
        HashSet<Node> result = new HashSet<>();
        for (Variable v : variables) {
            List<Node> leafNodes;
            for (Node u2 : leafNodes = getReachableLeaves(v.getNode(), includeTails))
                result.add(u2);
        }

        return result;
    }

    /**
     * Walks outgoing links breadth first and lists the nodes with no outgoing links. There is no
     * visited set, so a leaf reached by several paths appears once per path, and a start node with
     * no links out is its own leaf.
     */
    public static List<Node> getReachableLeaves(Node from, boolean includeTails) {
        if (from == null)
            throw new NullPointerException("node");

        Queue<Node> queue = new LinkedList<>();
        List<Node> result = new ArrayList<>();

        queue.add(from);

        while (queue.size() > 0) {
            Node u;
            // Leaves are added only when includeTails is true; otherwise the walk still runs but
            // returns an empty list.
            if ((u = queue.remove()).getLinksOut().size() == 0) {

                if (includeTails)
                    result.add(u);
            } else {

                for (Link l : u.getLinksOut()) {

                    Node v;
                    // Self-links are skipped so a node that links to itself is not queued again.
                    if ((v = l.getTo()) != u)
                        queue.add(v);
                }
            }
        }

        return result;
    }

    /**
     * Routes a CLGaussian to the Gaussian entropy and casts anything else to a Table for the
     * discrete entropy; conditional names the variables whose marginal entropy is subtracted.
     */
    public static double entropy(Distribution joint, List<VariableContext> conditional, boolean bits) {
        if (joint instanceof CLGaussian) {
            return gaussianEntropy((CLGaussian)joint, conditional, bits);
        }
        else
            return entropy((Table)joint, conditional, bits);
    }

    /**
     * Returns the differential entropy of a heads-only Gaussian. It is exact when a single
     * discrete configuration carries all the weight and is otherwise estimated by sampling.
     */
    private static double jointGaussianEntropy(CLGaussian joint, boolean bits) {

        Integer index;

        // A one-entry table has a single configuration, so index 0 is used without checking its
        // weight.
        if (joint.getTable().size() == 1) {

            index = 0;
        } else {
            if (joint.getSortedContinuousHead().size() == 0)
                throw new IllegalStateException();

            if (joint.getSortedContinuousTail().size() > 0)
                throw new IllegalStateException();

            index = null;

            int c = 0;

            // With several configurations, the one to use is found by counting non-zero weights; a
            // count other than one leaves index null and sends the computation to sampling.
            for (int i = 0; i < joint.getTable().size(); ++i) {
                if (joint.getTable().get(i) != 0)
                {
                    index = i;
                    ++c;

                }
            }

            if (c != 1)
                index = null;

        }

        double x;

        if (index == null) {

            /*
             * Return a very rough estimate by sampling.
             */

            x = estimateEntropyByMonteCarlo(joint, new RandomDefault(0));
            // LogMath.toLog2 converts the result from nats to bits when bits is set.
            return bits ? LogMath.toLog2(x) : x;
        }

        /*
         * Only one discrete configuration has non-zero probability, so the entropy is that of a single
         * multivariate Gaussian.
         */
        Box<Boolean> spd = new Box<>(false);

        double logDeterminant;

        // The log determinant comes from a Cholesky factor of configuration index's covariance,
        // and the same pass reports whether that covariance is SPD.
        logDeterminant = gaussianLogDeterminant(joint, index, false, spd);

        // A non-SPD covariance is accepted only when its log determinant is negative infinity,
        // meaning a zero pivot; the entropy then comes out as negative infinity for a degenerate
        // Gaussian.
        if (!spd.value && !isNegativeInfinity(logDeterminant)) {
            throw new IllegalStateException("Covariance matrix is not symmetric positive definite (SPD) and log(determinant) is not -Infinity");
        }

        double entropy;
		/*
		 * Differential entropy of a multivariate Gaussian: 0.5 * ln((2 * pi * e)^n * det(covariance)).
		 */
        entropy = 0.5d * (joint.getSortedContinuousHead().size() * Math.log(17.079468445347132) + logDeterminant);

        return bits ? LogMath.toLog2(entropy) : entropy;
    }

    /**
     * Returns a weighted average of a and b over the weights a_total and b_total, with z as extra
     * weight in the denominator only; without a prior b is dropped. For a = 2, a_total = 3, b = 1,
     * b_total = 1, z = 0: (6 + 1) / 4 = 1.75 with the prior, 6 / 4 = 1.5 without.
     */
    public static double weightedMixture(double a,
                                         double a_total,
                                         double b_total,
                                         double z,
                                         double b,
                                         boolean hasPrior) {
        if (hasPrior == true) {
            return (a * a_total + b * b_total) / (a_total + b_total + z);
        } else {
            return (a * a_total) / (a_total + b_total + z);
        }
    }

    /**
     * Shrinks mean toward x by the combined weight x0 + x1 against w1. For mean = 4, w1 = 2, x0 =
     * 0, x1 = 2, x = 1: (8 + 2) / 4 = 2.5. When neither x0 nor x1 is positive, mean is returned
     * unchanged.
     */
    public static double blendEstimate(double mean, double w1, double x0, double x1, double x) {

        return (x0 > 0 || x1 > 0) ? (mean * w1 + (x0 + x1) * x) / (w1 + x0 + x1) : mean;
    }

    /**
     * Writes the accumulated mean and covariance into configuration i of gi, raising the prior
     * weight r until the covariance passes the SPD check. The final r is written back to rr so the
     * caller can reuse it.
     */
    public static void fitVariances(DistributionStats meanStats, DistributionStats varStats, CLGaussian gi, int i, double x0, double x1, boolean hasPrior, double variance, boolean minVariance, Function1<Integer, Double> priorVariance, Function2<Integer, Integer, Double> priorCovariance, Box<Double> rr) {
        boolean spd = false;
        double r = rr.value.doubleValue();

        try {

            // The first attempt uses the caller's r unchanged; with wn and ridge at zero, only r
            // mixes prior values into the statistics.
            copyStatisticsToGaussian(meanStats, varStats, gi, i, 0, r, false, 0, minVariance, priorVariance, priorCovariance);

            // The estimates may not produce an spd gaussian, so check for spd.
            if (spd = isSpdWithMargin(gi, i, 0))
                return;

            // Increase the prior weight until the distribution becomes spd.
            double rx;
            // The bound is a double comparison against about 9.22e18, so from r = 0 the loop runs
            // 1e-7, 1e-6, … for roughly 26 steps before giving up.
            while (r < Long.MAX_VALUE) {
                rx = r;
                if (rx < 0)
                    throw new IllegalArgumentException();

                // Zero weight jumps to 1e-7 and any other weight grows tenfold; a larger r moves
                // variances toward the prior and shrinks covariances toward zero, which pushes the
                // matrix toward SPD.
                r = rx == 0 ? 1E-07 : rx * 10;

                copyStatisticsToGaussian(meanStats, varStats, gi, i, 0, r, false, 0, minVariance, priorVariance, priorCovariance);

                if (spd = isSpd(gi, i))
                    return;
            }

            // If the weight runs out without reaching SPD, the call throws unless minVariance is
            // set, in which case the last non-SPD values stay in gi.
            if (!minVariance && !spd)
                throw new IllegalStateException("Gaussian distribution is not spd.");
        } finally {
            // rr receives the last weight tried, even when the call throws.
            rr.value = r;
        }
    }

    /**
     * Copies means, variances and lower-triangle covariances from the accumulators into
     * configuration i of x. The dimension n comes from meanStats, and each block is skipped when
     * its accumulator has no weight yet.
     */
    private static void copyStatisticsToGaussian(DistributionStats meanStats, DistributionStats varStats, CLGaussian x, int i, double wn, double r, boolean hasPrior, double ridge, boolean minVariance, Function1<Integer, Double> priorVariance, Function2<Integer, Integer, Double> priorCovariance) {
        int n = meanStats.size2();

        if (meanStats.isValid()) {

            // Means come straight from density(j), which returns the accumulated mean.
            for (int j = 0; j < n; ++j)
                x.setMean(i, j, meanStats.density(j));
        }

        if (varStats.isValid()) {

            for (int j = 0; j < n; ++j) {

                Double value = priorVariance.invoke(j);
                // A missing prior variance defaults to 1, so the zero-variance check further down
                // cannot fire for that variable.
                double var0 = value != null ? value : 1;
                // The variance is blended toward the prior with the data weight exp(total())
                // against wn + r; with r = 0 and wn = 0 the raw accumulated variance is kept.
                double var = blendEstimate(varStats.logDensity(j), Math.exp(varStats.total()), wn, r, var0);

                if (Double.isNaN(var)) {
                    throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics is NaN.",
                            x.getSortedContinuousHead().get(j).getVariable().getName()));
                }

                if (ridge > 0.0) {
                    var = var + ridge;
                }

                // Round-off slightly below zero, down to -1e-8, is snapped to zero; anything more
                // negative is treated as an error and throws.
                if (var < 0.0) {
                    if (var > -1e-8) {

                        var = 0.0;
                    } else {
                        throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics must be non negative.",
                                x.getSortedContinuousHead().get(j).getVariable().getName()));
                    }
                }

                // An exact zero variance is refused unless minVariance is set or the prior
                // variance is positive.
                if (var == 0.0 && !minVariance && !(var0 > 0.0)) {
                    throw new UnsupportedOperationException(String.format("Zero global variance detected for variable [%s].",
                            x.getSortedContinuousHead().get(j).getVariable().getName()));
                }

                x.setVariance(i, j, var);
            }

            // Only entries below the diagonal are written, matching the lower-triangular storage
            // of the accumulator.
            for (int r1 = 0; r1 < n; ++r1)
                for (int c = 0; c < r1; ++c) {
                    Double value = priorCovariance.invoke(r1, c);
                    double cov0 = value != null ? value.doubleValue() : 0;
                    // With hasPrior false the prior covariance is ignored and the raw covariance
                    // is scaled by W / (W + wn + r), so a growing r pulls it toward zero.
                    double cov = weightedMixture(varStats.jointDensity(r1, c), Math.exp(varStats.total()), wn, r, cov0, hasPrior);

                    if (Double.isNaN(cov))
                        throw new IllegalStateException("Covariance value calculated from the sufficient statistics is NaN.");

                    x.setCovariance(i, r1, c, cov);
                }
        }
    }

    /**
     * Running weighted mean, one entry per dimension.
     */
    private double[] mean;

    /**
     * Jagged lower triangle: row i holds i + 1 entries, column i being the variance and the rest
     * the covariances with earlier dimensions.
     */
    private double[][] covariance;

    /**
     * Scratch row holding each dimension's difference from the pre-update mean, reused by later
     * rows during the same update.
     */
    private double[] deviation;

    /**
     * Log of the total weight seen; negative infinity means no observations yet, which is what
     * isValid checks.
     */
    private double logWeight = Double.NEGATIVE_INFINITY;

    private int dimension;

    /**
     * Allocates the mean, the scratch row and the triangular covariance for the given dimension,
     * all starting at zero.
     */
    public InformationStatistics(int size) {
        dimension = size;

        mean = new double[size];
        covariance = new double[size][];
        deviation = new double[size];

        for (int i = 0; i < size; ++i)
            covariance[i] = new double[i + 1];

    }

    /**
     * Returns the running mean of dimension i.
     */
    @Override
    public double density(int i) {
        return mean[i];
    }

    @Override
    public boolean isValid() {
        // Reports whether any weight has been accumulated yet.
        return !isNegativeInfinity(logWeight);
    }

    @Override
    public double logDensity(int i) {
        // Returns the accumulated variance of dimension i, with negative round-off clamped to
        // zero.
        double v = covariance[i][i];

        return v < 0 ? 0.0 : v;
    }

    @Override
    public double jointDensity(int i, int j) {
        if (i == j)
            return logDensity(i);

        // Reads the symmetric covariance from the lower triangle whichever order the indices come
        // in; the diagonal goes through the clamped variance.
        return i > j ? covariance[i][j] : covariance[j][i];
    }

    /**
     * Adds one point with log weight logx and updates the weighted mean and population covariance
     * in place. Weights are handled in log space so very small or very large weights combine
     * through logSumExp without overflow.
     */
    public void addObservation(double[] x, double logx) {

        if (x.length != dimension)
            throw new IllegalArgumentException("Invalid array length");

        if (Double.isNaN(logx))
            throw new IllegalArgumentException("value cannot be NaN");

        /* Use a numerically stable online algorithm to update the weighted mean and co-variance. */

        // var weighting (need to divide by total weight (that includes the new one))
        double logW = logSumExp(logWeight, logx);

        // w0 is the new point's share of the total weight and w1 the old share; on the first
        // observation logWeight is negative infinity, so w0 = 1, w1 = 0, the mean becomes x and
        // the covariance stays zero.
        double w0 = Math.exp(logx - logW);
        double w1 = Math.exp(logWeight - logW);

        for (int r = 0; r < dimension; ++r) {

            // The difference from the old mean is kept in deviation because later rows pair it
            // with their own scaled difference.
            double d1 = x[r] - mean[r];
            deviation[r] = d1;

            // update mean
            mean[r] += w0 * d1;

            // Scaling by w0 after the mean update gives C' = w1 (C + w0 d dᵀ). With unit weights
            // at 0 then 2: w0 = w1 = 0.5, d = 2, mean = 1 and variance = 0.5 × (0 + 1 × 2) = 1.
            d1 *= w0;

            // covariance co-variance[r, r] = var
            covariance[r][r] = w1 * (covariance[r][r] + d1 * deviation[r]);

            // co-variance
            for (int c = 0; c < r; ++c) {

                // deviation[c] for c < r was already set earlier in this same call, so every
                // covariance uses the current point's differences.
                double d2 = deviation[c];

                covariance[r][c] = w1 * (covariance[r][c] + d1 * d2);
            }
        }

        // The new log total is committed only after every row has used the old weight shares.
        logWeight = logW;
    }

    @Override
    public double total() {
        // Returns the log of the total weight, which callers exponentiate to get the weight.
        return logWeight;
    }

    @Override
    public int size2() {
        return dimension;
    }

    /**
     * Estimates entropy as the negated mean of 100000 values drawn through DistributionSampler,
     * skipping draws that come out as negative infinity.
     */
    private static double estimateEntropyByMonteCarlo(Distribution shape, RandomNumberGenerator rand) {
        double n;

        RunningStatistics result = new RunningStatistics();

        double[] sample = new double[1];
        // The generator passed by jointGaussianEntropy is built with the fixed argument 0, so
        // repeated calls feed the sampler the same setup.
        DistributionSampler sampler = new DistributionSampler(shape, null, rand);
        n = 100000;

        for (int i = 0; i < n; i++) {
            sampler.sample(sample);

            double ys;

            if (!isNegativeInfinity(ys = sample[0]))
                result.add(ys, 1.0);
        }

        // If fewer than a quarter of the draws were finite, the estimate is refused rather than
        // returned.
        if (result.totalWeight < n / 4.0)
            throw new IllegalStateException("Large proportion of samples were inconsistent.");

        return -result.mean;
    }

    /**
     * Boxes each array element into a new list of the same length and order.
     */
    public static List<Double> toList(double[] values) {
        ArrayList<Double> result = new ArrayList<>(values.length);

        for (int i = 0; i < values.length; ++i)
            result.add(values[i]);


        return result;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isPositiveInfinity(double d) {
        return Double.POSITIVE_INFINITY == d;
    }

    /**
     * Exact equality works here because IEEE negative infinity is a single value.
     */
    public static boolean isNegativeInfinity(double d) {
        return Double.NEGATIVE_INFINITY == d;
    }

    /**
     * Returns KL(P‖Q) = Σ p ln(p / q) for the posterior P against the prior Q, in nats or bits.
     * Both arguments must be heads-only probability distributions over the same variables and sum
     * to 1.
     */
    public static double kullbackLeibler(Distribution priorQ, Distribution posteriorP, boolean inBits) {
        double kl = 0;
        if (priorQ == null)
            throw new NullPointerException("priorQ");

        if (posteriorP == null)
            throw new NullPointerException("posteriorP");

        checkDivergenceVariables(priorQ);
        checkDivergenceVariables(posteriorP);

        // A CLGaussian with no continuous variables is reduced to its table, so such a
        // distribution is compared by the discrete path.
        Distribution q = simplifyDistribution(priorQ);
        Distribution p = simplifyDistribution(posteriorP);

        // The sizes must match and every variable of p must appear in q.
        if (q.getSortedVariables().size() != p.getSortedVariables().size() ||
                !q.getSortedVariables().containsAll(p.getSortedVariables(), false))
            throw new IllegalArgumentException("The variables in q and p do not match");

        checkNormalized(q);
        checkNormalized(p);

        // Two Gaussians go to the Gaussian formula and two tables to the discrete sum; a Gaussian
        // paired with a table throws.
        if (q instanceof CLGaussian && p instanceof CLGaussian)
            kl = gaussianKullbackLeibler((CLGaussian) q, (CLGaussian)p);
        else if (q instanceof CLGaussian || p instanceof CLGaussian)
            throw new IllegalStateException();
        else
            kl = discreteKullbackLeibler(q.getTable(), p.getTable());

        return inBits ? LogMath.toLog2(kl) : kl;
    }

    /**
     * Requires the table to sum to 1 within 1e-6, which for a CLGaussian means its discrete
     * weights.
     */
    private static void checkNormalized(Distribution d) {
        if (Math.abs(d.getTable().sum() - 1.0) > 1E-6)
            throw new IllegalArgumentException("Discrete distributions must be normalized (sum to 1). " +
                    " This includes continuous distributions, e.g. a CLGaussian distribution x should have x.Table[0] == 1.");
    }

    /**
     * Sums p ln(p / q) over the table entries. For p = [0.5, 0.5] and q = [0.25, 0.75] this gives
     * 0.3466 - 0.2027 = 0.1438 nats.
     */
    private static double discreteKullbackLeibler(Table q, Table p) {
        double sum = 0.0;
        for (int i = 0; i < q.size(); ++i) {

            double qi = q.get(i);
            double pi;
            // Entries where p is zero add nothing, by the 0 ln 0 = 0 convention, so q may be zero
            // there.
            if ((pi = p.get(i)) != 0.0) {

                if (qi == 0.0 && pi != 0.0)
                    throw new NotInDomainException(String.format("Posterior value P(i) must be zero if the prior value Q(i) is also zero.  P(i) = %f, Q(i) = %f", pi, qi));

                // The log ratio is taken as a difference of logs, and a zero q under a non-zero p
                // has already thrown.
                sum += pi * (Math.log(pi) - Math.log(qi));
            }
        }

        return sum;
    }

    /**
     * Expands configuration 0's covariance into a full symmetric n × n array for the matrix
     * helpers.
     */
    private static double[][] getCovarianceMatrix(CLGaussian x, int i) {
        int n;
        double[][] matrix = new double[n = x.getSortedContinuousHead().size()][];

        for (int i2 = 0; i2 < n; ++i2) {
            matrix[i2] = new double[n];
            for (int j2 = 0; j2 < n; ++j2)
                matrix[i2][j2] = x.getCovariance(0, i2, j2);

        }

        return matrix;
    }

    /**
     * Returns configuration 0's means as an n × 1 column so they can be subtracted, transposed and
     * multiplied.
     */
    private static double[][] getMeanVector(CLGaussian x, int i) {
        int n;
        double[][] vector = new double[n = x.getSortedContinuousHead().size()][];

        for (int i2 = 0; i2 < n; ++i2) {
            vector[i2] = new double[1];
            vector[i2][0] = x.getMean(0, i2);
        }

        return vector;
    }

    /**
     * Compares two heads-only Gaussians of the same shape with exact double equality over weights,
     * means, variances and the upper-triangle covariances; a shape mismatch throws.
     */
    private static boolean gaussiansEqual(CLGaussian q, CLGaussian p) {

        if (q.getSortedVariables().size() != p.getSortedVariables().size())
            throw new IllegalStateException();

        if (q.getSortedContinuousHead().size() != p.getSortedContinuousHead().size())
            throw new IllegalStateException();

        if (q.getSortedContinuousTail().size() > 0 || p.getSortedContinuousTail().size() > 0)
            throw new IllegalStateException();

        int nh;

        nh = q.getSortedContinuousHead().size();

        for (int i = 0; i < q.getTable().size(); ++i) {
            if (q.getTable().get(i) != p.getTable().get(i))
                return false;

            for (int j = 0; j < nh; ++j) {
                if (q.getMean(i, j) != p.getMean(i, j))
                    return false;

                if (q.getVariance(i, j) != p.getVariance(i, j))
                    return false;

                for (int k = j + 1; k < nh; ++k) {
                    if (q.getCovariance(i, j, k) != p.getCovariance(i, j, k))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Uses the closed form 0.5 × (tr(Σq⁻¹Σp) + (μq − μp)ᵀ Σq⁻¹ (μq − μp) − k + ln det Σq − ln det
     * Σp) for purely continuous Gaussians, and returns positive infinity when either covariance is
     * not SPD.
     */
    private static double gaussianKullbackLeibler(CLGaussian q, CLGaussian p) {
        boolean spdQ;
        boolean spdP;
        double[][] qM;
        double[][] qC;

        double[][] qCInv;
        double[][] pM;
        double[][] pC;

        if (q.getSortedContinuousHead().size() == 0)
            throw new IllegalStateException();

        if (q.getSortedContinuousTail().size() != 0)
            throw new IllegalStateException();

        if (q.getTable().getSortedVariables().size() > 0)
            throw new UnsupportedOperationException("KL divergence not currently supported for distributions with both continuous and discrete variables");

        // Identical parameters return exactly zero, without any factoring or inversion.
        if (gaussiansEqual(q, p)) // Check for exact equality
            return 0;

        int Df = q.getSortedContinuousHead().size();

        qM = getMeanVector(q, 0);

        pM = getMeanVector(p, 0);

        qC = getCovarianceMatrix(q, 0);

        pC = getCovarianceMatrix(p, 0);

        double[][] qL;
        double[][] pL = null;

        {
            Pair<Boolean,double[][]> qInv = new Pair<>(false, null);
            Pair<Boolean,double[][]> pInv = new Pair<>(false, null);

            // invertSpd also hands back the Cholesky factor and the SPD flag through the pair; for
            // p only the factor and flag are used.
            qCInv = invertSpd(qC, qInv);
            spdQ = qInv.first;
            qL = qInv.second;

            invertSpd(pC, pInv);
            spdP = pInv.first;
            pL = pInv.second;

        }

        // The trace, the quadratic form, the dimension and the log-determinant difference are
        // combined only when both factors are valid.
        if (spdQ && spdP) {

            double[][] c = multiply(qCInv, pC);
            double tr = 0.0;

            for (int i = 0; i < c.length; ++i)
                tr += c[i][i];

            double[][] g = subtract(qM, pM);

            double[][] qT, qT2;
            qT = transpose(g);
            qT2 = multiply(qT, qCInv);

            double[][] r = multiply(qT2, g);

            if (r.length != 1)
                throw new IllegalStateException();

            if (r[0].length != 1)
                throw new IllegalStateException();

            // The log determinants come from the Cholesky factors already computed, so no
            // covariance is factored twice.
            double d = logDeterminant(qL) - logDeterminant(pL);

            double dKL = 0.5d * (tr + r[0][0] - Df + d);

            return dKL;
        }

        if (gaussiansEqual(q, p))
            throw new IllegalStateException();

        // Otherwise a non-SPD covariance on either side yields an unbounded divergence.
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Rejects tail (conditional) variables and any variable that is not of probability kind.
     */
    private static void checkDivergenceVariables(Distribution d) {
        for (VariableContext v : d.getSortedVariables()) {
            if (v.isTail())
                throw new UnsupportedOperationException("Tail (conditional) variables not supported");

            if (v.getVariable().getKind() != VariableKind.PROBABILITY)
                throw new UnsupportedOperationException("Kullback Leibler divergence not supported for decision or utility nodes");
        }
    }

    /**
     * Only a CLGaussian with neither continuous heads nor tails is replaced by its table; every
     * other distribution passes through unchanged.
     */
    private static Distribution simplifyDistribution(Distribution p1) {
        CLGaussian cl;
        if ((cl =  p1 instanceof CLGaussian ? (CLGaussian)p1 : null) == null)
            return p1;

        if (cl.getSortedContinuousHead().size() == 0 && cl.getSortedContinuousTail().size() == 0)
            return cl.getTable();

        return p1;
    }

    /**
     * Returns ln(eˣ + eʸ), treating negative infinity as log zero so an empty total combines
     * cleanly; for x = y = 0 the result is ln 2.
     */
    public static double logSumExp(double x, double y) {

        if (isNegativeInfinity(x))
            return y;

        if (isNegativeInfinity(y))
            return x;

        double max = Math.max(x, y);

		/*
		 * Shift by the maximum to avoid overflow and loss of accuracy.
         */

        return Math.log(Math.exp(x - max) + Math.exp(y - max)) + max;
    }

    /**
     * Takes a Cholesky factor, not the original matrix.
     */
    public static double logDeterminant(double[][] L) {

        return logDeterminantFromCholesky(L);
    }

    /**
     * Copies configuration i's covariance into a full matrix and returns its log determinant
     * through a Cholesky decomposition; spd reports whether every pivot was positive.
     */
    public static double gaussianLogDeterminant(CLGaussian gaussian, int i, boolean clone, Box<Boolean> spd) {
        boolean z = spd.value;

        try {

            if (gaussian.getSortedContinuousTail().size() > 0)
                throw new IllegalStateException();

            int n;
            double[][] sigma = new double[n = gaussian.getSortedContinuousHead().size()][];

            for (int j = 0; j < n; ++j) {
                sigma[j] = new double[n];

                for (int l = 0; l < n; ++l)
                    sigma[j][l] = gaussian.getCovariance(i, j, l);


            }

            // A separate box carries the flag through the decomposition so spd is updated only
            // once, in the finally block.
            Box<Boolean> zz = new Box<>(z);
            double logDeterminant = logDeterminantSpd(sigma, zz);
            z = zz.value;

            return logDeterminant;
        }
        finally {
            spd.value = z;
        }
    }

    /**
     * Row and column counts come from the first row, so the input must be rectangular and
     * non-empty.
     */
    public static double[][] transpose(double[][] x) {

        int n, m;
        n = x.length;

        double[][] y;

        y = new double[m = x[0].length][];
        for (int k = 0; k < m; ++k)
            y[k] = new double[n];

        for (int i = 0; i < n; ++i)
            for (int j = 0; j < m; ++j)
                y[j][i] = x[i][j];

        return y;
    }

    /**
     * Returns x − y elementwise and throws unless both have the same row and column counts, which
     * are read from their first rows.
     */
    public static double[][] subtract(double[][] x, double[][] y) {

        int nx;
        int mx;
        int ny;
        int my;
        {
            nx = x.length;
            mx = x[0].length;
            ny = y.length;
            my = y[0].length;
        }

        if (nx != ny)
            throw new IllegalStateException();

        if (mx != my)
            throw new IllegalStateException();

        double[][] r = new double[nx][];

        for (int i = 0; i < nx; ++i) {
            r[i] = new double[mx];

            for (int j = 0; j < mx; ++j)
                r[i][j] = x[i][j] - y[i][j];

        }

        return r;
    }

    /**
     * Standard triple-loop product; the column count of x must equal the row count of y, otherwise
     * it throws.
     */
    public static double[][] multiply(double[][] x, double[][] y) {

        int nx;
        int mx;
        int ny;
        int my;
        {
            nx = x.length;
            mx = x[0].length;
            ny = y.length;
            my = y[0].length;
        }

        if (mx != ny)
            throw new IllegalStateException();

        double[][] r = new double[nx][];

        for (int i = 0; i < nx; ++i) {
            r[i] = new double[my];
            for (int j = 0; j < my; ++j) {
                double Σxikykj = 0.0;
                for (int k = 0; k < mx; ++k) {
                    Σxikykj += (x[i][k] * y[k][j]);
                }

                r[i][j] = Σxikykj;
            }
        }

        return r;
    }

    /**
     * Returns the latest time among the first count variables, or null when none has one. Terminal
     * nodes contribute the terminal time, which must then be set; other variables contribute their
     * latest evidence time.
     */
    public static Integer getMaxTime(Evidence evidence, Variable[] variables, int count, Integer terminal) {
        Integer t = null;

        for (int i = 0; i < count; ++i) {
            Variable v = variables[i];

            if (v.getNode().getTemporalType() == TemporalType.TERMINAL) {
                if (terminal == null)
                    throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");

                if (t == null)
                    t = terminal;
                else if (terminal > t)
                    t = terminal;

            } else {
                Integer t2;
                if ((t2 = evidence.getMaxTime(v)) != null)
                    if (t == null)
                        t = t2;
                    else if (t2 > t)
                        t = t2;

            }
        }

        return t;
    }

    /**
     * Same maximum over parallel lists: a node's own time in nativeTimes is used when present, and
     * otherwise a terminal node contributes the terminal time.
     */
    public static Integer getMaxTimeOfNodes(List<Node> nodes, List<Integer> nativeTimes, Integer terminal) {

        Integer t = null;

        for (int i = 0; i < nodes.size(); ++i) {
            Node node = nodes.get(i);
            Integer t2;
            if ((t2 = nativeTimes.get(i)) != null) {
                if (t == null)
                    t = t2;
                else if (t2 > t)
                    t = t2;
            } else if (node.getTemporalType() == TemporalType.TERMINAL)

            {
                if (t == null)
                    t = terminal;
                else if (terminal > t)
                    t = terminal;
            }
        }

        return t;

    }

    /**
     * Returns I(X;Y), or I(X;Y|Z) when Z is non-empty, never below zero.
     */
    public static double mutualInformation(Distribution joint, List<VariableContext> X, List<VariableContext> Y, List<VariableContext> Z, boolean bits) {
        return nonNegativeMutualInformation(joint, X, Y, Z, bits);
    }

    private static double nonNegativeMutualInformation(Distribution joint, List<VariableContext> X, List<VariableContext> Y, List<VariableContext> Z, boolean bits) {

        double value;

        CLGaussian gaussian;
        if ((gaussian = joint instanceof CLGaussian ? (CLGaussian) joint : null) != null)
            value = gaussianMutualInformation(gaussian, X, Y, Z, bits);
        else
            value = discreteMutualInformation((Table)joint, X, Y, Z, bits);

        // Differences of entropies can dip just below zero through round-off, so negative results
        // are clamped to 0.
        double max = Math.max(0, value);

        return max;
    }

    /**
     * Wraps each variable in a one-element list with no conditioning set.
     */
    public static double pairMutualInformation(Distribution joint, VariableContext X, VariableContext Y, boolean bits) {
        return nonNegativeMutualInformation(joint,
                Arrays.asList(X),
                Arrays.asList(Y),
                null,
                bits);
    }

    /**
     * Uses I(X;Y|Z) = H(Z,X) + H(Z,Y) − H(X,Y,Z) − H(Z) and, with no Z, I(X;Y) = H(X) + H(Y) −
     * H(X,Y), where each marginal is the joint summed onto the listed variables.
     */
    private static double discreteMutualInformation(Table joint, List<VariableContext> X, List<VariableContext> Y, List<VariableContext> Z, boolean bits) {
        checkMutualInformationArgs(joint, X, Y, Z);

        if (Z != null && Z.size() > 0) {

            // The entropy of the whole joint serves as the three-way term.
            double hXYZ = entropy(joint, null, bits);

            List<VariableContext> zx = new ArrayList<>();
            zx.addAll(Z);
            zx.addAll(X);

            Table jzx = new Table(zx);
            jzx.marginalize(joint);

            Double hZX = entropy(jzx, null, bits);

            List<VariableContext> zy = new ArrayList<>();
            zy.addAll(Z);
            zy.addAll(Y);

            Table jzy = new Table(zy);
            jzy.marginalize(joint);

            Double hZY = entropy(jzy, null, bits);

            Table jz = new Table(Z);
            jz.marginalize(joint);
            Double hZ = entropy(jz, null, bits);

            return hZX + hZY - hXYZ - hZ;
        } else {

            if (Z != null && Z.size() > 0)
                throw new IllegalStateException();

            Table jx = new Table(X);
            jx.marginalize(joint);
            Table jy = new Table(Y);
            jy.marginalize(joint);

            // The whole joint's entropy again stands for H(X,Y); with X and Y independent the
            // terms cancel to zero.
            return entropy(jx, null, bits) + entropy(jy, null, bits) - entropy(joint, null, bits);
        }

    }

    /**
     * Requires a non-null joint, non-empty X and Y, a heads-only joint of probability variables,
     * every listed variable present in it, and X, Y and Z pairwise disjoint; Z may be null.
     */
    private static void checkMutualInformationArgs(Distribution joint, List<VariableContext> X, List<VariableContext> Y, List<VariableContext> Z) {
        if (joint == null)
            throw new NullPointerException("joint");

        if (X == null)
            throw new NullPointerException("x");

        if (Y == null)
            throw new NullPointerException("y");

        if (X.size() == 0)
            throw new IllegalArgumentException("x cannot be empty");

        if (Y.size() == 0)
            throw new IllegalArgumentException("y cannot be empty");

        {
            List<VariableContext> Xyz, Yz, Zc;
            Xyz = X;
            Yz = Y;
            Zc = Z;
            for (VariableContext vc : joint.getSortedVariables()) {
                if (vc.getHeadTail() != HeadTail.HEAD)
                    throw new UnsupportedOperationException("Mutual information & conditional mutual information require the joint distribution which cannot have tail variables.");

                if (vc.getVariable().getKind() != VariableKind.PROBABILITY)
                    throw new UnsupportedOperationException("Mutual information not supported for decision or utility nodes");
            }

            for (VariableContext vc : Xyz) {

                int i;
                if ((i = joint.getSortedVariables().indexOf(vc, false)) < 0)
                    throw new IllegalArgumentException("x was not found in joint");
            }

            for (VariableContext v : Yz) {

                int i;
                if ((i = joint.getSortedVariables().indexOf(v, false)) < 0)
                    throw new IllegalArgumentException("y was not found in joint");

                // Disjointness is checked only across the lists, not for repeats within a single
                // list.
                if (Xyz.contains(v))
                    throw new IllegalArgumentException("x and y must be distinct");
            }

            if (Zc != null) {
                for (VariableContext v : Zc) {

                    int i;
                    if ((i = joint.getSortedVariables().indexOf(v, false)) < 0)
                        throw new IllegalArgumentException("z was not found in joint");

                    if (Xyz.contains(v) || Yz.contains(v))
                        throw new IllegalArgumentException("x, y and z must be distinct");
                }
            }
        }

    }

    /**
     * Follows the same entropy identities as the discrete version, with the marginals built as
     * CLGaussians.
     */
    private static double gaussianMutualInformation(CLGaussian joint, List<VariableContext> X, List<VariableContext> Y, List<VariableContext> Z, boolean bits) {

        checkMutualInformationArgs(joint, X, Y, Z);

        if (Z != null && Z.size() > 0) {

            double hXYZ = gaussianEntropy(joint, null, bits);

            List<VariableContext> zx = new ArrayList<>();
            zx.addAll(Z);
            zx.addAll(X);

            CLGaussian gzx = new CLGaussian(zx);
            gzx.marginalize(joint);

            Double hZX = gaussianEntropy(gzx, null, bits);

            List<VariableContext> zy = new ArrayList<>();
            zy.addAll(Z);
            zy.addAll(Y);

            CLGaussian gzy = new CLGaussian(zy);
            gzy.marginalize(joint);

            Double hZY = gaussianEntropy(gzy, null, bits);

            CLGaussian jz = new CLGaussian(Z);
            jz.marginalize(joint);
            Double hZ = gaussianEntropy(jz, null, bits);

            return hZX + hZY - hXYZ - hZ;
        } else {

            if (Z != null && Z.size() > 0)
                throw new IllegalStateException();

            CLGaussian jx = new CLGaussian(X);
            jx.marginalize(joint);
            CLGaussian jy = new CLGaussian(Y);
            jy.marginalize(joint);

            double ha = gaussianEntropy(jx, null, bits);

            // A negative infinite marginal entropy, meaning a degenerate covariance, returns 0 at
            // once instead of subtracting infinities and producing NaN.
            if (isNegativeInfinity(ha))
                return 0;

            double hb = gaussianEntropy(jy, null, bits);

            if (isNegativeInfinity(hb))
                return 0;

            double result = ha + hb - gaussianEntropy(joint, null, bits);
            return result;
        }

    }

    /**
     * Returns H(joint) − H(conditional marginal) for a heads-only CLGaussian. A distribution with
     * no continuous heads falls back to the entropy of its discrete table.
     */
    public static double gaussianEntropy(CLGaussian joint, List<VariableContext> conditional, boolean bits) {
        double result;

        if (joint == null)
            throw new NullPointerException("joint");

        {
            for (VariableContext vc : joint.getSortedVariables()) {
                if (vc.getHeadTail() != HeadTail.HEAD)
                    throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }

        if (joint.getSortedContinuousHead().size() == 0)
            return entropy(joint.getTable(), conditional, bits);

        result = jointGaussianEntropy(joint, bits);

        double hb = 0.0;

        if (conditional != null && conditional.size() > 0) {
            CLGaussian b = new CLGaussian(conditional);
            b.marginalize(joint);

            hb = gaussianEntropy(b, null, bits);
        }

        // The subtraction gives the chain rule H(A | B) = H(A, B) − H(B); hb stays 0 when there is
        // no conditioning set.
        result -= hb;

        return result;
    }

    /**
     * Discrete entropy of the table after normalising by its sum, minus the entropy of the
     * conditional marginal; a table of [1, 1] gives ln 2 nats, or exactly 1 bit.
     */
    private static double entropy(Table joint, List<VariableContext> conditional, boolean bits) {

        if (joint == null)
            throw new NullPointerException("joint");

        {
            for (VariableContext vc : joint.getSortedVariables()) {
                if (vc.getHeadTail() != HeadTail.HEAD)
                    throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }

        double dsum;
        dsum = 0.0;
        // Dividing by the sum lets unnormalised tables be used.
        for (int i = 0; i < joint.size(); ++i)
            dsum += joint.get(i);

        double hj = 0.0;

        for (int i = 0; i < joint.size(); ++i)
            {
                double ptmp, p;
                // Zero entries are skipped so the 0 ln 0 = 0 convention holds and ln 0 never
                // appears; an all-zero table yields 0.
                if ((ptmp = joint.get(i)) != 0)
                    {
                        p = ptmp / dsum;

                        if (bits)
                            hj += (p * Math.log(p)) / Math.log(2);
                        else
                            hj += p * Math.log(p);
                    }
            }

        hj = -hj;

        double hb = 0.0;

        if (conditional != null && conditional.size() > 0) {
            Table b;
            (b = new Table(conditional)).marginalize(joint);

            // The conditional marginal is summed from the same joint and computed without further
            // conditioning.
            hb = entropy(b, null, bits);
        }

        return hj - hb;
    }

    /**
     * Positive definiteness with no extra margin.
     */
    static boolean isSpd(CLGaussian x, int i) {
        return isSpdWithMargin(x, i, 0.0);
    }

    /**
     * Runs a Cholesky pass on configuration i and succeeds only if every pivot exceeds delta. For
     * [[1, 2], [2, 1]] the second pivot is 1 − 2² = −3, so the result is false.
     */
    static boolean isSpdWithMargin(CLGaussian x, int i, double delta) {
        if (delta < 0)
            throw new IllegalArgumentException();

        /*
         * Return true if the specified distribution is a symmetric positive definite matrix. An element of a symmetric
         * matrix A is symmetric positive definite if Z^T * A * Z > 0 for all non-zero Z.
         */

		/*
		 * Sylvester's criterion
		 *
		 * Let A be a symmetric n*n real matrix. If all n leading principal minors of A are positive, then A is positive
		 * definite. Alternatively, if the n leading principal minors of A are non-zero and have alternating signs
		 * (starting with the negative sign), then A is negative definite.
		 *
		 * We use Cholesky to make this determination.
		 */

        boolean r = true;

        double[][] L;
        {

            int n;
            L = new double[n = x.getSortedContinuousHead().size()][];
            for (int i2 = 0; i2 < n; ++i2)
                L[i2] = new double[i2 + 1];

            for (int j = 0; j < n; ++j) {
                double[] ltj = L[j];
                double sum = 0;

                for (int k = 0; k < j; ++k) {
                    double[] ltk = L[k];
                    double sum2 = 0;
                    for (int l = 0; l < k; ++l)
                        sum2 += ltk[l] * ltj[l];

                    double ljk;
                    ltj[k] = ljk = (x.getCovariance(i, j, k) - sum2) / L[k][k];
                    sum += ljk * ljk;

                }

                // Diagonal values come from getVariance, while the off-diagonal steps use
                // getCovariance.
                double diag = x.getVariance(i, j) - sum;

                // Written as !(diag > delta) so a NaN pivot also fails; the pass stops at the
                // first failure.
                if (!(diag > delta)) {
                    r = false;
                    break;
                }

                // L[j,j] = Sqrt(diag)
                ltj[j] = Math.sqrt(diag);
            }
        }

        return r;
    }

    /**
     * Returns ln det(L Lᵀ) = 2 Σ ln Lᵢᵢ; pivots 2 and 3 give 2 ln 6 = ln 36. A zero pivot gives
     * negative infinity.
     */
    static double logDeterminantFromCholesky(double[][] L) {

        double d = 0;

        for (int i = 0; i < L.length; ++i)
            d += Math.log(L[i][i]);

        d *= 2;

        return d;
    }

    /**
     * Factors sigma and returns its log determinant, writing the SPD flag to spd in finally.
     */
    static double logDeterminantSpd(double[][] sigma, Box<Boolean> spd) {
        boolean z = spd.value;

        try {
            double[][] cholesky;
            Box<Boolean> tmp = new Box<>(z);
            cholesky = choleskyDecompose(sigma, tmp);
            z = tmp.value;

            double logDeterminant = logDeterminantFromCholesky(cholesky);
            return logDeterminant;
        }
        finally {
            spd.value = z;
        }
    }

    /**
     * Inverts a symmetric matrix through its Cholesky factor. The pair returns the SPD flag first
     * and the factor second, and the inverse is meaningful only when the flag is true.
     */
    static double[][] invertSpd(double[][] L, Pair<Boolean,double[][]> cholesky) {

        boolean spd = cholesky.first;
        double[][] texts = cholesky.second;

        try {

            double[][] L2;
            {
                double[][] c;
                Box<Boolean> tmp;

                tmp = new Box<>(spd);
                // The factor is jagged, so row k holds only columns 0..k.
                c = choleskyDecompose(L, tmp);

                spd = tmp.value;
                L2 = c;
                texts = c;
            }

            /*
             * Inverse matrix via the Cholesky factor: (LL*)^-1 = (L*)^-1 (L^-1)
             */

			/*
			 * Use forward substitution to calculate the inverse of L, starting from the identity.
			 */

            double[][] identity;
            {
                int ns;
                identity = new double[ns = L2.length][];
                for (int i = 0; i < ns; ++i) {
                    double[] ident = identity[i] = new double[ns];
                    ident[i] = 1.0;
                }
            }

            double[][] Li = identity;
            double[][] LL1 = L2;

            for (int k = 0, n = Li.length; k < n; ++k) {
                double[] Iik = Li[k];
                double[] LLk = LL1[k];
                double LLkk = LLk[k];

                for (int i = 0; i < n; ++i) {
                    for (int l = 0; l < k; ++l)
                        Iik[i] -= Li[l][i] * LLk[l];

                    Iik[i] /= LLkk;
                }
            }

            // Back substitution with L^T gives the inverse of the original matrix

            for (int k = Li.length - 1; k >= 0; --k) {
                // Back substitution, from the last row up, solves Lᵀ Y = L⁻¹, so Li ends as
                // L⁻ᵀL⁻¹; for Σ = [4], L = [2] gives 1/2 and then 1/4.
                double[] lik = Li[k];
                double lkk = LL1[k][k];
                for (int i = 0; i < Li.length; ++i) {
                    for (int l = k + 1, n2 = Li.length; l < n2; ++l)
                        lik[i] -= Li[l][i] * LL1[l][k];

                    lik[i] /= lkk;
                }
            }

            // The identity array is overwritten in place and returned as the inverse.
            return Li;
        }
        finally {
            // The flag and factor are published in finally so the caller's pair is filled even
            // when a step throws.
            cholesky.first = spd;
            cholesky.second = texts;
        }
    }

    /**
     * Returns the jagged lower-triangular Cholesky factor of the symmetric input, reading only its
     * lower triangle.
     */
    static double[][] choleskyDecompose(double[][] L, Box<Boolean> spd) {

        boolean z = spd.value;

        try {
            // Cholesky decomposition

            double[][] Lj;
            {
                int n;
                Lj = new double[n = L.length][];
                for (int i = 0; i < n; ++i)
                    Lj[i] = new double[i + 1];

            }

            z = true;

            for (int j = 0, n = L.length; j < n; ++j) {
                double[] ltj = Lj[j];
                double Σ1k = 0.0;
                double[] Lj2 = L[j];

                for (int k = 0; k < j; ++k) {
                    double[] L_ = Lj[k];
                    double Σxiklk_ = 0.0;

                    for (int l = 0; l < k; ++l)
                        Σxiklk_ += (L_[l] * ltj[l]);

                    double ltjk;
                    // Each entry below the diagonal subtracts the overlap of the earlier parts of
                    // rows j and k and divides by row k's pivot.
                    ltj[k] = ltjk = (Lj2[k] - Σxiklk_) / Lj[k][k];
                    Σ1k += (ltjk * ltjk);
                }

                double diag = L[j][j] - Σ1k;

                // A non-positive pivot sets the flag to false and stores zero, and the
                // decomposition carries on, so logDeterminantFromCholesky returns negative
                // infinity for such input.
                if (diag > 0.0)
                    // L[j,j] = Sqrt(diag)
                    ltj[j] = Math.sqrt(diag);
                else {
                    z = false;
                    ltj[j] = 0.0;
                }

            }

            return Lj;
        }
        finally {
            // The flag starts true once the arrays exist, and finally writes back whatever value
            // was reached.
            spd.value = z;
        }
    }
}
