package com.selreto.inference;

import com.selreto.Distribution;
import java.util.List;

/**
 * The distributions a query fills.
 */
public interface QueryDistributionCollection extends List<QueryDistribution> {

    /**
     * Adds an enabled query for the distribution and returns it.
     */
    QueryDistribution add(Distribution distribution);
}
