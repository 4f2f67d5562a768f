package com.selreto.inference;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of nodes, taken from a builder.
 */
final class ExpressionWrapper<T extends Expression>
{
    final List<T> nodes;

    ExpressionWrapper(ExpressionBuilder<T> builder)
    {
        this.nodes = new ArrayList<T>(builder.nodes);
    }
}
