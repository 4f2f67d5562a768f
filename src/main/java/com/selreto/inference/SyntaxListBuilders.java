/*
 * Makes list builders: each call creates a fresh ten-slot SyntaxListBuilder and, for the typed and
 * separated variants, wraps it in the matching generic wrapper.
 */
package com.selreto.inference;

final class SyntaxListBuilders
{
    static SyntaxListBuilder createBuilder() {
        return new SyntaxListBuilder(10);
    }

    final <TNode extends Expression> TypedSyntaxListBuilder<TNode> createTypedBuilder() {
        SyntaxListBuilder rawBuilder = createBuilder();
        return new TypedSyntaxListBuilder<TNode>(rawBuilder);
    }

    final <TNode extends Expression> SeparatedListBuilder<TNode> createSeparatedBuilder() {
        return new SeparatedListBuilder<TNode>(createBuilder());
    }
}
