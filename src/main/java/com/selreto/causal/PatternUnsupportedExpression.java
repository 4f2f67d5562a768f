/*
 * Rejects every visitor by throwing UnsupportedOperationException, so pattern syntax fails as soon
 * as it is visited.
 */
package com.selreto.causal;

class PatternUnsupportedExpression extends CausalExpression{

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        throw new UnsupportedOperationException("Pattern syntax not supported.");
    }
}
