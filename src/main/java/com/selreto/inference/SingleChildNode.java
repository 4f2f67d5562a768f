/*
 * Expression node wrapping one operand token on a TokenKind context; accept routes it to the
 * visitor's visitLiteralExpression.
 */
package com.selreto.inference;

final class SingleChildNode extends ExpressionNode
    {
           
        final SyntaxToken operand;

        SingleChildNode(TokenKind context, SyntaxToken operand)
        {
            super(context);
            this.operand = operand;
        }

        @Override
        public final <TResult>TResult accept(SyntaxVisitor<TResult> visitor)
        {
            return visitor.visitLiteralExpression(this);
        }

    
    }
