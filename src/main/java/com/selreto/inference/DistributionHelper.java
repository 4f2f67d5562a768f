package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * The engines' shortcuts for a query distribution with hard evidence on some or all of its
 * variables, which evidence instantiates out of every factor; and, as an instance, one decision's
 * policy state during decision inference.
 */
final class DistributionHelper
{

    private final Variable variable;
    private final Distribution originalDistribution;
    private final CLGaussian gaussian;
    private final List<VariableContext> parentContexts;
    private final Distribution allowedDistribution;

    /**
     * @param variable The decision variable.
     * @param originalDistribution Its initial policy; zero entries are never chosen.
     * @param gaussian The query over the decision, its parents and the leaf utility.
     * @param parentContexts The parent contexts, the decision last.
     * @param allowedDistribution Ones, with zeros where evidence on a decision rules a state out.
     */
    DistributionHelper(Variable variable, Distribution originalDistribution, CLGaussian gaussian,
                       List<VariableContext> parentContexts, Distribution allowedDistribution)
    {
        this.variable = variable;
        this.originalDistribution = originalDistribution;
        this.gaussian = gaussian;
        this.parentContexts = parentContexts;
        this.allowedDistribution = allowedDistribution;
    }

    public final Variable getVariable()
    {
        return variable;
    }

    public final Distribution getOriginalDistribution()
    {
        return originalDistribution;
    }

    public final CLGaussian getGaussian()
    {
        return gaussian;
    }

    public final List<VariableContext> getParentContexts()
    {
        return parentContexts;
    }

    public final Distribution getAllowedDistribution()
    {
        return allowedDistribution;
    }

    /**
     * True when the distribution has no variables, so there is nothing to compute: its one value is
     * then set to 1, the normalized distribution over no variables.
     */
    static boolean isTable(Distribution distribution)
    {
        boolean empty = distribution.getSortedVariables().size() == 0;
        if (empty) distribution.getTable().set(0, 1.0);
        return empty;
    }

    /**
     * True when every variable of the distribution has hard evidence, in which case the
     * distribution is filled from the evidence alone (see {@link #applyEvidence}).
     * @param network Not read.
     * @param propagation Not read.
     */
    static boolean hasTable(Distribution distribution, Evidence evidence, Network network, PropagationMethod propagation)
    {
        VariableContextCollection contexts = distribution.getSortedVariables();
        for (int i = 0, count = contexts.size(); i < count; i++)
        {
            if (!isObserved(contexts.get(i), evidence))
            {
                return false;
            }
        }
        applyEvidence(distribution, evidence);
        return true;
    }

    /**
     * When some variables of the distribution have hard evidence, lists the others in projected
     * and returns true, with result.first a new distribution over them (a CLGaussian when a
     * continuous one is among them) and result.second true when none is left. Returns false when
     * no variable has hard evidence.
     * @param unused1 Not read.
     * @param unused2 Not read.
     */
    static boolean tryReduce(Distribution distribution, Evidence evidence, VariableContextList projected,
                             VariableContextList unused1, VariableContextList unused2,
                             Pair<Distribution, Boolean> result)
    {
        VariableContextCollection contexts = distribution.getSortedVariables();
        projected.clear();
        boolean observed = false;
        boolean continuous = false;
        for (int i = 0, count = contexts.size(); i < count; i++)
        {
            VariableContext context = contexts.get(i);
            if (isObserved(context, evidence))
            {
                observed = true;
            }
            else
            {
                projected.add(context);
                if (context.getVariable().getValueType() != VariableValueType.DISCRETE)
                {
                    continuous = true;
                }
            }
        }

        if (!observed)
        {
            return false;
        }

        if (projected.size == 0)
        {
            result.first = null;
            result.second = true;
            return true;
        }

        if (continuous)
        {
            List<VariableContext> list = new ArrayList<>(projected.size);
            for (int i = 0; i < projected.size; i++)
            {
                list.add(projected.values[i]);
            }
            result.first = new CLGaussian(list);
        }
        else
        {
            result.first = new Table(projected.values, projected.size);
        }
        result.second = false;
        return true;
    }

    /**
     * Fills a distribution whose variables all have hard evidence: 1 at the observed states and 0
     * elsewhere; each continuous head gets the observed value as its mean, with no variance.
     */
    static void applyEvidence(Distribution distribution, Evidence evidence)
    {
        applyResult(distribution, null, evidence);
    }

    /**
     * Sets the distribution from one computed over its variables without hard evidence: the
     * computed values on the observed states, 0 elsewhere; continuous variables with evidence get
     * the observed value as their mean, with no variance.
     * @param reduced The computed distribution, or null when every variable has hard evidence.
     */
    static void applyResult(Distribution distribution, Distribution reduced, Evidence evidence)
    {
        Table table = distribution.getTable();
        VariableContextCollection contexts = table.getSortedVariables();
        int count = contexts.size();

        // per discrete context: the observed state, or -1 and its position in the reduced table
        int[] observedStates = new int[count];
        int[] reducedRepeats = new int[count];
        Table reducedTable = reduced == null ? null : reduced.getTable();
        for (int i = 0; i < count; i++)
        {
            VariableContext context = contexts.get(i);
            if (isObserved(context, evidence))
            {
                observedStates[i] = evidence.getState(context.getVariable(), context.getTime());
            }
            else
            {
                observedStates[i] = -1;
                int position = reducedTable.getSortedVariables().indexOf(context.getVariable(), context.getTime());
                reducedRepeats[i] = reducedTable.stateRepeat(position);
            }
        }

        CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
        CLGaussian reducedGaussian = reduced instanceof CLGaussian ? (CLGaussian) reduced : null;
        int[] heads = null;
        if (gaussian != null)
        {
            // per continuous head: -1 when observed, else its position among the reduced heads
            VariableContextCollection headContexts = gaussian.getSortedContinuousHead();
            heads = new int[headContexts.size()];
            for (int j = 0; j < heads.length; j++)
            {
                VariableContext context = headContexts.get(j);
                heads[j] = isObserved(context, evidence) ? -1
                        : reducedGaussian.getSortedContinuousHead().indexOf(context.getVariable(), context.getTime());
            }
        }

        for (int row = 0, size = table.size(); row < size; row++)
        {
            boolean matches = true;
            int reducedRow = 0;
            for (int i = 0; i < count; i++)
            {
                int state = (row / table.stateRepeat(i)) % table.stateCount(i);
                if (observedStates[i] < 0)
                {
                    reducedRow += state * reducedRepeats[i];
                }
                else if (observedStates[i] != state)
                {
                    matches = false;
                }
            }

            if (!matches)
            {
                table.set(row, 0);
            }
            else
            {
                table.set(row, reducedTable == null ? 1 : reducedTable.get(reducedRow));
            }

            if (gaussian != null)
            {
                VariableContextCollection headContexts = gaussian.getSortedContinuousHead();
                for (int j = 0; j < heads.length; j++)
                {
                    if (heads[j] < 0)
                    {
                        VariableContext context = headContexts.get(j);
                        gaussian.setMean(row, j, evidence.get(context.getVariable(), context.getTime()));
                        gaussian.setVariance(row, j, 0);
                    }
                    else
                    {
                        gaussian.setMean(row, j, reducedGaussian.getMean(reducedRow, heads[j]));
                        gaussian.setVariance(row, j, reducedGaussian.getVariance(reducedRow, heads[j]));
                    }
                    for (int k = j + 1; k < heads.length; k++)
                    {
                        gaussian.setCovariance(row, j, k, heads[j] < 0 || heads[k] < 0 ? 0
                                : reducedGaussian.getCovariance(reducedRow, heads[j], heads[k]));
                    }
                }
            }
        }
    }

    /**
     * Whether the variable has hard evidence at the context's time.
     */
    private static boolean isObserved(VariableContext context, Evidence evidence)
    {
        return evidence.getEvidenceType(context.getVariable(), context.getTime()) == EvidenceType.HARD;
    }

}
