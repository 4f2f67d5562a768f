package com.selreto.inference;

import com.selreto.State;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

@ExpressionTypePresent
final class StatesProxy {
    /**
     * Returns the <code>Count</code> of <code>StateProxy</code> in this collection.
     */
    @ExpressionMemberPresent
    public final int Count;
    private List<StateProxy> stateProxies = new ArrayList<>();
    private Variable variable;

    /**
     * Creates a new <code>StatesProxy</code> instance.
     * 
     * @param variable the variable
     * @param variableProxy the variable proxy
     */
    StatesProxy(final Variable variable, final VariableProxy variableProxy) {
        this.variable = variable;
        // One proxy is added per state in state order, so a proxy's list position equals its
        // state's index. Count is fixed here, so later changes to the variable's states are not
        // reflected.
        for (State s : variable.getStates()) {
            this.stateProxies.add(new StateProxy(s, variableProxy));
        }
        this.Count = variable.getStates().size();
    }

    /**
     * Returns a <code>StateProxy</code> by index.
     * 
     * @param ix the index
     * @return the state proxy
     */
    @ExpressionMemberPresent
    public final StateProxy Get(final int ix) {
        return this.stateProxies.get(ix);
    }

    /**
     * Returns a <code>StateProxy</code> by name.
     * 
     * @param name the state name
     * @param throwIfNotFound if true, throws an exception if not found otherwise return null
     * @return the state proxy - or null
     */
    @ExpressionMemberPresent
    public final StateProxy Get(final String name, final boolean throwIfNotFound) {
        // The name is resolved on the variable, then mapped through getIndex, which relies on the
        // proxies being built in state order.
        State value = this.variable.getStates().get(name, throwIfNotFound);
        if (value == null) {
            return null;
        }
        return this.stateProxies.get(value.getIndex());
    }

    /**
     * Gets the first state in the collection.
     * 
     * @return the first state proxy
     */
    @ExpressionMemberPresent
    public final StateProxy First() {
        // Throws IndexOutOfBoundsException when the variable has no states; Last does the same.
        return this.stateProxies.get(0);
    }

    /**
     * Gets the last state in the collection.
     * 
     * @return the last state proxy
     */
    @ExpressionMemberPresent
    public final StateProxy Last() {
        return this.stateProxies.get(this.stateProxies.size() - 1);
    }

}
