/*
 * Mutable per-token record of text, contexts and typed values; fields that are never set stay
 * zero, false or null.
 */
package com.selreto.causal;

final class TokenValue
{
    CausalExpressionContext startContext;
    CausalExpressionContext endContext;
    String text;
    ElementType elementType;
    boolean hasValue;
    String rawText;
    char symbol;
    int intValue;
    long longValue;
    double doubleValue;
    boolean boolValue;
}
