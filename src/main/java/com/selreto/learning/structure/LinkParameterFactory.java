package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;

/**
 * Records the p-values of PC's unconditioned independence tests and gives each learned link the
 * strength of dependence those tests saw between its nodes.
 */
final class LinkParameterFactory
{
    private final PairIndexedMap<Double> pValues;

    LinkParameterFactory(Network network)
    {
        this.pValues = new PairIndexedMap<Double>(network.getVariables().size());
    }

    /**
     * Records the p-value of an unconditioned test of the edge's two variables; a null p-value is
     * not recorded.
     */
    public final void computeParameters(Edge edge, Double p)
    {
        if (p == null)
        {
            return;
        }
        pValues.put(edge.getFrom().getVariable().getIndex(), edge.getFrom().getTime(),
                edge.getTo().getVariable().getIndex(), edge.getTo().getTime(), p);
    }

    /**
     * The smallest p-value recorded between a variable of the parent at parentTime and a variable
     * of the child at childTime, or null when none was recorded.
     */
    public final Double createParameter(EdgeEndpoint parent, Integer parentTime, EdgeEndpoint child, Integer childTime)
    {
        Double result = null;
        for (Variable x : parent.getVariables())
        {
            for (Variable y : child.getVariables())
            {
                Double p = pValues.get(x.getIndex(), parentTime, y.getIndex(), childTime);
                if (p != null && (result == null || p < result))
                {
                    result = p;
                }
            }
        }
        return result;
    }
}
