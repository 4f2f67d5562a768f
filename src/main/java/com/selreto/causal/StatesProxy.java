/*
 * Wraps a variable's states as StateProxy objects, built once in the constructor in the order
 * getStates iterates them, and looks them up by position or by name.
 */
package com.selreto.causal;

import com.selreto.State;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy for node states.
 */
@ExpressionTypePresent
final class StatesProxy {

    StatesProxy(/* @in */ Variable source, /* @in */ VariableProxy variableProxy) {
        this.variable = source;
        for (State state : source.getStates()) {
            stateProxies.add(new StateProxy(state, variableProxy));
        }
        this.Count = source.getStates().size();
    }

    @ExpressionMemberPresent
    public final int Count;

    @ExpressionMemberPresent
    public final StateProxy Get(/* @in */ int ix) {
        // Lookups by index, First and Last all depend on the list order; for a variable with no
        // states, First and Last throw from ArrayList.get.
        return stateProxies.get(ix);
    }

    @ExpressionMemberPresent
    public final StateProxy Get(/* @in */ String name, /* @in */ boolean throwIfNotFound) {
        State state = this.variable.getStates().get(name, throwIfNotFound);
        // Name lookup asks the variable's own states and then uses that state's index into the
        // proxy list, which requires each state's index to equal its iteration position. A null
        // from the lookup is returned as null.
        return state == null ? null : stateProxies.get(state.getIndex());
    }

    @ExpressionMemberPresent
    public final StateProxy First() {
        return stateProxies.get(0);
    }

    @ExpressionMemberPresent
    public final StateProxy Last() {
        return stateProxies.get(stateProxies.size() - 1);
    }

    private List<StateProxy> stateProxies = new ArrayList<>();

    private Variable variable;
}
