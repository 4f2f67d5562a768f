package com.selreto;

import java.util.EnumMap;
import java.util.Map;

/**
 * What a node holds for one distribution key: a distribution and an expression of each kind.
 */
final class NodeFlags {

    final Map<NodeDistributionKind, Distribution> distributions = new EnumMap<>(NodeDistributionKind.class);

    final Map<NodeDistributionKind, DistributionExpression> expressions = new EnumMap<>(NodeDistributionKind.class);
}
