/*
 * Base visitor over the causal expression tree, with one visit overload per node type, and each
 * overload falls back to visitDefault, which returns null. Traversal starts at
 * visit(CausalExpression): a null node yields null, and otherwise node.accept(this) calls back the
 * overload for the node's own class. A subclass handles a node type by overriding that type's
 * non-final overload. Types whose overload is final can be handled only by overriding
 * visitDefault, which then applies to every unhandled type at once. The accept methods at the end
 * forward a node whose static type is already known straight to its overload.
 */
package com.selreto.causal;

abstract class ExpressionVisitor<TResult>
{
    /**
     * Entry point that accepts null. Overload resolution picks this method whenever the argument's
     * static type is CausalExpression, and accept then chooses the overload by runtime type.
     */
    public final TResult visit(CausalExpression node)
    {
        if (node == null)
        {
            // Skip since expression not present in the tree
            return null;
        }
        else
        {
            // Each node's accept calls visitor.visit(this), and because this is typed as the
            // node's own class, Java selects that class's overload. A node class without an
            // overload of its own would resolve to a supertype's overload. If that overload is
            // this one, accept would be called again and again.
            return node.accept(this);
        }
    }

    @SuppressWarnings({"MethodMayBeStatic", "UnusedParameters"})
    protected TResult visitDefault(CausalExpression node)
    {
        return null;
    }

    /**
     * An overridable overload like this one lets a subclass handle DualExpression on its own.
     */
    public TResult visit(DualExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(SimpleCausalExpression node)
    {
        return visitDefault(node);
    }

    /**
     * Final, so visitors see ConstantExpression only through visitDefault and must inspect the
     * node's runtime type there to treat it differently.
     */
    public final TResult visit(ConstantExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(PairedExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(WrappedStatement node)
    {
        return visitDefault(node);
    }

    public TResult visit(InterventionQueryExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(SubscriptExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(DualDeclaration node)
    {
        return visitDefault(node);
    }

    public final TResult visit(SequenceExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(ParameterizedCausalExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(BinaryWithTail node)
    {
        return visitDefault(node);
    }

    public TResult visit(ChoiceCausalExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(TypedValueExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(BinaryCausalExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(EmptyStatement node)
    {
        return visitDefault(node);
    }

    public final TResult visit(Token node)
    {
        return visitDefault(node);
    }

    public final TResult visit(LeafExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(IndexedExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(LocalDeclarationStatement node)
    {
        return visitDefault(node);
    }

    public TResult visit(CompositeExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(ParentSetQueryExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(ValueSequenceExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(BinaryExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(ReturnStatement node)
    {
        return visitDefault(node);
    }

    public TResult visit(UnaryCausalExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(ProjectionExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(NodeDistributionQuery node)
    {
        return visitDefault(node);
    }

    public final TResult visit(ValueSource node)
    {
        return visitDefault(node);
    }

    /**
     * TimeHolder's accept lands here, and because this overload is final it always defers to
     * visitDefault.
     */
    public final TResult visit(TimeHolder node)
    {
        return visitDefault(node);
    }

    public final TResult visit(CausalVisitable node)
    {
        return visitDefault(node);
    }

    public TResult visit(IdentifierName node)
    {
        return visitDefault(node);
    }

    public final TResult visit(NodeReferenceExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(NotExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(UnaryArgumentExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(OperandExpression node)
    {
        return visitDefault(node);
    }

    /**
     * Like Token and CausalVisitable above, SyntaxNode can be handled only through visitDefault,
     * since this overload is final.
     */
    public final TResult visit(SyntaxNode node)
    {
        return visitDefault(node);
    }

    public TResult visit(AssignmentExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(DistributionQueryExpression node)
    {
        return visitDefault(node);
    }

    public final TResult visit(CausalStateDistribution node)
    {
        return visitDefault(node);
    }

    /**
     * Non-final, so a subclass can read ExpressionSyntax's type field or its declarators here.
     */
    public TResult visit(ExpressionSyntax node)
    {
        return visitDefault(node);
    }

    public final TResult visit(AliasExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(ConditionalCausalExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(MemberAccess node)
    {
        return visitDefault(node);
    }

    public final TResult visit(NodeTerm node)
    {
        return visitDefault(node);
    }

    public final TResult visit(ArgumentExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(EvidencePropagator node)
    {
        return visitDefault(node);
    }

    public final TResult visit(TypedIdentifierExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(InExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(WrappedUnaryExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(BetweenExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(TripleExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(InvocationExpression node)
    {
        return visitDefault(node);
    }

    public TResult visit(SpecialMath node)
    {
        return visitDefault(node);
    }

    /**
     * Entry for the nodes built with an ExpressionContext kind: their accept calls accept(this),
     * which goes to the visit overload of the node's type.
     */
    public final TResult accept(BinaryWithTail node)
    {
        // node's static type is BinaryWithTail, so visit(node) resolves at compile time to
        // visit(BinaryWithTail). This skips the null check and the accept round trip of
        // visit(CausalExpression), so a null node reaches the overload unfiltered.
        return visit(node);
    }

    public final TResult accept(CompositeExpression node)
    {
        return visit(node);
    }

    public final TResult accept(ConstantExpression node)
    {
        return visit(node);
    }

    public final TResult accept(DualDeclaration node)
    {
        return visit(node);
    }

    public final TResult accept(DualExpression node)
    {
        return visit(node);
    }

    public final TResult accept(PairedExpression node)
    {
        return visit(node);
    }

    public final TResult accept(TripleExpression node)
    {
        return visit(node);
    }

    public final TResult accept(WrappedStatement node)
    {
        return visit(node);
    }

    public final TResult accept(WrappedUnaryExpression node)
    {
        return visit(node);
    }

    public final TResult accept(ArgumentExpression node)
    {
        return visit(node);
    }

    public final TResult accept(LeafExpression node)
    {
        return visit(node);
    }

    public final TResult accept(UnaryArgumentExpression node)
    {
        // Like every forwarder above, this one gives the overload's result unchanged, which is
        // null unless the overload or visitDefault is overridden.
        return visit(node);
    }
}
