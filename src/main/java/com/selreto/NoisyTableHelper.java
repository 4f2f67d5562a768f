package com.selreto;

import java.util.List;

/**
 * Initial values of the distributions of noisy nodes.
 */
final class NoisyTableHelper {

    private NoisyTableHelper() {
    }

    /**
     * Initializes a noisy node's distribution for one parent: when the parent is in the state that
     * has no effect (the first for an ascending noisy order, the last for a descending one), the
     * node is in its first state.
     *
     * @param contexts the contexts of the table, the parent's as tails.
     */
    static void initialize(Table table, Node node, List<VariableContext> contexts) {
        int index = 0;
        for (VariableContext c : contexts) {
            if (c.isTail()) {
                Link link = null;
                for (Link l : node.getLinksIn()) {
                    if (l.getFrom() == c.getVariable().getNode()) {
                        link = l;
                    }
                }
                int position = table.getSortedVariables().indexOf(c.getVariable(), c.getTime());
                if (link != null && link.getNoisyOrder() == NoisyOrder.DESCENDING) {
                    index += table.stateRepeat(position) * (table.stateCount(position) - 1);
                }
            }
        }
        table.set(index, 1.0);
    }
}
