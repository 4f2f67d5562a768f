/*
 * Chains symbol tables: each scope maps names to LocalSymbol and defers to its parent for names it
 * lacks, so lookups walk outward until a match is found or the outermost scope has been searched.
 */
package com.selreto.causal;

import com.selreto.ExpressionException;

import java.util.HashMap;
import java.util.Map;

/** Keeps track of local variable and parameter symbols, including which block they are in
 */
final class Scope
{
    private Map<String, LocalSymbol> symbols = new HashMap<String, LocalSymbol>();

    private Scope parent;

    public Scope(String typeName, Scope enclosingScope)
    {
        // typeName is only checked to be non-empty; a null enclosingScope makes this the outermost
        // scope.
        if (CausalUtils.isNullOrEmpty(typeName))
            {
                throw new IllegalArgumentException("name cannot be empty");
            }

        parent = enclosingScope;
    }

    public final void declare(LocalSymbol local)
    {
        // The lookup covers this scope and every enclosing one, so a name already declared here or
        // in any parent throws, and shadowing is never allowed.
        LocalSymbol found = lookup(local.getName(), false);

        if (found != null)
            {
                throw new ExpressionException("A local or parameter named [" + local.getName() + "] cannot be declared in this scope because that name is used in an enclosing local scope to define a local or parameter.");
            }

        symbols.put(local.getName(), local);
    }

    public final LocalSymbol lookup(String identifierText, boolean throwIfNotFound)
    {
        LocalSymbol symbol;
        if ((symbol = symbols.get(identifierText)) != null)
            {
                return symbol;
            }

        // Parent lookups never throw, so any error is raised once, at the scope where the search
        // began.
        if (parent != null && ((symbol = parent.lookup(identifierText, false)) != null))
            {
                return symbol;
            }

        if (throwIfNotFound)
            {
                throw new ExpressionException("Symbol [" + identifierText + "] not found.");
            }

        // Null when the name is absent everywhere and throwIfNotFound is false.
        return symbol;
    }


}
