package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.PropagationMethod;
import com.selreto.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * The cliques of a propagated relevance tree, with the log likelihood the tree accounts for.
 */
final class DistributionGroup
{

    final List<TreeNode> nodes = new ArrayList<>();
    double logLikelihood;

    /**
     * Normalizes each clique's distribution: under sum propagation its table sums to 1, under max
     * propagation its largest value is 1. A table of zeros is left as it is.
     */
    void applyMethod(PropagationMethod method)
    {
        for (TreeNode node : nodes)
        {
            normalize(node.distribution, method);
        }
    }

    static void normalize(Distribution distribution, PropagationMethod method)
    {
        Table table = distribution.getTable();
        double scale = 0;
        for (int i = 0; i < table.size(); i++)
        {
            scale = method == PropagationMethod.MAX ? Math.max(scale, table.get(i)) : scale + table.get(i);
        }
        if (scale > 0)
        {
            table.multiplyInPlace(1 / scale);
        }
    }

}
