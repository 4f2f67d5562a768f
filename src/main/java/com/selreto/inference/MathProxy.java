package com.selreto.inference;

/**
 * The Math type, registered by ProxyTypes.
 */
@ExpressionTypePresent
final class MathProxy
{
    private MathProxy()
    {
    }
}
