package com.selreto.inference;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the nodes of a list, first node first.
 */
final class ExpressionBuilder<T extends Expression>
{
    final List<T> nodes = new ArrayList<T>();

    ExpressionBuilder(T first)
    {
        nodes.add(first);
    }
}
