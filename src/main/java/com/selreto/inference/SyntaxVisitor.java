/*
 * Double-dispatch visitor over the syntax tree. visit calls the node's accept, which calls back
 * the visitX method for that node class, and every visitX here falls back to visitDefault, which
 * returns null. Subclasses override the non-final methods to handle particular nodes. For node
 * classes whose visitX is final, overriding visitDefault is the only way to change the result.
 * Several parameter types have names unlike the syntax they stand for; for example,
 * SyntaxFactory.binaryExpression builds the SequenceNode that visitBinaryExpression takes.
 */
package com.selreto.inference;

abstract class SyntaxVisitor<TResult>
{
    public final TResult visit(NodeBase node) {
        // A null node gives null without calling visitDefault.
        return node == null ? null : node.accept(this);
    }

    /**
     * Overriding this changes the result for every node a subclass does not handle itself, the
     * final visitX methods included.
     */
    protected TResult visitDefault(NodeBase node) {
        return null;
    }

    public TResult visitClassDeclaration(ClassDeclarationSyntax node) {
        return visitDefault(node);
    }

    public TResult visitReturnStatement(ReturnNode node) {
        return visitDefault(node);
    }

    public final TResult visitDeclarationExpression(VisitableLeafNode node) {
        return visitDefault(node);
    }

    public final TResult visitAssignmentExpression(VisitableLeafVariable node) {
        return visitDefault(node);
    }

    /**
     * Takes the BranchNode that SyntaxFactory.elementAccessExpression builds.
     */
    public final TResult visitElementAccessExpression(BranchNode node) {
        return visitDefault(node);
    }

    public final TResult visitCatchClause(KeyedNode node) {
        return visitDefault(node);
    }

    /**
     * Takes the PlainNode that SyntaxFactory.emptyStatement builds.
     */
    public final TResult visitEmptyStatement(PlainNode node) {
        return visitDefault(node);
    }

    /**
     * Takes the ReferenceNode that SyntaxFactory.equalsValueClause builds.
     */
    public final TResult visitEqualsValueClause(ReferenceNode node) {
        return visitDefault(node);
    }

    public TResult visitExpressionStatement(ExpressionStatementSyntax node) {
        return visitDefault(node);
    }

    public TResult visitWhileStatement(WhileStatementSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitGenericName(GenericNameSyntax node) {
        return visitDefault(node);
    }

    public TResult visitIdentifierName(IdentifierNameSyntax node) {
        return visitDefault(node);
    }

    public TResult visitParameter(ParameterSyntax node) {
        return visitDefault(node);
    }

    public TResult visitInvocationExpression(InvocationExpressionSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitQueryExpression(QueryExpressionSyntax node) {
        return visitDefault(node);
    }

    /**
     * Takes the SingleChildNode from SyntaxFactory.literalExpression, including
     * ARG_LIST_EXPRESSION nodes.
     */
    public TResult visitLiteralExpression(SingleChildNode node) {
        return visitDefault(node);
    }

    public TResult visitIfStatement(BinaryNode node) {
        return visitDefault(node);
    }

    public TResult visitMemberAccessExpression(MemberAccessExpressionSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitReturnStatementNode(ReturnStatementSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitNameColon(NameColonSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitMethodDeclaration(MethodDeclarationSyntax node) {
        return visitDefault(node);
    }

    public TResult visitSwitchStatement(SwitchStatementSyntax node) {
        return visitDefault(node);
    }

    public TResult visitParameterList(ParameterListSyntax node) {
        return visitDefault(node);
    }

    public TResult visitPredefinedType(PredefinedTypeSyntax node) {
        return visitDefault(node);
    }

    public TResult visitPrefixUnaryExpression(PrefixUnaryExpressionSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitQualifiedName(QualifiedNameSyntax node) {
        return visitDefault(node);
    }

    public TResult visitPropertyDeclaration(PropertyDeclarationSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitArgumentList(ArgumentListSyntax node) {
        return visitDefault(node);
    }

    public final TResult visitObjectCreation(ObjectCreationSyntax node) {
        return visitDefault(node);
    }

    public TResult visitArrayType(ArrayTypeSyntax node) {
        return visitDefault(node);
    }

    public TResult visitTupleType(TupleTypeSyntax node) {
        return visitDefault(node);
    }

    /**
     * ArgumentSyntax.accept routes here, and being final, argument nodes reach subclasses only
     * through visitDefault.
     */
    public final TResult visitArgument(ArgumentSyntax node) {
        return visitDefault(node);
    }

    /**
     * SyntaxToken.accept routes every token here, so token handling also goes through
     * visitDefault.
     */
    public final TResult visitSyntaxToken(SyntaxToken node) {
        return visitDefault(node);
    }

    /**
     * Takes the LeafQuery that SyntaxFactory.thisExpression builds.
     */
    public final TResult visitThisExpression(LeafQuery node) {
        return visitDefault(node);
    }

    public final TResult visitParenthesizedExpression(DistributionQuery node) {
        return visitDefault(node);
    }

    public final TResult visitTypeArgumentList(JoinQuery node) {
        return visitDefault(node);
    }

    /**
     * Takes the ExpandNode from SyntaxFactory.variableDeclaration.
     */
    public TResult visitVariableDeclaration(ExpandNode node) {
        return visitDefault(node);
    }

    /**
     * Takes the JoinNode that SyntaxFactory.variableDeclarator builds.
     */
    public final TResult visitVariableDeclarator(JoinNode node) {
        return visitDefault(node);
    }

    public TResult visitTypeParameterList(BinaryNode2 node) {
        return visitDefault(node);
    }

    public final TResult visitForStatement(UnaryNode node) {
        return visitDefault(node);
    }

    public final TResult visitCastExpression(ListNode node) {
        return visitDefault(node);
    }

    public final TResult visitConstructorDeclaration(ReferenceNode2 node) {
        return visitDefault(node);
    }

    public TResult visitLocalDeclaration(ConditionNode node) {
        return visitDefault(node);
    }

    public TResult visitBinaryExpression(SequenceNode node) {
        return visitDefault(node);
    }

    /**
     * Takes the ResultNode that SyntaxFactory.block builds.
     */
    public TResult visitBlock(ResultNode node) {
        return visitDefault(node);
    }

    public final TResult visitBracketedArgumentList(GroupNode node) {
        return visitDefault(node);
    }

    public TResult visitAttribute(LeafNode2 node) {
        return visitDefault(node);
    }

    /**
     * Takes the WrapperNode from SyntaxFactory.caseSwitchLabel.
     */
    public TResult visitCaseSwitchLabel(WrapperNode node) {
        return visitDefault(node);
    }

    public TResult visitLambdaExpression(ChoiceNode node) {
        return visitDefault(node);
    }

    /**
     * Takes the EmptyNode that SyntaxFactory.conditionalAccessExpression builds.
     */
    public final TResult visitConditionalAccessExpression(EmptyNode node) {
        return visitDefault(node);
    }

    public TResult visitElseClause(TripleNode node) {
        return visitDefault(node);
    }
}
