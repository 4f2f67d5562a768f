/*
 * Abstract base for declaration nodes that expose the token naming them.
 */
package com.selreto.causal;

abstract class NamedDeclaration extends AbstractCausalNode
{
    NamedDeclaration(CausalExpressionContext e)
    {
        super(e);
    }

    public abstract Token getToken();
}
