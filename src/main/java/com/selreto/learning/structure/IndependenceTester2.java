/*
 * Tests whether the two endpoints of an edge are independent given a distribution, and stores link
 * constraints between contemporal node pairs. testIndependence picks one of three tests: a partial
 * correlation test when the distribution has continuous variables but no discrete ones, an F test
 * when it has both, and a pairwise count score for purely discrete tables. The F test calls
 * Combinations2.computeInverse three times, on the prior and on the prior divided by two
 * marginals. It passes each call's integer holder into the next and compares the diagonal entries
 * for the continuous endpoint.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class IndependenceTester2 {

    private final PairIndexedMap<LinkConstraint> constraints;

    /**
     * effectiveTotal is passed through to every test and sets the residual degrees of freedom in
     * the F test; a table whose sum is more than 1e-5 away from 1 is rejected.
     */
    static ScoredItem testIndependence(Edge edge, Distribution distribution, CLGaussian distributionPrior, int[] conditionIndexes, double effectiveTotal, IndependenceOptions options, Boolean withCorrelation) {
        Table table = distribution.getTable();

        if (Math.abs(1.0 - table.sum()) > 1E-5) {
            // the table must already be normalized
            throw new IllegalArgumentException();
        }

        CLGaussian distributionGaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;

        // A CLGaussian with more variables than its discrete table holds continuous variables. A
        // plain Table, or a CLGaussian whose variables are all in its table, falls through to the
        // discrete count test below.
        if (distributionGaussian!= null && distributionGaussian.getSortedVariables().size() != table.getSortedVariables().size()) {
            if (distributionGaussian.getTable().getSortedVariables().size() == 0) {
                // This is a marginal distribution
                return PartialCorrelations.partialCorrelationTest(edge, distributionGaussian,
                        distributionGaussian.getSortedContinuousHead().indexOf(edge.getFrom().getVariable(), edge.getFrom().getTime()),
                        distributionGaussian.getSortedContinuousHead().indexOf(edge.getTo().getVariable(), edge.getTo().getTime()),
                        effectiveTotal, options, withCorrelation);
            }
            return testConditionalIndependence(edge, effectiveTotal, distributionGaussian, distributionPrior, conditionIndexes, options.isStrict());
        }

        int indexA = table.getSortedVariables().indexOf(edge.getFrom().getVariable(), edge.getFrom().getTime());
        int indexB = table.getSortedVariables().indexOf(edge.getTo().getVariable(), edge.getTo().getTime());

        PairwiseCounts pairwiseCounts = new PairwiseCounts(table, indexA, indexB, effectiveTotal);
        return TimedVariable.computeScore(edge, pairwiseCounts, options.isStrict());
    }


    /**
     * Requires a prior with no discrete variables and at least one continuous endpoint, or it
     * throws IllegalStateException. The result carries f, p and a correlation that stays null
     * unless strict is set.
     */
    private static ScoredItem testConditionalIndependence(Edge edge, double effectiveTotal, CLGaussian distributionGaussian, CLGaussian distributionPrior, int[] conditionIndexes, boolean strict) {

        if (distributionPrior.getTable().getSortedVariables().size() != 0) {
            throw new IllegalStateException();
        }

        boolean fromContinuous = edge.getFrom().getVariable().getValueType() == VariableValueType.CONTINUOUS;
        boolean toContinuous = edge.getTo().getVariable().getValueType() == VariableValueType.CONTINUOUS;

        if (!fromContinuous && !toContinuous) {
            throw new IllegalStateException();
        }

        // The from endpoint is preferred when both are continuous; otherContinuous is simply the
        // other endpoint and may be discrete.
        TimedVariable mc = fromContinuous ? edge.getFrom() : edge.getTo();
        TimedVariable otherContinuous = mc == edge.getFrom() ? edge.getTo() : edge.getFrom();

        int mcIndex = distributionPrior.getSortedContinuousHead().indexOf(mc.getVariable(), mc.getTime());
        distributionGaussian.getSortedContinuousHead().indexOf(mc.getVariable(), mc.getTime());


        double beforeCorrelation = 0.0;

        Double correlation = null;

        if (strict) {
            correlation = computeCorrelation(edge, distributionGaussian);
        }

        // The holder starts at 0, and the value each computeInverse call leaves seeds the next
        // holder (r1 into r2Holder, r2 into r4Holder), so the three calls must run in this order.
        SingleValueHolder<Integer> r1Holder = new SingleValueHolder<Integer>(0);

        double[][] prior = Combinations2.computeInverse(distributionPrior, effectiveTotal, r1Holder);

        int r1 = r1Holder.value;

        beforeCorrelation = prior[mcIndex][mcIndex];

        List<VariableContext> nextVariables = new ArrayList<VariableContext>(distributionPrior.getSortedVariables());
        // list of variables and states of the to variable
        List<VariableContext> nextVariablesWithStates = new ArrayList<VariableContext>(distributionPrior.getSortedVariables());

        // Position i of the distribution's discrete table is paired with conditionIndexes[i]; with
        // ascending indexes, removing from the end leaves every lower position unchanged.
        for (int i = conditionIndexes.length - 1; i >= 0; i--) {
            // need to remove backwards
            nextVariables.remove(conditionIndexes[i]);

            VariableContext vc = distributionGaussian.getTable().getSortedVariables().get(i);

            boolean sameColumn = vc.getVariable() == otherContinuous.getVariable() && (vc.getTime() == null ? otherContinuous.getTime() == null : vc.getTime().equals(otherContinuous.getTime()));

            // When the condition variable is the other endpoint, every state entry from
            // columnIndex upward is dropped from the with-states list, highest first; three states
            // at columnIndex 4 remove positions 6, 5, 4.
            if (sameColumn) {
                int columnIndex = conditionIndexes[i];
                for (int s = vc.getVariable().getStates().size()-1; s >=0; s--) {
                    // remove states variables
                    nextVariablesWithStates.remove(columnIndex + s);
                }
            } else {
                nextVariablesWithStates.remove(conditionIndexes[i]);
            }
        }

        // marginalise out the conditioning variables
        removeVariableContext(nextVariables,mc.getVariable(), mc.getTime());
        // removeVariableContext throws when the entry is absent, so the continuous endpoint must
        // be in both lists, and a continuous other endpoint must be in the with-states list.
        removeVariableContext(nextVariablesWithStates,mc.getVariable(), mc.getTime());

        if (otherContinuous.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
            removeVariableContext(nextVariablesWithStates,otherContinuous.getVariable(), otherContinuous.getTime());
        }

        CLGaussian marginalWithout = new CLGaussian(nextVariables);
        CLGaussian marginalWith = new CLGaussian(nextVariablesWithStates);

        marginalWithout.marginalize(distributionPrior);
        marginalWith.marginalize(distributionPrior);

        // Both divisions start from the same prior; division2 is divided by a marginal that also
        // lacks the other endpoint's columns, so comparing the two diagonals isolates that
        // endpoint's share.
        CLGaussian division1 = distributionPrior.divide(marginalWithout);
        CLGaussian division2 = distributionPrior.divide(marginalWith);

        int variableIndexInDivision1 = division1.getSortedContinuousHead().indexOf(mc.getVariable(), mc.getTime());

        SingleValueHolder<Integer> r2Holder = new SingleValueHolder<Integer>(r1);

        double[][] division1Inverse = Combinations2.computeInverse(division1, effectiveTotal, r2Holder);

        int r2 = r2Holder.value;

        double division1After = division1Inverse[variableIndexInDivision1][variableIndexInDivision1];

        double variationExplained = beforeCorrelation - division1After;

        int variableIndexInDivision2 = division2.getSortedContinuousHead().indexOf(mc.getVariable(), mc.getTime());

        SingleValueHolder<Integer> r4Holder = new SingleValueHolder<Integer>(r2);

        double[][] division2Inverse = Combinations2.computeInverse(division2, effectiveTotal, r4Holder);

        double division2ResidualCorrelation = division2Inverse[variableIndexInDivision2][variableIndexInDivision2];

        // This reduces to division2ResidualCorrelation minus division1After.
        double extraVariationExplained = variationExplained - (beforeCorrelation - division2ResidualCorrelation);

        double f = 0.0;
        double p;


        int c = distributionPrior.getSortedContinuousHead().size() - distributionGaussian.getTable().getSortedVariables().size();
        double residualDf = effectiveTotal - c;
        double explainedDf = c - division2.getSortedContinuousTail().size() - 1.0;

        // use correlation to calculate F score
        double explained = extraVariationExplained / Math.max(1.0, explainedDf);

        // The max(1, df) guards keep these divisions defined when a degree count is 0 or negative;
        // those cases still end with p = 1 below.
        double unexplained = (beforeCorrelation - variationExplained) / Math.max(1.0, residualDf);

        // Example: before 10, division1After 4, division2 residual 6, effectiveTotal 100, c 5 and
        // two continuous tail variables in division2 give variationExplained 6, extra 2,
        // residualDf 95, explainedDf 2, explained 1, unexplained 4/95 and f ≈ 23.75.
        f = explained / unexplained;

        // FDistribution rejects non-positive degrees of freedom, so this case returns p = 1 first.
        // A non-positive explainedDf also returns p = 1 before reaching the constructor.
        if (residualDf <= 0.0 || explainedDf <= 0.0) {
            p = 1.0;
        } else {
            FDistribution fDistribution = new FDistribution(explainedDf, residualDf);
            p = fDistribution.cdf(f);
        }

        return new Combinations2.IndependenceResult(edge,f, p,correlation);
    }



    /**
     * Partial correlation between the two endpoints, with every other variable of the prior, in
     * sorted order, as covariates.
     */
    private static Double computeCorrelation(Edge edge, CLGaussian prior) {

        int indexX = prior.getSortedVariables().indexOf(edge.getFrom().getVariable(), edge.getFrom().getTime());
        int indexY = prior.getSortedVariables().indexOf(edge.getTo().getVariable(), edge.getTo().getTime());

        List<VariableContext> covariates = new ArrayList<>();

        for (int i = 0;i<prior.getSortedVariables().size();i++) {
            if (i != indexX && i!= indexY) {
                covariates.add(prior.getSortedVariables().get(i));
            }
        }

        return Combinations2.computePartialCorrelation(prior,
                Arrays.asList(prior.getSortedVariables().get(indexX)),
                Arrays.asList(prior.getSortedVariables().get(indexY)),
                covariates
                ,false);
    }

    /**
     * Removes only the first match, then returns.
     */
    private static void removeVariableContext(List<VariableContext> vcs, Variable variable, Integer time) {
        // variables are by reference
        // times are by value
        for(int i=0;i<vcs.size();i++) {
            VariableContext next = vcs.get(i);

            if (next.getVariable() == variable && (next.getTime() == null ? time == null : next.getTime().equals(time))) {
                vcs.remove(i);
                return;
            }
        }
        throw new IllegalStateException();
    }

    public IndependenceTester2(int variables) {
        constraints = new PairIndexedMap<LinkConstraint>(variables);
    }

    public void addLinkConstraint(LinkConstraint link) {
        // Only pairs where both nodes are contemporal are stored, with null for both times; any
        // temporal node throws UnsupportedOperationException.
        if (link.getA().getTemporalType() == TemporalType.CONTEMPORAL && link.getB().getTemporalType() == TemporalType.CONTEMPORAL) {
            constraints.put(link.getA().getIndex(), null, link.getB().getIndex(), null, link);
        } else {
            throw new UnsupportedOperationException("Temporal link constraints not yet supported.");
        }
    }

    public LinkConstraint getLinkConstraint(Node a, Integer aTime, Node b, Integer bTime) {
        return constraints.get(a.getIndex(),aTime, b.getIndex(), bTime);
    }

}
