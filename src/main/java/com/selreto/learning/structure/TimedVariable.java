/*
 * Pairs a network variable with a time offset that must not be positive, and that temporal
 * variables must have; the constructor enforces both rules. It also holds a static
 * likelihood-ratio independence test. computeScore sums a G statistic over the slices of a count
 * table, takes degrees of freedom from the non-empty rows and columns, and turns both into a
 * chi-squared p-value with the upper regularized gamma function. The result and the tested edge
 * are returned in a FamilyScore.
 */
package com.selreto.learning.structure;

import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TimedVariable
{
    private Variable variable;
    /**
     * The statistic argument is accepted, but only the edge, the p-value and the conditional
     * independence value are passed to the base class.
     */
    static final class FamilyScore extends ScoredItem
    {
        public FamilyScore(Edge tester, double statistic, double p, Double conditionalIndependence) { super(tester,p,conditionalIndependence); }
    }
    // statistical independence
    public static FamilyScore computeScore(Edge tester, CountTable counts, boolean computeConditionalIndependence)
    {
        int x = counts.getRowCount();
        int y = counts.getColumnCount();
        double chiSq = 0.0;
        int k = counts.getSliceCount();
        double degreesOfFreedom = 0.0;
        for (int z = 0; z < k; z++)
        {
            double sliceSum = counts.getSliceTotal(z);
            // xn and yn start at the full row and column counts, and each lose one for every row
            // or column whose total in this slice is zero.
            int xn = x;
            int yn = y;
            for (int xi = 0; xi < x; xi++)
            {
                double xs = counts.getRowTotal(xi, z);
                if (xs == 0.0)
                {
                    xn--;
                }
                for (int yi = 0; yi < y; yi++)
                {
                    double ys = counts.getColumnTotal(yi, z);
                    // Column totals are checked only on the first row pass, so each empty column
                    // is counted once per slice.
                    if (xi == 0 && ys == 0.0)
                    {
                        yn--;
                    }
                    double m = counts.getCount(xi, yi, z);
                    // Zero cells add nothing, which also avoids log(0).
                    if (m > 0.0)
                    {
                        // This is the expected count under independence within the slice. For
                        // example, a row total of 10, a column total of 6 and a slice total of 30
                        // give 2, so an observed 4 adds 4*ln(2).
                        double expected = xs * ys / sliceSum;
                        chiSq += (m * Math.log(m / expected));
                    }
                }
            }

            // Each slice adds at least 1, even when fewer than two rows or columns are non-empty;
            // a 3x2 slice with no empty margins adds 2*1 = 2.
            degreesOfFreedom += (Math.max(1, xn - 1) * Math.max(1, yn - 1));
        }

        chiSq *= 2;
        Double conditionalIndependence = null;
        // This branch casts counts to PairwiseCounts, so any other CountTable fails with a
        // ClassCastException. Every sorted variable other than the two being tested is passed as
        // unobservable.
        if (computeConditionalIndependence)
        {
            PairwiseCounts pairwiseCounts = (PairwiseCounts)counts;
            Table table = pairwiseCounts.getTable();
            List<VariableContext> unobservables = new ArrayList<VariableContext>();
            List<com.selreto.VariableContext> x1 = Arrays.asList(table.getSortedVariables().get(pairwiseCounts.getFirstVariable()));
            List<com.selreto.VariableContext> y1 = Arrays.asList(table.getSortedVariables().get(pairwiseCounts.getSecondVariable()));
            for (int i = 0; i < table.getSortedVariables().size(); i++)
            {
                if (i != pairwiseCounts.getFirstVariable() && i != pairwiseCounts.getSecondVariable())
                    unobservables.add(table.getSortedVariables().get(i));
            }
            conditionalIndependence = Combinations2.independence(table, x1, y1, unobservables, false);
        }

        // This throws when there are no slices, because every slice adds at least 1.
        if (degreesOfFreedom < 1.0)
        {
            throw new IllegalStateException();
        }
        double p;
        if (Double.isNaN(chiSq))
        {
            throw new IllegalArgumentException("NaN detected");
        }
        else if (chiSq < 0.0)
        {
            // A negative statistic maps straight to p = 1 and is not passed to the gamma function.
            p = 1.0;
        }
        else
        {
            // The upper tail of chi-squared with df degrees of freedom at G is Q(df/2, G/2).
            p = SpecialFunctions.regularizedGammaUpper(degreesOfFreedom * 0.5, chiSq * 0.5);
        }

        return new FamilyScore(tester, chiSq, p, conditionalIndependence);
    }

    TimedVariable(Variable variable, Integer time)
    {
        if (variable == null)
        {
            throw new NullPointerException("variable");
        }
        // Temporal variables need a time; other variables may have one or not.
        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL && time == null)
        {
            throw new IllegalStateException("A temporal variable must have an associated time");
        }
        // Times are offsets back from the present, and PairIndexedMap also throws on positive
        // times.
        if (time != null && time > 0)
        {
            throw new IllegalArgumentException("Time cannot be positive");
        }

        this.variable = variable;
        this.time = time;
    }

    TimedVariable(Variable variable)
    {
        this(variable, null);
    }

    private Integer time;

    public Variable getVariable()
    {
        return variable;
    }

    public Integer getTime()
    {
        return time;
    }
}
