package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The states of a variable. State names are unique within a variable. Each change is reported to
 * the variable's node, which clears its distributions and tells the network.
 *
 * @see Variable#getStates()
 */
public final class StateCollection extends AbstractList<State> {

    private final Variable variable;

    private final List<State> states = new ArrayList<>();

    private final NameIndex<State> nameIndex = new NameIndex<>();

    StateCollection(Variable variable) {
        this.variable = variable;
    }

    /**
     * Gets the variable the states belong to.
     */
    public final Variable getVariable() {
        return variable;
    }

    @Override
    public final int size() {
        return states.size();
    }

    @Override
    public final State get(int index) {
        return states.get(index);
    }

    /**
     * Returns the state with the specified name, or null.
     */
    public final State get(String name) {
        return nameIndex.find(name);
    }

    /**
     * Returns the state with the specified name.
     *
     * @throws IllegalArgumentException the state is not found and throwIfNotFound is true.
     */
    public final State get(String name, boolean throwIfNotFound) {
        State state = nameIndex.find(name);
        if (state == null && throwIfNotFound) {
            throw new IllegalArgumentException(String.format("State [%s] not found in variable [%s].", name, variable.getName()));
        }
        return state;
    }

    /**
     * Inserts a state. The state must not belong to a variable, and its name must be free.
     */
    @Override
    public final void add(int index, State state) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        if (state.getVariable() != null) {
            throw new IllegalArgumentException("The state already belongs to a variable.");
        }
        nameIndex.reserve(state.getName(), false);
        if (index < 0 || index > states.size()) {
            throw new IndexOutOfBoundsException("index");
        }
        notifyNode(index, state, null, CollectionAction.ADD, false);
        states.add(index, state);
        nameIndex.put(state.getName(), state, false);
        state.setVariable(variable);
        reindex(index);
        notifyNode(index, state, null, CollectionAction.ADD, true);
    }

    /**
     * Removes the state at the specified index.
     */
    @Override
    public final State remove(int index) {
        State state = states.get(index);
        notifyNode(index, null, state, CollectionAction.REMOVE, false);
        states.remove(index);
        nameIndex.release(state.getName());
        state.setVariable(null);
        state.setIndex(-1);
        reindex(index);
        notifyNode(index, null, state, CollectionAction.REMOVE, true);
        return state;
    }

    @Override
    public final void clear() {
        for (int n = states.size() - 1; n >= 0; n--) {
            remove(n);
        }
    }

    private void reindex(int from) {
        for (int n = from; n < states.size(); n++) {
            states.get(n).setIndex(n);
        }
    }

    private void notifyNode(int index, State add, State remove, CollectionAction action, boolean afterChange) {
        Node node = variable.getNode();
        if (node != null) {
            node.onStatesCollectionChanged(this, index, add, remove, action, afterChange);
        }
    }
}
