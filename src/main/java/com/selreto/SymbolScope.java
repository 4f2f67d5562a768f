package com.selreto;

import java.util.HashMap;
import java.util.Map;

/**
 * A scope for symbols.
 * Used internally by expression parser
 * @hidden
 */
final class SymbolScope {

    private Map<String,Symbol> symbols = new HashMap<>();
    
    private SymbolScope parent;

    public SymbolScope(String _name, SymbolScope _parent) {
        // The name is only validated and is never kept, so scopes cannot be told apart by name.
        if( NetworkHelper.isEmpty(_name)) {
            throw new IllegalArgumentException("name cannot be empty");
        }
        parent = _parent;
    }

    // adds symbol to current scope, throws exception if the name is already bound in this scope or an enclosing one
    public final void declare(Symbol _symbol) {
        // This search covers enclosing scopes too, so an inner scope can never shadow an outer
        // name.
        Symbol s = lookup(_symbol.getName(), false);
        if (s != null) {
            throw new ExpressionException("A local or parameter named [" + _symbol.getName() + "] cannot be declared in this scope because that name is used in an enclosing local scope to define a local or parameter.");
        }
        // Any name that reaches this line is bound in no visible scope, so the put never
        // overwrites an entry.
        symbols.put(_symbol.getName(), _symbol);
    }

    // looks the name up in this scope, then in enclosing scopes; returns null if not found unless asked to throw
    public final Symbol lookup(String _name, boolean _throwIfNotFound) {
        Symbol symbol;

        if( (symbol = symbols.get(_name)) != null )
        {
            return symbol;
        }
        else if (parent != null && (symbol = parent.lookup(_name, false)) != null ) {
            return symbol;
        }

        if( _throwIfNotFound ) {
            throw new ExpressionException("Symbol [" + _name + "] not found.");
        }

        // Always null here: the name was found in no scope.
        return symbol;
    }
}
