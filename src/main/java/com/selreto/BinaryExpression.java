package com.selreto;

/**
 * An expression node holding a left and a right operand.
 */
final class BinaryExpression extends ExpressionNode {
    
    /**
     * Both operands are stored exactly as given, with no null check.
     */
    final Expression2 left;
    final Expression2 right;
    
    BinaryExpression(NetworkContext _type, Expression2 _left, Expression2 _right) {
        super(_type);
        left = _left;
        right = _right;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> _visitor) {
        // The static type of this selects the visitor's BinaryExpression overload.
        return _visitor.visit(this);
    }
}
