package com.selreto.inference;

/**
 * The Beta distribution type, registered by ProxyTypes under its name.
 */
@ExpressionTypePresent
final class Beta
{
    private Beta()
    {
    }
}
