package com.selreto.causal;

/**
 * The kind the evaluator switches on, for the kind of a token or node. CausalIdentifier.getKind
 * already gives it as a CausalExpressionContext, the enum the evaluator's switches name, so the
 * kind passes unchanged.
 */
final class KindConverter
{
    private KindConverter()
    {
    }

    static CausalExpressionContext toKind(CausalExpressionContext kind)
    {
        return kind;
    }
}
