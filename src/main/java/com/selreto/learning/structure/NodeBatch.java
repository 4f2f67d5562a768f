/*
 * Collects Edge nodes with a running total of their parameter counts. flush passes the whole batch
 * to a consumer and then empties it. It runs when forced, or when the node count or estimated
 * memory reaches a limit.
 */
package com.selreto.learning.structure;

import java.util.ArrayList;
import java.util.List;

final class NodeBatch {
    public final int size() {
        return nodes.size();
    }

    public final int indexOfNode(Edge node) {
        return nodes.indexOf(node);
    }

    private List<Edge> nodes = new ArrayList<Edge>();

    public final void addNode(Edge node) {
        nodes.add(node);
        // Counts parameters, not nodes.
        totalWeight += node.getParameterCount();
    }

    public final Edge getNode(int i) {
        return nodes.get(i);
    }

    /**
     * Total param count for all Nodes .
     */
    private long totalWeight;

    public final void flush(ItemConsumer<NodeBatch> action,
                            boolean force, long maxNodeBatchSize, Double maxBatchGB) {

        if (force) {
            // A forced flush of an empty batch never calls the consumer.
            if (nodes.size() <= 0) {
                return ;
            }
        } else {

            boolean filteredOverMaxSize = false;

            if (maxBatchGB != null) {
                // Each parameter is taken as 8 bytes. For example, 134,217,728 parameters give 1.0
                // GB, so a limit of 1.0 triggers.
                double bytes = totalWeight * 8.0;
                double gb = bytes / (1024.0 * 1024 * 1024);
                if (gb >= maxBatchGB) {
                    filteredOverMaxSize = true;
                }
            }

            if (nodes.size() < maxNodeBatchSize && !filteredOverMaxSize) {
                return ;
            }
        }

        action.invoke(this);

        // Clearing runs after invoke, so the consumer sees the nodes only during that call.
        nodes.clear();
        totalWeight = 0;
    }
}
