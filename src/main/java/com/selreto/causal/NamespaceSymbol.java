package com.selreto.causal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named group of symbols, reached in an expression as Namespace.Member.
 */
final class NamespaceSymbol implements LocalSymbol
{
    private final String name;

    private final Map<String, LocalSymbol> members = new HashMap<String, LocalSymbol>();

    /**
     * Members are kept by name; a later member replaces an earlier one of the same name.
     */
    NamespaceSymbol(String name, List<LocalSymbol> members)
    {
        this.name = name;
        for (LocalSymbol member : members)
        {
            this.members.put(member.getName(), member);
        }
    }

    @Override
    public final String getName()
    {
        return name;
    }

    public final Map<String, LocalSymbol> getMembers()
    {
        return members;
    }
}
