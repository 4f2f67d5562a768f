/*
 * Keeps a last-in-first-out stack of CausalUtils objects and offers two static helpers that move
 * query distributions between collections. cloneDistributions rebuilds the target collection with
 * fresh distributions over mapped variables, and copyDistributions then fills in values and query
 * results entry by entry. The copy pairs entries purely by position, so it expects a target laid
 * out like the source, which a prior clone provides.
 */
package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryDistributionCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ContextStack {

    private Stack<CausalUtils> stack = new Stack<>();

    public static void copyDistributions(
            /* @in */ QueryDistributionCollection fromQueryDistributions,
            /* @in */ QueryDistributionCollection toQueryDistributions,
            /* @in */ Map<Variable, Variable> toOriginalVariables) {
        // Entries are matched by index only, so index i of the source must correspond to index i
        // of the target and the target must be at least as long.
        for (int i = 0; i < fromQueryDistributions.size(); ++i) {
            QueryDistribution queryDistributionFrom = fromQueryDistributions.get(i);
            Distribution distributionFrom = queryDistributionFrom.getDistribution();

            QueryDistribution queryDistributionTo = toQueryDistributions.get(i);
            Distribution distributionTo = queryDistributionTo.getDistribution();

            // The variable map is passed through so the value copy can relate the variables of the
            // two distributions.
            CausalUtils.copyDistributionValues(distributionTo, distributionFrom, toOriginalVariables);
            CausalUtils.copyQueryResults(queryDistributionTo, queryDistributionFrom);
        }
    }

    public static void cloneDistributions(
            /* @in */ QueryDistributionCollection fromQueryDistributions,
            /* @in */ QueryDistributionCollection toQueryDistributions,
            /* @in */ Map<Variable, Variable> fromOriginalVariables) {
        // Clearing first makes the target's indices match the source's one to one, which
        // copyDistributions relies on.
        toQueryDistributions.clear();
        for (int i = 0; i < fromQueryDistributions.size(); ++i) {
            QueryDistribution queryDistributionFrom = fromQueryDistributions.get(i);
            boolean hasContinuous = false;
            List<VariableContext> list = new ArrayList<>();
            Distribution fDistribution = queryDistributionFrom.getDistribution();
            // Each context is rebuilt around the mapped variable while keeping its time and
            // head/tail part; a single continuous variable is enough to change the distribution
            // kind.
            for (int j = 0; j < fDistribution.getSortedVariables().size(); ++j) {
                VariableContext fromVariableContext = fDistribution.getSortedVariables().get(j);
                if (fromVariableContext.getVariable().getValueType()
                        == VariableValueType.CONTINUOUS) {
                    hasContinuous = true;
                }

                list.add(new VariableContext(
                        fromOriginalVariables.get(fromVariableContext.getVariable()),
                        fromVariableContext.getTime(),
                        fromVariableContext.getHeadTail()));
            }
            // Example: contexts over one discrete and one continuous variable give a CLGaussian,
            // while all-discrete contexts give a Table.
            Distribution newDistribution = hasContinuous ? new CLGaussian(list) : new Table(list);
            // The enabled flag, log-likelihood, comparison and distance are carried over.
            // Distribution values are not, and copyDistributions fills them later.
            QueryDistribution toQueryDistribution = new QueryDistribution(newDistribution, queryDistributionFrom.getIsEnabled());
            toQueryDistribution.setQueryLogLikelihood(queryDistributionFrom.getQueryLogLikelihood());
            toQueryDistribution.setComparison(queryDistributionFrom.getComparison());
            toQueryDistribution.setQueryDistance(queryDistributionFrom.getQueryDistance());

            toQueryDistributions.add(toQueryDistribution);
        }
    }


    public void push(CausalUtils item) {
        stack.push(item);
    }

    public int size() {
        return stack.size();
    }

    /**
     * pop and peek delegate to java.util.Stack, so on an empty stack they throw
     * EmptyStackException.
     */
    public CausalUtils pop() {
        return stack.pop();
    }

    public CausalUtils peek() {
        return stack.peek();
    }

}
