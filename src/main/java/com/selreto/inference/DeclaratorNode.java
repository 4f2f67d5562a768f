package com.selreto.inference;

/**
 * A variable declarator: the declared name and its initial value.
 */
final class DeclaratorNode extends Expression
{
    final Token identifier;

    final Expression initializer;

    DeclaratorNode(Token identifier, Expression initializer)
    {
        super(1);
        this.identifier = identifier;
        this.initializer = initializer;
    }
}
