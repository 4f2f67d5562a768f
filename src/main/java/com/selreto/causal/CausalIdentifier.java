package com.selreto.causal;

/**
 * Root of every node and token of the causal expression language: holds its raw kind number, the
 * number CausalExpressionContext and ExpressionContext share.
 */
abstract class CausalIdentifier
{
    private final int rawKind;

    CausalIdentifier(int rawKind)
    {
        this.rawKind = rawKind;
    }

    final int getRawKind()
    {
        return rawKind;
    }

    /**
     * The raw kind number, as the parser reads it.
     */
    final int rawKind()
    {
        return rawKind;
    }

    final CausalExpressionContext getKind()
    {
        return ObjectFormatter.toKind(rawKind);
    }

    /**
     * What describe shows of this node: its raw kind.
     */
    final int getContent()
    {
        return rawKind;
    }

    /**
     * A list node holds its elements in slots (see NodeChain).
     */
    final boolean isList()
    {
        return rawKind == CausalExpressionContext.LIST.getValue();
    }
}
