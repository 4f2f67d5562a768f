/*
 * Accumulates weighted statistics from evidence for learning the parameters of one distribution.
 * The constructor sizes its arrays from the distribution's sorted discrete variables and, for a
 * CLGaussian, from its continuous head variables. addEvidence walks each time slice and records
 * hard, soft or missing evidence in per-slice scratch arrays. It hands each complete slice to
 * addToCounts, which spreads the evidence weight over cells of the count table, and then calls
 * addContinuousEvidence to update head means and pairwise moments. merge adds one accumulator's
 * totals into another built for the same distribution.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.Arrays;
import java.util.List;

final class ParameterAccumulator {
    
    /**
     * Folds another accumulator's totals into this one: moments merge, counts and weight add, and
     * each observation flag becomes true if it is true in either. The loops run over this
     * instance's array lengths and index the other's arrays the same way, so both must be built
     * from the same distribution. The per-slice scratch arrays and head contexts are not combined.
     */
    public final void merge(ParameterAccumulator accumulator) {

        // A null argument is rejected before any state changes.
        if (accumulator == null) {
            throw new NullPointerException();
        }

        // headStats and pairStats are null for distributions that are not CLGaussian, so the
        // continuous part is skipped for them.
        if (this.headStats != null) {
            for (int i = 0; i < this.headStats.length; i++) {
                this.headStats[i].merge(accumulator.headStats[i]);
            }
        }

        if (this.pairStats != null) {
            for (int col = 0; col < this.pairStats.length; col++) {
                WeightedMoments[] list = this.pairStats[col];
                for (int row = 0; row < list.length; row++) {
                    list[row].merge(accumulator.pairStats[col][row]);
                }
            }
        }

        for (int i = 0; i < this.counts.size(); i++) {
            this.counts.set(i, this.counts.get(i) + accumulator.counts.get(i));
        }
        // weight is the summed evidence weight of the slices each accumulator counted.
        this.weight += accumulator.weight;

        if (this.headMissing != null) {
            for (int i = 0; i < this.headMissing.length; i++) {
                this.headMissing[i] = this.headMissing[i] || accumulator.headMissing[i];
            }
        }
        if (this.unobserved != null) {
            for (int i = 0; i < this.unobserved.length; i++) {
                this.unobserved[i] = this.unobserved[i] || accumulator.unobserved[i];
            }
        }
        if (this.softObserved != null) {
            for (int i = 0; i < this.softObserved.length; i++) {
                this.softObserved[i] = this.softObserved[i] || accumulator.softObserved[i];
            }
        }
        if (this.headObserved != null) {
            for (int i = 0; i < this.headObserved.length; i++) {
                this.headObserved[i] = this.headObserved[i] || accumulator.headObserved[i];
            }
        }
        if (this.hardObserved != null) {
            for (int i = 0; i < this.hardObserved.length; i++) {
                this.hardObserved[i] = this.hardObserved[i] || accumulator.hardObserved[i];
            }
        }
    }

    /* State */

    private Distribution distribution;
    private TableAccessor tableAccessor;
    /**
     * Scratch for the current slice: the hard-observed state of each sorted variable, or -1 when
     * that variable has no hard evidence.
     */
    private int[] evidenceStates;
    /**
     * Scratch for the current slice: the soft evidence vector of each sorted variable, or null
     * when it has none.
     */
    private double[][] softEvidence;

    /**
     * Weighted counts with one cell per joint state of the sorted variables; rows are located
     * through tableAccessor.
     */
    private Table counts;
    /**
     * Flags per sorted variable; addEvidence only ever sets them to true, so once raised they stay
     * raised unless a setter clears them.
     */
    private boolean[] unobserved;
    private boolean[] softObserved;
    private boolean[] hardObserved;
    private double weight;

    /**
     * Continuous head variables of a CLGaussian. For other distributions this stays null, and so
     * do pairStats, headStats, headMissing and headObserved.
     */
    private VariableContext[] headContexts;

    /**
     * Lower-triangular moments: pairStats[col][row] has row <= col, so the diagonal holds each
     * head's variance.
     */
    private WeightedMoments[][] pairStats;
    private WeightedMean[] headStats;
    private boolean[] headMissing;
    private boolean[] headObserved;

    public ParameterAccumulator(final Distribution distribution) {
        this.distribution = distribution;

        this.unobserved = new boolean[distribution.getTable().getSortedVariables().size()];
        this.hardObserved = new boolean[distribution.getTable().getSortedVariables().size()];
        this.softObserved = new boolean[distribution.getTable().getSortedVariables().size()];

        counts = new Table(distribution.getTable().getSortedVariables());
        tableAccessor = new TableAccessor(this.distribution.getTable(), distribution.getTable().getSortedVariables());

        this.evidenceStates = new int[distribution.getTable().getSortedVariables().size()];
        this.softEvidence = new double[distribution.getTable().getSortedVariables().size()][];

        // Only a CLGaussian gets continuous statistics, and one with continuous tail variables is
        // rejected before any head arrays are built.
        final CLGaussian cl = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
        if (cl != null) {

            if (cl.getSortedContinuousTail().size() > 0) {
                throw new IllegalArgumentException("distribution cannot contain continuous tail variables");
            }

            this.headContexts = new VariableContext[cl.getSortedContinuousHead().size()];
            this.headMissing = new boolean[cl.getSortedContinuousHead().size()];
            this.headObserved = new boolean[cl.getSortedContinuousHead().size()];
            cl.getSortedContinuousHead().toArray(this.headContexts);

            this.pairStats = new WeightedMoments[this.headContexts.length][];
            this.headStats = new WeightedMean[this.headContexts.length];

            for (int col = 0; col < this.headContexts.length; col++) {
                // Row col has col+1 entries. With 3 heads the rows hold 1, 2 and 3 moments,
                // covering each unordered pair once, including each head paired with itself.
                this.pairStats[col] = new WeightedMoments[col+1];
                this.headStats[col] = new WeightedMean();
                for (int row = 0; row < this.pairStats[col].length; row++) {
                    this.pairStats[col][row] = new WeightedMoments();
                }
            }
        }
    }

    public final double getCount(final int index) {
        return this.counts.get(index);
    }

    public final double getWeight() {
        return this.weight;
    }

    public final void setCount(final int index, final double count) {
        this.counts.set(index, count);
    }

    public final void setWeight(final double weight) {
        this.weight = weight;
    }

    public final boolean isHeadMissing(final int index) {
        return this.headMissing[index];
    }

    public final void setHeadMissing(final int index, final boolean missing) {
        this.headMissing[index] = missing;
    }

    public final boolean isSoftObserved(final int index) {
        return this.softObserved[index];
    }

    public final void setSoftObserved(final int index, final boolean softObserved) {
        this.softObserved[index] = softObserved;
    }

    public final boolean isUnobserved(final int index) {
        return this.unobserved[index];
    }

    public final void setUnobserved(final int index, final boolean unobserved) {
        this.unobserved[index] = unobserved;
    }

    public final boolean isHeadObserved(final int index) {
        return this.headObserved[index];
    }

    public final void setHeadObserved(final int index, final boolean headObserved) {
        this.headObserved[index] = headObserved;
    }

    public final boolean isHardObserved(final int index) {
        return this.hardObserved[index];
    }

    public final void setHardObserved(final int index, final boolean hardObserved) {
        this.hardObserved[index] = hardObserved;
    }

    public final Distribution getDistribution() {
        return this.distribution;
    }

    public final Double getHeadMean(final int index) {
        return this.headStats[index].getMeanIfWeighted();
    }

    public final WeightedMean getHeadStats(final int index) {
        return this.headStats[index];
    }

    /**
     * Reads the diagonal entry of the lower triangle.
     */
    public final Double getVariance(final int index) {
        return this.pairStats[index][index].getCovariance();
    }

    /**
     * The indices are swapped so the larger comes first, matching the triangular layout;
     * getCovariance(0, 2) and getCovariance(2, 0) both read pairStats[2][0].
     */
    public final Double getCovariance(int index1, int index2) {

        if (index2 > index1) {
            int temp = index2; index2 = index1; index1 = temp;
        }

        return this.pairStats[index1][index2].getCovariance();
    }

    /**
     * Uses the same swap as getCovariance, so either argument order returns the same object.
     */
    public final WeightedMoments getPairStats(int index1, int index2) {

        if (index2 > index1) {
            int temp = index2; index2 = index1; index1 = temp;
        }

        return this.pairStats[index1][index2];
    }


    /**
     * Records one evidence item. Discrete statistics are gathered only when the distribution has
     * sorted variables, while continuous statistics are gathered afterwards in either case. A null
     * or zero horizon reads slice 0 only.
     */
    public final void addEvidence(Evidence evidence, Integer horizon) {

        if (distribution.getTable().getSortedVariables().size() != 0) {

            // For each slice of this evidence...
            int maxSlice = maxEvidenceTime(evidence, this.distribution.getTable().getSortedVariables(), horizon);

            // Handle horizon.
            if (horizon != null && horizon > maxSlice) {
                // Default to unobserved
                for (int i = 0; i < unobserved.length; i++) {
                    // When the horizon extends past the last slice with evidence, every variable
                    // is marked unobserved. For example, horizon 5 with evidence up to time 3 sets
                    // all the flags.
                    unobserved[i] = true;
                }
            }

            // Slices 0 to maxSlice inclusive are each handled separately, and each complete slice
            // is counted as its own weighted sample.
            for (int slice = 0; slice <= maxSlice; slice++) {

                // Check we have a complete/stationary set of evidence. If we
                // don't, skip this slice.
                VariableContextCollection vcc = distribution.getTable().getSortedVariables();
                // These counters decide below whether the slice is counted and which path
                // addToCounts takes.
                int excluded = 0;
                int softObservedCount = 0;
                int hardObservedCount = 0;

                // Reset the evidence states for this slice.
                for (int varID = 0; varID < this.evidenceStates.length; varID++) {
                    // Resetting first stops states from an earlier slice from carrying into this
                    // one.
                    this.evidenceStates[varID] = -1;
                    this.softEvidence[varID] = null;
                }

                // Go through variables in this node/parent set.
                for (int varID = 0; varID < vcc.size(); varID++) {

                    Variable variable = vcc.get(varID).getVariable();

                    // Initial variables take part only at slice 0 and terminal variables only at
                    // the last slice. Any such skip marks the slice incomplete.
                    if (isExcluded(variable, slice, maxSlice)) {
                        excluded++;
                        continue;
                    }

                    boolean beforeHorizon = false;
                    ValueHolder<Integer> inOutSliceHolder = new ValueHolder<Integer>(null);
                    // Through the holder, this also yields the absolute slice the variable is read
                    // at: its context time plus slice, or null when the context has no time.
                    beforeHorizon = isBeforeHorizon(vcc.get(varID), slice, inOutSliceHolder);
                    Integer inSlice = inOutSliceHolder.value;

                    // A lagged variable whose slice would fall below zero has no data there, so
                    // the slice is also incomplete.
                    if (beforeHorizon) {
                        excluded++;
                        continue;
                    }

                    // Handle hard and soft evidence.
                    EvidenceTypes types = evidence.getEvidenceTypes(variable, inSlice);

                    // DO interventions and TEMPORAL evidence throw; NONE, HARD and SOFT fill the
                    // flags and the scratch arrays.
                    if (types.getInterventionType() == InterventionType.DO) {
                        throw new UnsupportedOperationException("This algorithm does not currently support interventions.");
                    } else if (types.getEvidenceType() == EvidenceType.NONE) {
                        unobserved[varID] = true;
                    } else if (types.getEvidenceType() == EvidenceType.HARD) {

                        int observedState = evidence.getState(variable, inSlice);
                        hardObservedCount++;
                        evidenceStates[varID] = observedState;
                        hardObserved[varID] = true;

                    } else if (types.getEvidenceType() == EvidenceType.SOFT) {

                        // The soft vector has one entry per state of the variable and is indexed
                        // by state in addToCounts.
                        double[] softValues = new double[variable.getStates().size()];
                        evidence.getStates(variable, softValues, inSlice);
                        softEvidence[varID] = softValues;
                        softObserved[varID] = true;
                        softObservedCount++;
                    } else if (types.getEvidenceType() == EvidenceType.TEMPORAL) {

                        throw new IllegalStateException();
                    }

                }

                // Flags set above remain even when the slice is skipped; only counts and weight
                // are left untouched.
                if (excluded != 0) {
                    // We have a missing or truncated slice.
                    // Skip counting it.
                } else {
                    addToCounts(vcc, hardObservedCount, softObservedCount, evidence.getWeight());
                }
            }
        }
        // Continuous heads are read over their own slice range.
        addContinuousEvidence(evidence, horizon);
    }

    /**
     * Updates the head means and pairwise moments of a CLGaussian from numeric evidence, slice by
     * slice, and marks heads as missing or observed. It returns at once for other distributions.
     */
    private void addContinuousEvidence(Evidence evidence, Integer horizon) {

        if (this.headContexts == null) {
            // Nothing to do.
            return;
        }

        // maxSlice is recomputed from the head variables alone, so it can differ from the one used
        // in the discrete pass.
        int maxSlice = maxEvidenceTime(evidence, Arrays.asList(headContexts), horizon);

        // Handle horizon.
        if (horizon != null && horizon > maxSlice) {
            // Default to unobserved
            for (int i = 0; i < headMissing.length; i++) {
                headMissing[i] = true;
            }
        }

        
        for (int slice = 0; slice <= maxSlice; slice++) {

            // Loop over all values to find missingness
            for (int i = 0; i < this.headContexts.length; i++) {

                VariableContext vc = this.headContexts[i];
                Variable v = vc.getVariable();

                // Exclude variables in a different slice.
                if (isExcluded(v, slice, maxSlice)) {
                    continue;
                }

                ValueHolder<Integer> inOutSliceHolder = new ValueHolder<Integer>(null);
                boolean beforeHorizon = isBeforeHorizon(vc, slice, inOutSliceHolder);
                Integer inTimeSlice = inOutSliceHolder.value;

                if (beforeHorizon) {
                    continue;
                }
                // The value is read at the variable's absolute slice. A null value marks the head
                // missing and adds nothing to its mean or moments.
                Double value = evidence.get(v, inTimeSlice);

                if (value == null) {
                    this.headMissing[i] = true;
                    continue;
                }

                this.headObserved[i] = true;

                // Calculate head stats for this variable.
                boolean oneDimensional = false;

                // Decides whether the mean is updated in this slice: contemporal and initial heads
                // only at slice 0, terminal heads only at the last slice, and temporal heads at
                // every slice. With maxSlice 3, a temporal head adds four values and a contemporal
                // head adds one.
                TemporalType temporalType = v.getNode().getTemporalType();
                if (temporalType == TemporalType.CONTEMPORAL || temporalType == TemporalType.INITIAL) {
                    oneDimensional = slice == 0;
                } else if (temporalType == TemporalType.TERMINAL) {
                    oneDimensional = slice == maxSlice;
                } else if (temporalType == TemporalType.TEMPORAL) {
                    oneDimensional = true;
                } else {
                    throw new IllegalStateException();
                }

                if (oneDimensional) {
                    this.headStats[i].add(value, evidence.getWeight());
                }

                // Pairs the head with every head up to and including itself; col == i pairs the
                // value with itself and builds the variance.
                for (int col = 0; col <= i; col++) {
                    VariableContext vc1 = this.headContexts[col];
                    Variable v1 = vc1.getVariable();

                    if (isExcluded(v1, slice, maxSlice)) {
                        continue;
                    }

                    // The holder is cleared before reuse so the partner's absolute slice is
                    // computed afresh.
                    inOutSliceHolder.value = null;
                    beforeHorizon = isBeforeHorizon(vc1, slice, inOutSliceHolder);
                    inTimeSlice = inOutSliceHolder.value;

                    if (beforeHorizon) {
                        continue;
                    }

                    // temporalType1 belongs to head i and temporalType2 to the partner col.
                    TemporalType temporalType1 = v.getNode().getTemporalType();
                    TemporalType  temporalType2 = v1.getNode().getTemporalType();

                    // A pair is kept unless either side is initial outside slice 0, either side is
                    // terminal outside the last slice, or both are contemporal outside slice 0. So
                    // two contemporal heads pair once, while a contemporal head and a temporal
                    // head pair in every slice.
                    boolean include = 
                    !(temporalType1 == TemporalType.INITIAL && slice != 0) &&
                    !(temporalType2 == TemporalType.INITIAL && slice != 0) &&
                    !(temporalType1 == TemporalType.TERMINAL && slice != maxSlice) &&
                    !(temporalType2 == TemporalType.TERMINAL && slice != maxSlice) && 
                    !(temporalType1 == TemporalType.CONTEMPORAL && temporalType2 == TemporalType.CONTEMPORAL && slice != 0);

                    if (include) {

                        // The partner is read at its own absolute slice, and a missing partner
                        // skips only this pair.
                        final Double value1 = evidence.get(v1, inTimeSlice);
                        if (value1 == null) {
                            continue;
                        }

                        // Stored at [i][col] with col <= i, the layout that getCovariance and
                        // getPairStats expect.
                        this.pairStats[i][col].add(value, value1, evidence.getWeight());
                    }
                }
            }
        }
    }
    /**
     * True for initial variables outside slice 0 and terminal variables outside the last slice;
     * contemporal and temporal variables are not excluded here.
     */
    private static boolean isExcluded(Variable v, int slice, int maxSlice) {

        if (v.getNode().getTemporalType() == TemporalType.INITIAL && slice != 0) {
            return true;
        } else if (v.getNode().getTemporalType() == TemporalType.TERMINAL && slice != maxSlice) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the context time plus slice is negative. On every return path, the finally
     * block writes that absolute slice into the holder, or null when the context has no time. For
     * example, time -1 gives -1 and true at slice 0, but gives 1 and false at slice 2, with 1
     * stored.
     */
    private static boolean isBeforeHorizon(VariableContext vc, int slice, ValueHolder<Integer> inOutSliceHolder) {

        Integer posOffset = inOutSliceHolder.value; // default
        try {
            posOffset = vc.getTime();
            if (posOffset == null) {
                return false;
            }

            posOffset += slice;
            if (posOffset < 0) {
                return true;
            } else {
                return false;
            }

        } finally {
            inOutSliceHolder.value = posOffset;
        }
    }


    /**
     * Adds one slice's weight weight2 to the count table, choosing a path from how many sorted
     * variables were hard or soft observed. evidenceStates and softEvidence must already hold this
     * slice's values.
     */
    private void addToCounts(VariableContextCollection vcc, int hardObservedCount, int softObservedCount, double weight2) {

        // The total weight grows by weight2 on every path.
        weight += weight2;

        // In a fully hard-observed slice, the whole weight goes to the single cell of the observed
        // states.
        if (hardObservedCount == vcc.size()) {
            // All values in all relevant nodes and parents are observed.
            // Find and increase the appropriate count in the table.
            int index = tableAccessor.getRow(evidenceStates);
            counts.set(index, counts.get(index) + weight2);
            return;
        }

        // With nothing observed, the weight is spread evenly: with 6 cells and weight2 of 2, each
        // cell gains 1/3.
        if (hardObservedCount == 0 && softObservedCount == 0) {

            // Nothing has been observed. Partial total.
            double increase = (1.0 / counts.size()) * weight2;
            counts.addAll(increase);
            return;

        } else {
            
            // The walker's bounds are each variable's state count; hard-observed states are passed
            // as initial states and the other entries are left null.
            final int[] maxState = new int[counts.getSortedVariables().size()];
            final Integer[] initialState = new Integer[maxState.length];

            for (int i = 0; i < maxState.length; i++) {

                int count = counts.stateCount(i);
                maxState[i] = count;

                int state = evidenceStates[i];
                if (state >= 0) {
                    initialState[i] = state;
                }
            }
            final TableWalker tableWalker = new TableWalker(maxState, initialState);

            // Divide the increase by the number of states of each unobserved variable.
            double increase = 1.0;
            // Each variable with neither hard nor soft evidence divides the share by its state
            // count. With unobserved variables of 2 and 3 states, the factor is 1/6.
            for (int i = 0; i < evidenceStates.length; i++) {
                if (evidenceStates[i] < 0 && softEvidence[i] == null) {
                    // Not observed.
                    increase /= this.distribution.getTable().getSortedVariables().get(i).getVariable().getStates().size();                                
                }
            }

            final double fractionPre = increase;

            // Without soft evidence, every cell the walker visits gets the same share.
            if (softObservedCount == 0) {
                final double amount = fractionPre * weight2;
                tableWalker.forEachCell((i, index) -> 
                {
                    counts.set(index, counts.get(index) + amount);
                });
            } else {

                final int[] states = new int[softEvidence.length];

                // Add a count for each cell that matches evidence states.
                tableWalker.forEachCell((i, index) -> 
                {
                    // In the soft case, the cell index is decoded into per-variable states so that
                    // the soft likelihoods can be looked up.
                    tableAccessor.getStates(index, states);

                    double fraction = 1.0;

                    // Multiplies the soft values at this cell's states. Soft vectors [0.2, 0.8]
                    // and [0.5, 0.5] at states 1 and 0 give 0.4, which is then scaled by the share
                    // and by weight2.
                    for (int varID2 = 0; varID2 < softEvidence.length; varID2++) {
                        double[] states2 = softEvidence[varID2];
                        if (states2 != null) {
                            fraction *= states2[states[varID2]];
                        }
                    }

                    fraction = fractionPre * fraction;
                    fraction *= weight2;

                    counts.set(index, counts.get(index) + fraction);
                });
            }
        }
    }

    /**
     * Gives the last slice to read: 0 when horizon is null or 0; otherwise the largest getMaxTime
     * over the given variables, ignoring nulls and never below 0.
     */
    private static int maxEvidenceTime(Evidence evidence, List<VariableContext> vcc, Integer horizon) {
        if (horizon == null) {
            return 0;
        }
        if (horizon == 0) {
            return 0;
        } else {

            int slice = 0;
            Integer max;
            for (int i = 0; i < vcc.size(); i++) {
                max = evidence.getMaxTime(vcc.get(i).getVariable());
                if (max != null) {
                    if (max > slice) {
                        slice = max;
                    }
                }
            }
            return slice;
        }
    }
}
