/*
 * Holds a variable, its time instance and a distribution, and offers a static log-weight
 * computation for evidence. computeLogWeight propagates from the given parents into an evidence
 * collector, runs inference over the collected distributions, then combines the log terms with the
 * table result and the evidence weight.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;

class DistributionTerm
{
    public Variable variable;
    public Integer time; // instance
    public Distribution distribution;
    
    
     public static double computeLogWeight(Network network,QueryOptions queryOptions, PropagationState ps, Evidence evidence, AbsorbedDistributionCache cache, Node[] parents, Integer[] instances, int size, Integer node, boolean treeProcessing)
        {            
            double result = 0;
            
            EvidenceCollector propagator = new EvidenceCollector(evidence,cache,network.getNodes().size());           

            ps.propagate(parents, instances, size, node, null, false, (n,i,v) -> propagator.addNode(n,i,v.booleanValue()), false, queryOptions.getTerminalTime(), queryOptions.getPropagation());       

            result += propagator.getLogTotal();

            // A collector total of negative infinity returns at once, before inference runs and
            // before the evidence weight is applied.
            if (CallStackScope.isNegativeInfinity(result))
            {
                return result;
            }

            // extract all of the distributions from propagator

            Distribution[] distributions = new Distribution[propagator.getSize()];
            for (int j = 0; j < distributions.length; j++)
            {
                distributions[j] = propagator.getDistribution(j);
            }

            Table table = new Table(new Variable[0]);
            Holder<Double> holder = new Holder<Double>(0d);

            // Inference writes into table and reports its own log term through holder, which is
            // then added to the collector's total.
            FactorCombiner.runInference(network, queryOptions, distributions, table, evidence, cache, null, true, holder);
          
            result += holder.value;
            double logZ = result;            

            double logWeight = logZ;

            // Example: a running total of -2 and a table entry of 0.5 give -2 + ln 0.5 ≈ -2.69; an
            // entry of 0 gives negative infinity, and a negative entry gives NaN, which becomes
            // negative infinity below.
            logWeight += Math.log(table.get(0));

            if (Double.isNaN(logWeight))
            {
                logWeight = Double.NEGATIVE_INFINITY;
            }

            logWeight *= evidence.getWeight();

            return logWeight;
        }
     
   public DistributionTerm(Variable variable, Integer instance, Distribution distribution)
   {
       this.variable = variable;
       this.time = instance;       
       this.distribution = distribution;
   }
}
