package com.selreto;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A view of a node's expressions of one kind, with an entry for every key.
 */
final class EntryView extends AbstractMap<NodeDistributionKey, DistributionExpression> {

    private final NodeDistributionExpressions owner;

    private final TreeMap<NodeDistributionKey, NodeFlags> lookup;

    private final NodeDistributionKind kind;

    EntryView(NodeDistributionExpressions owner, TreeMap<NodeDistributionKey, NodeFlags> lookup, NodeDistributionKind kind) {
        this.owner = owner;
        this.lookup = lookup;
        this.kind = kind;
    }

    /**
     * Returns the entries as they stand now, in key order.
     */
    @Override
    public final Set<Map.Entry<NodeDistributionKey, DistributionExpression>> entrySet() {
        Map<NodeDistributionKey, DistributionExpression> entries = new LinkedHashMap<>();
        for (NodeDistributionKey key : lookup.keySet()) {
            entries.put(key, owner.get(key, kind));
        }
        return entries.entrySet();
    }
}
