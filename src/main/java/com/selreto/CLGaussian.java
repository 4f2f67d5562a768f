package com.selreto;

import com.selreto.statistics.InformationMeasures;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A conditional linear Gaussian distribution. Its discrete contexts form a {@link Table}; for each
 * row r of that table the continuous heads h, given the continuous tails t, are Gaussian with mean
 * mean(r, h) + sum over t of weight(r, h, t) * t, and covariance covariance(r, h1, h2). The table
 * value of a row is the row's discrete weight.
 */
public final class CLGaussian extends Distribution {

    private Table table;

    private VariableContextCollection heads;

    private VariableContextCollection tails;

    private VariableContextCollection sortedVariables;

    private double[][] means;

    private double[][][] covariances;

    private double[][][] weights;

    /**
     * Constructs a distribution over the contexts, which it sorts into discrete ones, continuous
     * heads and continuous tails. Every number starts at 0.
     */
    public CLGaussian(List<VariableContext> contexts) {
        this(contexts, null);
    }

    /**
     * Constructs a distribution over the variables of the contexts, each taking the specified role.
     */
    public CLGaussian(List<VariableContext> contexts, HeadTail headTail) {
        List<VariableContext> discrete = new ArrayList<>();
        List<VariableContext> head = new ArrayList<>();
        List<VariableContext> tail = new ArrayList<>();
        for (VariableContext c : contexts) {
            if (headTail != null && c.getHeadTail() != headTail) {
                c = new VariableContext(c.getVariable(), c.getTime(), headTail);
            }
            if (c.getVariable().getValueType() == VariableValueType.DISCRETE) {
                discrete.add(c);
            } else if (c.isHead()) {
                head.add(c);
            } else {
                tail.add(c);
            }
        }
        init(new Table(discrete), sorted(head), sorted(tail));
    }

    /**
     * Constructs a distribution over the variable, as a head.
     */
    public CLGaussian(Variable variable) {
        this(new VariableContext(variable));
    }

    /**
     * Constructs a distribution over the context.
     */
    public CLGaussian(VariableContext context) {
        this(List.of(context));
    }

    private CLGaussian(Table table, VariableContextCollection heads, VariableContextCollection tails) {
        init(table, heads, tails);
    }

    private void init(Table table, VariableContextCollection heads, VariableContextCollection tails) {
        this.table = table;
        this.heads = heads;
        this.tails = tails;
        List<VariableContext> all = new ArrayList<>(table.getSortedVariables());
        all.addAll(heads);
        all.addAll(tails);
        sortedVariables = sorted(all);
        int rows = table.size();
        means = new double[rows][heads.size()];
        covariances = new double[rows][heads.size()][heads.size()];
        weights = new double[rows][heads.size()][tails.size()];
    }

    private static VariableContextCollection sorted(List<VariableContext> contexts) {
        return new VariableContextCollection(contexts.toArray(new VariableContext[0]), true);
    }

    @Override
    public final VariableContextCollection getSortedVariables() {
        return sortedVariables;
    }

    /**
     * Gets the discrete part: one row per combination of the discrete states.
     */
    @Override
    public final Table getTable() {
        return table;
    }

    /**
     * Gets the continuous heads, in canonical order.
     */
    public final VariableContextCollection getSortedContinuousHead() {
        return heads;
    }

    /**
     * Gets the continuous tails, in canonical order.
     */
    public final VariableContextCollection getSortedContinuousTail() {
        return tails;
    }

    @Override
    public final CLGaussian copy() {
        CLGaussian copy = new CLGaussian(table.copy(), heads, tails);
        for (int r = 0; r < means.length; r++) {
            copy.means[r] = means[r].clone();
            for (int h = 0; h < heads.size(); h++) {
                copy.covariances[r][h] = covariances[r][h].clone();
                copy.weights[r][h] = weights[r][h].clone();
            }
        }
        return copy;
    }

    public final double getMean(int row, int head) {
        return means[row][head];
    }

    public final void setMean(int row, int head, double value) {
        means[row][head] = value;
    }

    /**
     * Gets the covariance of two heads in a row.
     */
    public final double getCovariance(int row, int head1, int head2) {
        return covariances[row][head1][head2];
    }

    /**
     * Sets the covariance of two heads in a row; the matrix stays symmetric.
     */
    public final void setCovariance(int row, int head1, int head2, double value) {
        covariances[row][head1][head2] = value;
        covariances[row][head2][head1] = value;
    }

    public final double getVariance(int row, int head) {
        return covariances[row][head][head];
    }

    public final void setVariance(int row, int head, double value) {
        covariances[row][head][head] = value;
    }

    /**
     * Gets the weight of a tail in the mean of a head, in a row.
     */
    public final double getWeight(int row, int head, int tail) {
        return weights[row][head][tail];
    }

    /**
     * Sets the weight of a tail in the mean of a head, in a row.
     */
    public final void setWeight(int row, int head, int tail, double value) {
        weights[row][head][tail] = value;
    }

    /**
     * Sets this distribution, whose contexts are a subset of the source's, to the source
     * marginalized onto them. Dropping continuous heads keeps the sub-blocks of the means,
     * covariances and weights. Dropping discrete variables merges the rows that differ only in
     * them: with SUM into the mixture of the rows, weighted by their table values (equally when
     * these sum to zero), whose mean and covariance it matches, the tail weights being averaged the
     * same way; with MAX into the row of largest table value. The table is marginalized as by
     * {@link Table#marginalize(Table, PropagationMethod)}. A table source is taken as a
     * distribution with no continuous variables.
     *
     * @throws IllegalArgumentException the source's continuous tails are not all tails here: a
     *                                  tail cannot be marginalized out, because the source gives
     *                                  no distribution over it.
     */
    @Override
    public final void marginalize(Distribution source, PropagationMethod method) {
        CLGaussian from = asGaussian(source);
        Table.checkSubset(from.sortedVariables, sortedVariables);
        if (!tails.containsAll(from.tails, true)) {
            throw new IllegalArgumentException("Continuous tails cannot be marginalized out.");
        }
        VariableMap headMap = new VariableMap(from.heads, heads);
        VariableMap tailMap = new VariableMap(from.tails, tails);
        table.marginalize(from.table, method);
        int[] target = rowMaps(from.table, table)[0];
        int rows = table.size();
        int count = heads.size();
        means = new double[rows][count];
        covariances = new double[rows][count][count];
        weights = new double[rows][count][tails.size()];
        double[] share = new double[target.length];
        if (method == PropagationMethod.MAX) {
            int[] best = new int[rows];
            Arrays.fill(best, -1);
            for (int r = 0; r < target.length; r++) {
                int b = best[target[r]];
                if (b < 0 || from.table.get(r) > from.table.get(b)) {
                    best[target[r]] = r;
                }
            }
            for (int b : best) {
                if (b >= 0) {
                    share[b] = 1;
                }
            }
        } else {
            double[] totals = new double[rows];
            int[] counts = new int[rows];
            for (int r = 0; r < target.length; r++) {
                totals[target[r]] += from.table.get(r);
                counts[target[r]]++;
            }
            for (int r = 0; r < target.length; r++) {
                double total = totals[target[r]];
                share[r] = total == 0 ? 1.0 / counts[target[r]] : from.table.get(r) / total;
            }
        }
        for (int r = 0; r < target.length; r++) {
            int row = target[r];
            for (int h = 0; h < count; h++) {
                means[row][h] += share[r] * from.means[r][headMap.get(h)];
                for (int t = 0; t < tails.size(); t++) {
                    weights[row][h][t] += share[r] * from.weights[r][headMap.get(h)][tailMap.get(t)];
                }
            }
        }
        for (int r = 0; r < target.length; r++) {
            int row = target[r];
            for (int h = 0; h < count; h++) {
                double d = from.means[r][headMap.get(h)] - means[row][h];
                for (int k = 0; k < count; k++) {
                    double e = from.means[r][headMap.get(k)] - means[row][k];
                    covariances[row][h][k] += share[r] * (from.covariances[r][headMap.get(h)][headMap.get(k)] + d * e);
                }
            }
        }
    }

    /**
     * Returns the product of this distribution and another, over the union of their contexts. A
     * table multiplies the discrete weights. Of two Gaussians, the continuous tails of one (the
     * child) may be heads of the other (the parent), as in P(X) * P(Y|X) = P(X,Y); the product's
     * heads are both sets of heads, its tails the remaining tails. Each may also be conditioned on
     * heads of the other, as in f(B, D | C) * f(C | B), when the weights on heads form no cycle
     * (see {@link #setJointly(CLGaussian[], int[][])}).
     *
     * @throws UnsupportedOperationException the two share a continuous head, or the weights of
     *                                       each on the other's heads form a cycle.
     */
    @Override
    public final CLGaussian multiply(Distribution other) {
        CLGaussian parent = this;
        CLGaussian child = asGaussian(other);
        if (shares(tails, child.heads)) {
            parent = child;
            child = this;
        }
        if (shares(parent.heads, child.heads)) {
            throw new UnsupportedOperationException("Only Gaussians with distinct heads can be multiplied.");
        }
        List<VariableContext> headList = new ArrayList<>(parent.heads);
        headList.addAll(child.heads);
        VariableContextCollection productHeads = sorted(headList);
        List<VariableContext> tailList = new ArrayList<>();
        for (VariableContext c : parent.tails) {
            if (!productHeads.contains(c.getVariable(), c.getTime())) {
                tailList.add(c);
            }
        }
        for (VariableContext c : child.tails) {
            if (!productHeads.contains(c.getVariable(), c.getTime()) && !parent.tails.contains(c.getVariable(), c.getTime())) {
                tailList.add(c);
            }
        }
        CLGaussian result = new CLGaussian((Table) parent.table.multiply(child.table), productHeads, sorted(tailList));
        int[][] maps = rowMaps(result.table, parent.table, child.table);
        if (shares(child.heads, parent.tails)) {
            result.setJointly(new CLGaussian[] {parent, child}, maps);
            return result;
        }
        VariableContextCollection productTails = result.tails;
        int[] x = positions(productHeads, parent.heads);
        int[] y = positions(productHeads, child.heads);
        int[] parentTails = positions(productTails, parent.tails);
        // a child tail is either a parent head or a tail of the product
        int[] onParent = positions(parent.heads, child.tails);
        int[] childTails = positions(productTails, child.tails);
        for (int row = 0; row < result.table.size(); row++) {
            int p = maps[0][row];
            int c = maps[1][row];
            double[] m = result.means[row];
            double[][] s = result.covariances[row];
            double[][] w = result.weights[row];
            for (int i = 0; i < x.length; i++) {
                m[x[i]] = parent.means[p][i];
                for (int k = 0; k < x.length; k++) {
                    s[x[i]][x[k]] = parent.covariances[p][i][k];
                }
                for (int t = 0; t < parentTails.length; t++) {
                    w[x[i]][parentTails[t]] = parent.weights[p][i][t];
                }
            }
            // d[j][i]: the weight of parent head i in the mean of child head j
            double[][] d = new double[y.length][x.length];
            for (int j = 0; j < y.length; j++) {
                m[y[j]] = child.means[c][j];
                for (int t = 0; t < onParent.length; t++) {
                    if (onParent[t] >= 0) {
                        d[j][onParent[t]] = child.weights[c][j][t];
                    } else {
                        w[y[j]][childTails[t]] += child.weights[c][j][t];
                    }
                }
                for (int i = 0; i < x.length; i++) {
                    m[y[j]] += d[j][i] * parent.means[p][i];
                    for (int t = 0; t < parentTails.length; t++) {
                        w[y[j]][parentTails[t]] += d[j][i] * parent.weights[p][i][t];
                    }
                }
            }
            // cov(Y, X) = D S and cov(Y, Y) = T + D S D^T
            for (int j = 0; j < y.length; j++) {
                for (int k = 0; k < x.length; k++) {
                    double sum = 0;
                    for (int i = 0; i < x.length; i++) {
                        sum += d[j][i] * parent.covariances[p][i][k];
                    }
                    s[y[j]][x[k]] = sum;
                    s[x[k]][y[j]] = sum;
                }
            }
            for (int j = 0; j < y.length; j++) {
                for (int l = 0; l < y.length; l++) {
                    double sum = child.covariances[c][j][l];
                    for (int k = 0; k < x.length; k++) {
                        sum += s[y[j]][x[k]] * d[l][k];
                    }
                    s[y[j]][y[l]] = sum;
                }
            }
        }
        return result;
    }

    /**
     * Sets each row, whose heads are those of the factors, to the product of the factors in their
     * rows given by maps, the factors having distinct heads that may be tails of one another. In a
     * row the heads x solve x = m + B x + C t + e, with m the factors' means, B and C their weights
     * on the heads and on the tails t, and e centred with their covariances S as blocks. Unless B
     * forms a cycle, B^n = 0 for n heads and (I - B)^-1 = A = I + B + ... + B^(n-1): the means are
     * A m, the weights A C and the covariance A S A^T.
     *
     * @throws UnsupportedOperationException B forms a cycle: the product is then no Gaussian of the
     *                                       heads given the tails.
     */
    private void setJointly(CLGaussian[] factors, int[][] maps) {
        int n = heads.size();
        for (int row = 0; row < table.size(); row++) {
            // z = [m C], so that A z = [means weights]
            double[][] z = new double[n][1 + tails.size()];
            double[][] b = new double[n][n];
            double[][] s = new double[n][n];
            for (int f = 0; f < factors.length; f++) {
                CLGaussian g = factors[f];
                int r = maps[f][row];
                int[] x = positions(heads, g.heads);
                int[] onHeads = positions(heads, g.tails);
                int[] onTails = positions(tails, g.tails);
                for (int i = 0; i < x.length; i++) {
                    z[x[i]][0] = g.means[r][i];
                    for (int k = 0; k < x.length; k++) {
                        s[x[i]][x[k]] = g.covariances[r][i][k];
                    }
                    for (int t = 0; t < onHeads.length; t++) {
                        if (onHeads[t] >= 0) {
                            b[x[i]][onHeads[t]] = g.weights[r][i][t];
                        } else {
                            z[x[i]][1 + onTails[t]] = g.weights[r][i][t];
                        }
                    }
                }
            }
            double[][] a = new double[n][n];
            double[][] power = new double[n][n];
            for (int i = 0; i < n; i++) {
                power[i][i] = 1;
            }
            for (int k = 0; k < n; k++) {
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        a[i][j] += power[i][j];
                    }
                }
                power = InformationMeasures.multiply(power, b);
            }
            for (double[] line : power) {
                for (double value : line) {
                    if (value != 0) {
                        throw new UnsupportedOperationException("The weights of the Gaussians on one another's heads form a cycle.");
                    }
                }
            }
            double[][] az = InformationMeasures.multiply(a, z);
            for (int h = 0; h < n; h++) {
                means[row][h] = az[h][0];
                weights[row][h] = Arrays.copyOfRange(az[h], 1, az[h].length);
            }
            covariances[row] = InformationMeasures.multiply(InformationMeasures.multiply(a, s), InformationMeasures.transpose(a));
        }
    }

    /**
     * Returns this distribution divided by another over a subset of its contexts, normally its
     * marginal: the divisor's heads become tails, so a joint divided by a marginal gives the
     * conditional. The table is divided as by {@link Table#divideInPlace(Table)}. In each row the
     * remaining heads are conditioned on the divisor's continuous heads, using this distribution's
     * own moments: the divisor gives only the contexts and the table.
     *
     * @throws IllegalArgumentException the divisor's contexts are not a subset of these, or its
     *                                  continuous heads are not heads here.
     * @throws NotSpdException the covariance of the divisor's continuous heads in a row is not
     *                         positive definite.
     */
    @Override
    public final CLGaussian divide(Distribution other) {
        CLGaussian divisor = asGaussian(other);
        Table.checkSubset(sortedVariables, divisor.sortedVariables);
        if (!heads.containsAll(divisor.heads, true)) {
            throw new IllegalArgumentException("The divisor's continuous heads must be heads of the distribution.");
        }
        int[] given = positions(heads, divisor.heads);
        List<VariableContext> rest = new ArrayList<>();
        for (VariableContext c : heads) {
            if (!divisor.heads.contains(c.getVariable(), c.getTime())) {
                rest.add(c);
            }
        }
        List<VariableContext> tailList = new ArrayList<>(tails);
        for (VariableContext c : divisor.heads) {
            tailList.add(new VariableContext(c.getVariable(), c.getTime(), HeadTail.TAIL));
        }
        Table quotient = table.copy();
        quotient.divideInPlace(divisor.table);
        CLGaussian result = new CLGaussian(quotient, sorted(rest), sorted(tailList));
        int[] child = positions(heads, result.heads);
        int[] oldTails = positions(result.tails, tails);
        int[] newTails = positions(result.tails, divisor.heads);
        for (int r = 0; r < table.size(); r++) {
            double[][] covariance = block(covariances[r], given, given);
            GaussianConditioner conditioner = new GaussianConditioner(covariance);
            if (!conditioner.isPositiveDefinite()) {
                throw new NotSpdException(String.format("The covariance of the divisor's heads in row [%d] is not positive definite.", r));
            }
            // with data 0 the conditional mean is the intercept
            conditioner.conditionalize(this, r, given, new double[given.length], child, result);
            double[][] inverse = NetworkHelper.decompose(covariance, new DistributionPair<>(true, null));
            for (int i = 0; i < child.length; i++) {
                // regression of the head on the divisor's heads: cov(head, given) * inverse
                double[] k = new double[given.length];
                for (int q = 0; q < given.length; q++) {
                    for (int p = 0; p < given.length; p++) {
                        k[q] += covariances[r][child[i]][given[p]] * inverse[p][q];
                    }
                    result.weights[r][i][newTails[q]] = k[q];
                }
                for (int t = 0; t < tails.size(); t++) {
                    double weight = weights[r][child[i]][t];
                    for (int q = 0; q < given.length; q++) {
                        weight -= k[q] * weights[r][given[q]][t];
                    }
                    result.weights[r][i][oldTails[t]] = weight;
                }
            }
        }
        return result;
    }

    /**
     * Returns the distribution with evidence set. values holds one value per sorted context: a
     * state index for a discrete variable, a value for a continuous one, or null to keep it. The
     * discrete evidence is set first, then the tails, then the heads, as by
     * {@link #instantiateDiscrete(Integer[])}, {@link #instantiateTails(Double[])} and
     * {@link #instantiateHeads(Double[], double[])}.
     *
     * @return a table when heads are set and none remains, otherwise a Gaussian.
     */
    @Override
    public final Distribution instantiate(Double[] values) {
        VariableContextCollection discrete = table.getSortedVariables();
        Integer[] states = new Integer[discrete.size()];
        Double[] tailValues = new Double[tails.size()];
        Double[] headValues = new Double[heads.size()];
        boolean anyTail = false;
        boolean anyHead = false;
        for (int n = 0; n < values.length; n++) {
            VariableContext c = sortedVariables.get(n);
            if (values[n] == null) {
                continue;
            }
            if (c.getVariable().getValueType() == VariableValueType.DISCRETE) {
                states[discrete.indexOf(c.getVariable(), c.getTime())] = values[n].intValue();
            } else if (c.isHead()) {
                headValues[heads.indexOf(c.getVariable(), c.getTime())] = values[n];
                anyHead = true;
            } else {
                tailValues[tails.indexOf(c.getVariable(), c.getTime())] = values[n];
                anyTail = true;
            }
        }
        CLGaussian result = instantiateDiscrete(states);
        if (anyTail) {
            result = result.instantiateTails(tailValues);
        }
        return anyHead ? result.instantiateHeads(headValues, new double[result.table.size()]) : result;
    }

    /**
     * Returns the distribution with a continuous tail set to the value.
     *
     * @param time the tail's time in this distribution, or null.
     */
    public final CLGaussian instantiate(Variable variable, double value, Integer time) {
        int t = tails.indexOf(variable, time);
        if (t < 0) {
            throw new IllegalArgumentException(String.format("Variable [%s] is not a continuous tail.", variable.getName()));
        }
        Double[] values = new Double[tails.size()];
        values[t] = value;
        return instantiateTails(values);
    }

    /**
     * Returns the distribution without the continuous tails set: values holds one value per
     * continuous tail, or null to keep it. Each set tail's weighted value moves into the means.
     */
    public final CLGaussian instantiateTails(Double[] values) {
        List<VariableContext> kept = new ArrayList<>();
        for (int t = 0; t < values.length; t++) {
            if (values[t] == null) {
                kept.add(tails.get(t));
            }
        }
        CLGaussian result = new CLGaussian(table.copy(), heads, sorted(kept));
        int[] keptTails = positions(result.tails, tails);
        for (int r = 0; r < table.size(); r++) {
            for (int h = 0; h < heads.size(); h++) {
                result.means[r][h] = means[r][h];
                result.covariances[r][h] = covariances[r][h].clone();
                for (int t = 0; t < values.length; t++) {
                    if (values[t] == null) {
                        result.weights[r][h][keptTails[t]] = weights[r][h][t];
                    } else {
                        result.means[r][h] += weights[r][h][t] * values[t];
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the distribution with discrete contexts fixed at the given states, one entry per
     * context of the table, or null to keep the context. The table is instantiated as by
     * {@link Table#instantiate(Integer[])}, and each remaining row keeps its moments.
     */
    public final CLGaussian instantiateDiscrete(Integer[] states) {
        Table source = new Table(table);
        for (int r = 0; r < source.size(); r++) {
            source.set(r, r);
        }
        source = source.instantiate(states);
        CLGaussian result = new CLGaussian(table.instantiate(states), heads, tails);
        for (int row = 0; row < source.size(); row++) {
            int r = (int) source.get(row);
            result.means[row] = means[r].clone();
            for (int h = 0; h < heads.size(); h++) {
                result.covariances[row][h] = covariances[r][h].clone();
                result.weights[row][h] = weights[r][h].clone();
            }
        }
        return result;
    }

    /**
     * Returns the distribution with a continuous head set to the value: the other heads are
     * conditioned on it, as by {@link #instantiateHeads(Double[], double[])}.
     *
     * @param time the head's time in this distribution, or null.
     * @param logTable receives, for each row, the log density of the value.
     */
    public final CLGaussian instantiateHead(Variable variable, Double value, Integer time, double[] logTable) {
        int h = heads.indexOf(variable, time);
        if (h < 0) {
            throw new IllegalArgumentException(String.format("Variable [%s] is not a continuous head.", variable.getName()));
        }
        Double[] values = new Double[heads.size()];
        values[h] = value;
        return conditionHeads(values, logTable);
    }

    /**
     * Returns the table of the distribution with every continuous head set, as by
     * {@link #instantiateHeads(Double[], double[])}.
     *
     * @param values one value per continuous head.
     * @param logDensityPerRow receives, for each row, the log density of the values.
     */
    public final Table instantiateHead(double[] values, double[] logDensityPerRow) {
        Double[] boxed = new Double[heads.size()];
        for (int h = 0; h < boxed.length; h++) {
            boxed[h] = values[h];
        }
        return conditionHeads(boxed, logDensityPerRow).table;
    }

    /**
     * Returns the distribution with continuous heads set: in each row the other heads are
     * conditioned on them, and the row's table value is multiplied by their density. When every
     * set head has zero variance in a row, they are a point mass: their log density is infinite at
     * their means and minus infinity elsewhere, and the other heads keep their moments.
     *
     * @param values one value per continuous head, or null to keep it.
     * @param logDensityPerRow receives, for each row, the log density of the values, without the
     *                         table value.
     * @return a table when no continuous head remains, otherwise a Gaussian.
     * @throws IllegalStateException continuous tails remain.
     * @throws NotSpdException the covariance of the set heads in a row is not positive definite.
     */
    public final Distribution instantiateHeads(Double[] values, double[] logDensityPerRow) {
        CLGaussian result = conditionHeads(values, logDensityPerRow);
        return result.heads.size() == 0 ? result.table : result;
    }

    private CLGaussian conditionHeads(Double[] values, double[] logDensityPerRow) {
        if (tails.size() != 0) {
            throw new IllegalStateException("Heads can only be instantiated once no continuous tail remains.");
        }
        List<VariableContext> rest = new ArrayList<>();
        List<Integer> set = new ArrayList<>();
        for (int h = 0; h < values.length; h++) {
            if (values[h] == null) {
                rest.add(heads.get(h));
            } else {
                set.add(h);
            }
        }
        int[] given = set.stream().mapToInt(Integer::intValue).toArray();
        double[] data = new double[given.length];
        for (int p = 0; p < given.length; p++) {
            data[p] = values[given[p]];
        }
        CLGaussian result = new CLGaussian(table.copy(), sorted(rest), tails);
        int[] child = positions(heads, result.heads);
        for (int r = 0; r < table.size(); r++) {
            GaussianConditioner conditioner = new GaussianConditioner(block(covariances[r], given, given));
            double log;
            if (conditioner.isPositiveDefinite()) {
                log = conditioner.logDensity(data, part(means[r], given), new double[given.length]);
                conditioner.conditionalize(this, r, given, data, child, result);
            } else if (isPointMass(r, given)) {
                log = Arrays.equals(data, part(means[r], given)) ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
                result.means[r] = part(means[r], child);
                result.covariances[r] = block(covariances[r], child, child);
            } else {
                throw new NotSpdException(String.format("The covariance of the instantiated heads in row [%d] is not positive definite.", r));
            }
            logDensityPerRow[r] = log;
            result.table.set(r, table.get(r) * Math.exp(log));
        }
        return result;
    }

    private boolean isPointMass(int row, int[] given) {
        for (int p : given) {
            if (covariances[row][p][p] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the mean of a continuous head with no time: the mean of the mixture of the rows,
     * weighted by their table values.
     *
     * @throws IllegalStateException continuous tails remain, so the mean depends on them.
     */
    public final double getMean(Variable variable) {
        return moments(variable, null)[0];
    }

    /**
     * Gets the mean of a continuous head at the time, as by {@link #getMean(Variable)}.
     */
    public final double getMean(Variable variable, int time) {
        return moments(variable, time)[0];
    }

    /**
     * Gets the variance of a continuous head with no time: the variance of the mixture of the
     * rows, weighted by their table values.
     *
     * @throws IllegalStateException continuous tails remain, so the variance depends on them.
     */
    public final double getVariance(Variable variable) {
        return moments(variable, null)[1];
    }

    /**
     * Gets the variance of a continuous head at the time, as by {@link #getVariance(Variable)}.
     */
    public final double getVariance(Variable variable, int time) {
        return moments(variable, time)[1];
    }

    /**
     * Returns the mixture mean and variance of the head.
     */
    private double[] moments(Variable variable, Integer time) {
        int h = heads.indexOf(variable, time);
        if (h < 0) {
            throw new IllegalArgumentException(String.format("Variable [%s] is not a continuous head.", variable.getName()));
        }
        if (tails.size() != 0) {
            throw new IllegalStateException("The moments depend on the continuous tails.");
        }
        double total = table.sum();
        double mean = 0;
        for (int r = 0; r < table.size(); r++) {
            mean += table.get(r) / total * means[r][h];
        }
        double variance = 0;
        for (int r = 0; r < table.size(); r++) {
            double d = means[r][h] - mean;
            variance += table.get(r) / total * (covariances[r][h][h] + d * d);
        }
        return new double[] {mean, variance};
    }

    /**
     * Returns the distribution as a Gaussian: itself, or a table as one with no continuous
     * variables.
     */
    private static CLGaussian asGaussian(Distribution distribution) {
        if (distribution instanceof CLGaussian) {
            return (CLGaussian) distribution;
        }
        VariableContextCollection none = sorted(List.of());
        return new CLGaussian(distribution.getTable(), none, none);
    }

    /**
     * For each row of a table over the superset, the row of each subset's table.
     */
    private static int[][] rowMaps(Table superset, Table... subsets) {
        int[][] maps = new int[subsets.length][superset.size()];
        if (superset.size() == 0) {
            return maps;
        }
        VariableContextCollection[] contexts = new VariableContextCollection[subsets.length];
        for (int n = 0; n < subsets.length; n++) {
            contexts[n] = subsets[n].getSortedVariables();
        }
        int[] rows = new int[subsets.length];
        int[] step = new int[1];
        MultipleIterator.iterate(superset.getSortedVariables(), contexts, rows, () -> {
            for (int n = 0; n < rows.length; n++) {
                maps[n][step[0]] = rows[n];
            }
            step[0]++;
        });
        return maps;
    }

    /**
     * Returns the position in the target of each context, or -1.
     */
    private static int[] positions(VariableContextCollection target, List<VariableContext> contexts) {
        int[] result = new int[contexts.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = target.indexOf(contexts.get(n).getVariable(), contexts.get(n).getTime());
        }
        return result;
    }

    /**
     * Returns whether a context of the second collection is in the first, by variable and time.
     */
    private static boolean shares(VariableContextCollection first, VariableContextCollection second) {
        for (VariableContext c : second) {
            if (first.contains(c.getVariable(), c.getTime())) {
                return true;
            }
        }
        return false;
    }

    private static double[][] block(double[][] matrix, int[] rows, int[] columns) {
        double[][] result = new double[rows.length][columns.length];
        for (int i = 0; i < rows.length; i++) {
            result[i] = part(matrix[rows[i]], columns);
        }
        return result;
    }

    private static double[] part(double[] vector, int[] positions) {
        double[] result = new double[positions.length];
        for (int i = 0; i < positions.length; i++) {
            result[i] = vector[positions[i]];
        }
        return result;
    }

    @Override
    public final void timeShift(int offset) {
        table.timeShift(offset);
        heads = shift(heads, offset);
        tails = shift(tails, offset);
        sortedVariables = shift(sortedVariables, offset);
    }
}
