package com.selreto.causal;

/**
 * A proxy class that expressions may name, under the name they use for it.
 */
final class NamedProxyType implements LocalSymbol
{
    private final String name;

    private final Class<?> type;

    NamedProxyType(String name, Class<?> type)
    {
        this.name = name;
        this.type = type;
    }

    @Override
    public final String getName()
    {
        return name;
    }

    public final Class<?> getType()
    {
        return type;
    }
}
