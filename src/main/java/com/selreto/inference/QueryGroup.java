package com.selreto.inference;

import java.util.List;

/**
 * A query and the branches it is answered by (the leaf-utility queries of the light policy
 * update). Its static side builds the declaration nodes CallStackScope needs.
 */
final class QueryGroup
{
    private QueryDistribution distribution;

    private List<QueryBranch> children;

    public final QueryDistribution getDistribution()
    {
        return distribution;
    }

    public final void setDistribution(QueryDistribution value)
    {
        distribution = value;
    }

    public final List<QueryBranch> getChildren()
    {
        return children;
    }

    public final void setChildren(List<QueryBranch> value)
    {
        children = value;
    }

    /**
     * A name is its identifier token.
     */
    static Token identifierName(Token identifier)
    {
        return identifier;
    }

    /**
     * A literal is its token.
     */
    static Token literalExpression(TokenKind kind, Token token)
    {
        return token;
    }

    /**
     * An equals-value clause is the value it assigns.
     */
    static Expression equalsValueClause(Token equalsToken, Expression value)
    {
        return value;
    }

    /**
     * A declarator of the given name and initial value; the argument list is not kept.
     */
    static DeclaratorNode variableDeclarator(Token identifier, Expression argumentList, Expression initializer)
    {
        return new DeclaratorNode(identifier, initializer);
    }

    /**
     * A declaration of variables of the given type.
     */
    static Expression invocationExpression(Expression type, ExpressionWrapper<DeclaratorNode> declarators)
    {
        return new Declaration(type, declarators);
    }

    /**
     * A variable declaration: a type and its declarators.
     */
    static final class Declaration extends Expression
    {
        final Expression type;

        final ExpressionWrapper<DeclaratorNode> declarators;

        Declaration(Expression type, ExpressionWrapper<DeclaratorNode> declarators)
        {
            super(declarators.nodes.size());
            this.type = type;
            this.declarators = declarators;
        }
    }
}
