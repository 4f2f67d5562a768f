/*
 * Value expression built from an opening and closing bracket; neither token is stored, and only
 * the context reaches the base.
 */
package com.selreto.causal;

final class DualExpression extends ValueExpression
{

    DualExpression(ExpressionContext context, ExpressionType openBrac, ExpressionType closeBrac) {

        super(context);

    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
