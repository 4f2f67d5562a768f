package com.selreto;

import java.util.ArrayList;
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

    @Override
    public final void marginalize(Distribution source, PropagationMethod method) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final CLGaussian multiply(Distribution other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final CLGaussian divide(Distribution other) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Distribution instantiate(Double[] values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void timeShift(int offset) {
        table.timeShift(offset);
        heads = shift(heads, offset);
        tails = shift(tails, offset);
        sortedVariables = shift(sortedVariables, offset);
    }
}
