package com.selreto.causal;

/**
 * A symbol the evaluator's scopes hold: a proxy type, a namespace or a variable. An
 * implementation overrides getName or getText; each by default returns the other.
 */
interface LocalSymbol
{
    default String getName()
    {
        return getText();
    }

    default String getText()
    {
        return getName();
    }
}
