package com.selreto.causal;

// Text comes from the left identifier; name and value come from the right one
final class QualifiedIdentifier extends Identifier
{
    private CausalExpressionContext tokenType;
    private String qualifier;

    QualifiedIdentifier(CausalExpressionContext e, String leftIdentifier, String rightIdentifier)
    {
        super(leftIdentifier);
        this.tokenType = e;
        this.qualifier = rightIdentifier;
    }

    /**
     * Returns the context given to the constructor, not the fixed identifier type set by the super
     * constructor.
     */
    @Override
    public final CausalExpressionContext getTokenType()
    {
        return tokenType;
    }

    @Override
    public final String getName()
    {
        return qualifier;
    }

    @Override
    public final Object getValue()
    {
        return qualifier;
    }
}
