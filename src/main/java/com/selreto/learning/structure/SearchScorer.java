package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Scores candidate parent sets: each family's conditional distribution is fitted on a training
 * partition, then its log-likelihood is summed over a test partition.
 */
final class SearchScorer
{
    private final Network network;
    private final Cancellation cancellation;

    /**
     * The distribution of each parent set's head given its parents, in the order of the sets.
     */
    private final Distribution[] conditionals;

    private SearchScorer(Network network, Cancellation cancellation, Distribution[] conditionals)
    {
        this.network = network;
        this.cancellation = cancellation;
        this.conditionals = conditionals;
    }

    /**
     * Fits every parent set from one pass over the training data: the joint of each family (with
     * the prior counts, normalized) divided by the marginal of its parents.
     */
    static SearchScorer create(Network network, List<StructureSearchState> parentSets, EvidenceReaderCommand command, Cancellation cancellation, PriorCounts priorCounts)
    {
        List<List<VariableContext>> families = new ArrayList<List<VariableContext>>();
        for (StructureSearchState parentSet : parentSets)
        {
            families.add(parentSet.getContextCopy());
        }

        Distribution[] conditionals = new Distribution[parentSets.size()];
        StatisticsCollector.collectStatistics(network, families, command, cancellation, false, true, priorCounts,
                (i, edgeOption) -> conditionals[i] = conditional(edgeOption.getSource().distribution, parentSets.get(i)));
        return new SearchScorer(network, cancellation, conditionals);
    }

    /**
     * Divides the family's joint by the marginal of the parent set's tails. Families with the same
     * variables share their joint, so it is left unchanged.
     */
    private static Distribution conditional(Distribution joint, StructureSearchState parentSet)
    {
        List<VariableContext> parents = new ArrayList<VariableContext>();
        for (VariableContext context : parentSet.getContexts())
        {
            if (context.getHeadTail() == HeadTail.TAIL)
            {
                parents.add(new VariableContext(context.getVariable(), context.getTime(), HeadTail.HEAD));
            }
        }

        if (parents.isEmpty())
        {
            return joint.copy();
        }

        Distribution marginal = joint instanceof CLGaussian ? new CLGaussian(parents) : new Table(parents);
        marginal.marginalize(joint);
        return joint.divide(marginal);
    }

    /**
     * For each parent set, in order, the sum over the complete rows of the test data of the row
     * weight times the log of the head's probability (or density) given its parents, and the sum
     * of those weights.
     */
    PartialCorrelations[] scoreCorrelations(EvidenceReaderCommand command)
    {
        double[] logLikelihoods = new double[conditionals.length];
        double[] weights = new double[conditionals.length];

        DefaultEvidence evidence = new DefaultEvidence(network);
        DefaultReadOptions readOptions = new DefaultReadOptions();
        EvidenceReader reader = command.executeReader();
        try
        {
            while (reader.read(evidence, readOptions))
            {
                if (cancellation != null && cancellation.getCancel())
                {
                    throw new CancellationException();
                }

                for (int i = 0; i < conditionals.length; i++)
                {
                    Distribution conditional = conditionals[i];
                    Double[] values = new Double[conditional.getSortedVariables().size()];
                    boolean complete = true;
                    for (int n = 0; n < values.length && complete; n++)
                    {
                        values[n] = evidence.get(conditional.getSortedVariables().get(n).getVariable());
                        complete = values[n] != null;
                    }

                    if (complete)
                    {
                        logLikelihoods[i] += evidence.getWeight() * Math.log(conditional.instantiate(values).getTable().get(0));
                        weights[i] += evidence.getWeight();
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }

        PartialCorrelations[] result = new PartialCorrelations[conditionals.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new PartialCorrelations(logLikelihoods[i], weights[i]);
        }
        return result;
    }
}
