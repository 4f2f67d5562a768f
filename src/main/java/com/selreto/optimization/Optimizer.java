package com.selreto.optimization;

import com.selreto.Network;
import com.selreto.inference.Evidence;

import java.util.List;

/**
 * The interface for a network optimizer.
 */

public interface Optimizer {

    /**
     * Performs the requested optimization.
     * @param network The <code>Network</code>
     * @param objective The <code>Objective</code>
     * @param designVariables The <code>DesignVariable</code>s
     * @param evidence The existing <code>Evidence</code>
     * @param options The <code>OptimizerOptions</code>
     * @return The <code>OptimizerOutput</code>
     */
    OptimizerOutput optimize(Network network, Objective objective, List<DesignVariable> designVariables,
                             Evidence evidence, OptimizerOptions options);
}
