package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.VariableContext;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Tests each edge of a batch for independence of its two variables given its conditions, from
 * one pass over the data.
 */
final class IndependenceTester implements StructureSearch
{
    private final Network network;

    IndependenceTester(Network network)
    {
        this.network = network;
    }

    /**
     * One result per edge of the batch, in its order. The lower bound is the test's p-value; a
     * family with no complete row gives a result without bounds.
     */
    @Override
    public final ScoredItem[] search(NodeBatch batch, EvidenceReaderCommand command, IndependenceOptions options, PriorCounts priorCounts, Cancellation cancellation)
    {
        List<List<VariableContext>> families = new ArrayList<List<VariableContext>>();
        for (int i = 0; i < batch.size(); i++)
        {
            Edge edge = batch.getNode(i);
            List<VariableContext> family = new ArrayList<VariableContext>();
            family.add(headContext(edge.getFrom()));
            family.add(headContext(edge.getTo()));
            for (TimedVariable condition : edge.getConditions())
            {
                family.add(headContext(condition));
            }
            families.add(family);
        }

        ScoredItem[] results = new ScoredItem[batch.size()];
        StatisticsCollector.collectStatistics(network, families, command, cancellation, true, true, priorCounts, (i, edgeOption) -> {
            Edge edge = batch.getNode(i);
            FamilyStatistics statistics = edgeOption.getSource();
            if (statistics.total > 0)
            {
                results[i] = IndependenceTester2.testIndependence(edge, statistics.distribution, statistics.extendedGaussian,
                        statistics.extendedOffsets, statistics.total, options, null);
            }
            else
            {
                results[i] = new ScoredItem(edge, null, null);
            }
        });
        return results;
    }

    private static VariableContext headContext(TimedVariable variable)
    {
        return new VariableContext(variable.getVariable(), variable.getTime(), HeadTail.HEAD);
    }
}
