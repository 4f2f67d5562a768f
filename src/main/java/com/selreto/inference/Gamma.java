package com.selreto.inference;

/**
 * The Gamma distribution type, registered by ProxyTypes under its name.
 */
@ExpressionTypePresent
final class Gamma
{
    private Gamma()
    {
    }
}
