package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import java.util.ArrayList;

/**
 * A list of query distributions. The engine checks them against its network when it queries.
 */
public final class DefaultQueryDistributionCollection extends ArrayList<QueryDistribution> implements QueryDistributionCollection {

    private static final long serialVersionUID = 1L;

    public DefaultQueryDistributionCollection(Network network) {
    }

    @Override
    public final QueryDistribution add(Distribution distribution) {
        QueryDistribution queryDistribution = new QueryDistribution(distribution);
        add(queryDistribution);
        return queryDistribution;
    }
}
