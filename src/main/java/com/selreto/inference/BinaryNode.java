/*
 * Syntax-tree node built on a Context passed to ArgNode, holding two tokens, an Expression and an
 * ExpandNode; visitors reach it through accept, which routes to visitIfStatement.
 */
package com.selreto.inference;

final class BinaryNode extends ArgNode
    {
            
        final SyntaxToken first;
        final SyntaxToken second;
        final Expression op;
        final ExpandNode guard;

        BinaryNode(Context context, SyntaxToken first, SyntaxToken second, Expression op,ExpandNode guard, SyntaxToken semiToken)
        {
            super(context);
            this.first = first;
            this.second = second;
            this.op = op;
            this.guard = guard;
        }

        @Override
        public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
        {
            // Double dispatch: the visitor receives this node itself, so it can read first,
            // second, op and guard directly.
            return visitor.visitIfStatement(this);
        }

      
    }
