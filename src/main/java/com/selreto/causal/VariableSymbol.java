/*
 * LocalSymbol whose name is fixed at construction and returned by getName.
 */
package com.selreto.causal;

final class VariableSymbol implements LocalSymbol
{
    private String name;

    @Override
    public final String getName()
    {
        return this.name;
    }

    public VariableSymbol(String name, LocalSymbol symbol)
    {
        this.name = name;
    }
}
