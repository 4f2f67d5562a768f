package com.selreto.causal;

/**
 * Turns raw kind numbers into the two kind enums, and a node's content into the text that
 * CausalExpression.describe shows.
 */
final class ObjectFormatter
{
    private static final CausalExpressionContext[] causalKinds = CausalExpressionContext.values();

    private static final ExpressionContext[] kinds = new ExpressionContext[causalKinds.length];

    static
    {
        for (ExpressionContext kind : ExpressionContext.values())
        {
            kinds[kind.getValue()] = kind;
        }
    }

    private ObjectFormatter()
    {
    }

    /**
     * The CausalExpressionContext with the given raw kind number.
     */
    static CausalExpressionContext toKind(int rawKind)
    {
        return causalKinds[rawKind];
    }

    /**
     * The ExpressionContext with the given raw kind number.
     */
    static ExpressionContext kindOf(int rawKind)
    {
        return kinds[rawKind];
    }

    /**
     * A node's content is its raw kind; it is shown as the kind's name.
     */
    static StringBuilder format(int content)
    {
        return new StringBuilder(toKind(content).toString());
    }
}
