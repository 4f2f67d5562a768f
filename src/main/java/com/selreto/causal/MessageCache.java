package com.selreto.causal;

/**
 * Switch label built with an ExpressionContext kind.
 */
abstract class MessageCache extends AbstractExpression
{
    MessageCache(ExpressionContext context)
    {
        super(ObjectFormatter.toKind(context.getValue()));
    }
}
