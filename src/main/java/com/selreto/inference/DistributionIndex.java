/*
 * Indexes distributions by the (node, time) keys of their variables, so find can match a list of
 * variable contexts to a distribution holding all of them. The constructor files each distribution
 * of the group under every one of its variables and skips any distribution with a tail variable;
 * keyOf builds keys only for head contexts, so both filing and lookup throw on a tail.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class DistributionIndex
{
     private Map<Integer, HashSet<Distribution>> distributionsByKey = new HashMap<Integer, HashSet<Distribution>>(10);
     private int nodeCount;      

        public DistributionIndex(int nodeCount, DistributionGroup distributionGroup)
        {
            this.nodeCount = nodeCount;
            for (int i = 0; i < distributionGroup.nodes.size(); i++)
            {
                Distribution d = distributionGroup.nodes.get(i).distribution;

                // A single tail variable excludes the whole distribution, since keyOf would throw
                // on it.
                boolean isTail = false;
                List<VariableContext> vars = d.getSortedVariables();
                for (VariableContext v : vars)
                {
                    if (v.getHeadTail() == HeadTail.TAIL)
                    {
                        isTail = true;
                        break;
                    }
                }

                if (!isTail)
                {
                    // ignore tails
                    index(d);
                }
            }
        }

        private int keyOf(VariableContext variableContext)
        {
            if (variableContext.getHeadTail() != HeadTail.HEAD)
            {
                throw new IllegalStateException("Tail found in lookup");
            }

            int key = variableContext.getVariable().getNode().getIndex();
            // A null time counts as 0, and a negative time adds no offset. Example: with nodeCount
            // 5, node index 2 at time 3 gives 2 + 3*5 = 17, while at time 0 or null it gives 2.
            int time = variableContext.getTime() == null ? 0 : variableContext.getTime();
            if (time > 0)
            {
                key += time * nodeCount;
            }         

            return key;
        }

        public final Distribution find(List<VariableContext> variableContexts)
        {
            Distribution result = null;
            for (int i=0;i<variableContexts.size();i++)
            {
                int key = keyOf(variableContexts.get(i));
               

                HashSet<Distribution> distributions;

                // The first context with a bucket decides the search: a lone context takes
                // whichever distribution the set iterator yields first, while several contexts
                // need a distribution containing them all; if none in this bucket does, the next
                // context's bucket is tried, and null comes back when nothing matches.
                if ( (distributions = distributionsByKey.get(key)) != null)
                {
                    if (variableContexts.size() == 1)
                    {
                        result = distributions.iterator().next();
                        break;
                    }

                    for (Distribution distribution : distributions)
                    {
                        if (distribution.getSortedVariables().containsAll(variableContexts, true))
                        {
                            return distribution;
                        }
                    }
                }
            }

            return result;
        }

        private void index(Distribution distribution)
        {
            for (int i=0;i<distribution.getSortedVariables().size();i++)
            {
                int key = keyOf(distribution.getSortedVariables().get(i));
                HashSet<Distribution> distributions2=null;

                if ((distributions2 = distributionsByKey.get(key))==null)
                {
                    distributions2 = new HashSet<Distribution>();
                    distributionsByKey.put(key, distributions2);
                }
                distributions2.add(distribution);
            }
        }

       
}
