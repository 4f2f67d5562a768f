/*
 * Builds noisy-OR starting tables and caches distributions by node and order. initNoisyOrTable
 * puts a table's tail contexts before its head contexts and passes them to fillNoisyOrTable, which
 * writes a one followed by zeros from the row chosen by each tail's extreme state. An instance
 * keeps one map per node index, creates each order's distribution on first request and returns
 * that same object on later requests.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DistributionCache {

	public static void initNoisyOrTable(Table table, Node node){
        List<VariableContext> tail = new ArrayList<VariableContext>();
        for (VariableContext context : table.getSortedVariables()) {
            VariableContext ctx = context;
            if (ctx.getHeadTail() == HeadTail.TAIL) {
                tail.add(ctx);
            }
        }

        // With no tail contexts the table is left unchanged. Heads are only appended after at
        // least one tail, so the accessor order is always tails first and then heads.
        if (tail.size() == 0) {
            return;
        }

        for (VariableContext context : table.getSortedVariables()) {
            VariableContext ctx = context;
            if (ctx.getHeadTail() == HeadTail.HEAD) {
                tail.add(ctx);
            }
        }

        fillNoisyOrTable(table, node, tail);
    }

    private static void fillNoisyOrTable(Table table, Node node, List<VariableContext> sorted) {
        int[] indices = new int[sorted.size()];
        int countHead = 1;

        for (int i = 0; i < indices.length; i++) {
            VariableContext context = sorted.get(i);

            // Any context with a time set stops the fill with UnsupportedOperationException.
            if (context.getTime() != null) {
                throw new UnsupportedOperationException();
            }

            if (context.getHeadTail() == HeadTail.TAIL) {
                Node parent = context.getVariable().getNode();
                Link link = null;
                // Finds the link from this tail's node into the table's node. Its noisy order
                // picks state index 0 for ASCENDING, or the last state for DESCENDING; for
                // example, 3 states give index 2.
                for (Link l : parent.getLinksOut()) {
                    Link ll = l;
                    if (ll.getTo() == node) {
                        link = ll;
                        break;
                    }
                }

                switch (link.getNoisyOrder()) {
                    case ASCENDING:
                        indices[i] = 0;
                        break;
                    case DESCENDING:
                        indices[i] = context.getVariable().getStates().size() - 1;
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            } else {
                // Heads add no index; countHead becomes the product of their state counts, so
                // heads with 2 and 3 states give 6.
                countHead *= context.getVariable().getStates().size();


            }
        }

        TableAccessor ta = new TableAccessor(table, sorted);
        int offset = ta.getRow(indices);

        // Writes countHead consecutive cells starting at the row offset; with countHead 6 they get
        // 1, 0, 0, 0, 0, 0.
        for (int i = 0; i < countHead; i++) {
            ta.set(offset + i, i == 0 ? 1.0 : 0.0);
        }
    }

    private List<Map<Integer,Distribution>> distributionsByNode;

    /**
     * One empty order map is created per node, so getDistribution needs each node's getIndex to be
     * below the node count at construction.
     */
    public DistributionCache(Network network) {
        distributionsByNode = new ArrayList<Map<Integer,Distribution>>(network.getNodes().size());
        for (int i = 0; i < network.getNodes().size(); i++) {
            distributionsByNode.add(new HashMap<Integer,Distribution>());
        }

    }

    public Distribution getDistribution(Node node, int order) {

        Map<Integer, Distribution> dictionary = distributionsByNode.get(node.getIndex());

        Distribution result = dictionary.get(order);

        if (result == null) {
            result = node.newDistribution(order);
            dictionary.put(order, result);

        }

        return result;
    }
}
