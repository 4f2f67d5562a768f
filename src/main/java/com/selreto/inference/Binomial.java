package com.selreto.inference;

/**
 * The Binomial distribution type, registered by ProxyTypes under its name.
 */
@ExpressionTypePresent
final class Binomial
{
    private Binomial()
    {
    }
}
