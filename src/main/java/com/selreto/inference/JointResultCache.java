package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.VariableContextCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-query cache of the joint results that elimination produced: a later query distribution
 * whose contexts one of them holds is marginalized from it instead of being eliminated again.
 */
final class JointResultCache
{

    private final List<Distribution> distributions = new ArrayList<>();

    /**
     * The results are those of queries on the network; nothing else is read from it.
     */
    JointResultCache(Network network)
    {
    }

    /**
     * Keeps a joint result.
     */
    void onDistribution(Distribution distribution)
    {
        distributions.add(distribution);
    }

    /**
     * Returns a kept result that holds every one of the contexts (variable and time), or null.
     */
    Distribution project(VariableContextCollection contexts)
    {
        for (Distribution distribution : distributions)
        {
            if (distribution.getSortedVariables().containsAll(contexts, false))
            {
                return distribution;
            }
        }
        return null;
    }

    /**
     * Forgets the kept results, for the next query.
     */
    void reset()
    {
        distributions.clear();
    }

}
