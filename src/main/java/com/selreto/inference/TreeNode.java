package com.selreto.inference;

import com.selreto.Distribution;

/**
 * One clique of a propagated relevance tree.
 */
final class TreeNode
{

    /**
     * Proportional to the joint (sum propagation) or max-marginal (max propagation) of the
     * clique's variables with the evidence. At a root it is the clique's potential, unnormalized.
     */
    Distribution distribution;
    /**
     * The normalized message the clique sent toward its root, or null at a root.
     */
    Distribution marginal;

    TreeNode(Distribution distribution, Distribution marginal)
    {
        this.distribution = distribution;
        this.marginal = marginal;
    }

}
