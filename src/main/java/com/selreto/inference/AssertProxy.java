package com.selreto.inference;

/**
 * The Assert type, registered by ProxyTypes.
 */
@ExpressionTypePresent
final class AssertProxy
{
    private AssertProxy()
    {
    }
}
