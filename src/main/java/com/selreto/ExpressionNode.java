/*
 * Abstract base for visitable nodes; it builds its base from the context's span, and describe
 * formats that same span.
 */
package com.selreto;

abstract class ExpressionNode extends Expression2 {

    ExpressionNode(NetworkContext context) {
        super(context.getSpan());

    }

    public final String describe() {
        return ExpressionFormatter.format(getSpan()).toString();
    }

    public abstract <TResult> TResult accept(ExpressionVisitor<TResult> visitor);

}
