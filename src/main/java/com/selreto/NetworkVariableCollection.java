package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The variables of a network, ordered by node and then by position in the node; each variable's
 * index is its position. Variable names are unique within a network.
 *
 * @see Network#getVariables()
 */
public final class NetworkVariableCollection extends AbstractList<Variable> {

    private final Network network;

    private final List<Variable> variables = new ArrayList<>();

    private final NameIndex<Variable> nameIndex = new NameIndex<>();

    NetworkVariableCollection(Network network) {
        this.network = network;
    }

    @Override
    public final int size() {
        return variables.size();
    }

    @Override
    public final Variable get(int index) {
        return variables.get(index);
    }

    /**
     * Returns the variable with the specified name, or null.
     */
    public final Variable get(String name) {
        return nameIndex.find(name);
    }

    /**
     * Returns the variable with the specified name.
     *
     * @throws IllegalArgumentException the variable is not found and throwIfNotFound is true.
     */
    public final Variable get(String name, boolean throwIfNotFound) {
        Variable variable = nameIndex.find(name);
        if (variable == null && throwIfNotFound) {
            throw new IllegalArgumentException(String.format("Variable [%s] not found.", name));
        }
        return variable;
    }

    @Override
    public final boolean contains(Object obj) {
        return obj instanceof Variable && ((Variable) obj).getNode() != null && ((Variable) obj).getNode().getNetwork() == network;
    }

    /**
     * Checks that the name can be given to a variable: it is not empty and is free.
     */
    final void validateName(String name) {
        nameIndex.reserve(name, false);
    }

    /**
     * Inserts a variable of a node in the network, after the previous variable of the node, or
     * before the variables of later nodes when previous is null.
     */
    final void insertVariable(Variable variable, Node node, Variable previous) {
        int index = 0;
        if (previous != null) {
            index = previous.getIndex() + 1;
        } else {
            while (index < variables.size() && variables.get(index).getNode().getIndex() < node.getIndex()) {
                index++;
            }
        }
        validateName(variable.getName());
        network.onVariableCollectionChanged(index, variable, null, CollectionAction.ADD, false);
        variables.add(index, variable);
        nameIndex.put(variable.getName(), variable, false);
        reindex(index);
        network.onVariableCollectionChanged(index, variable, null, CollectionAction.ADD, true);
    }

    final void removeVariable(Variable variable) {
        int index = variable.getIndex();
        network.onVariableCollectionChanged(index, null, variable, CollectionAction.REMOVE, false);
        variables.remove(index);
        nameIndex.release(variable.getName());
        variable.setIndex(-1);
        reindex(index);
        network.onVariableCollectionChanged(index, null, variable, CollectionAction.REMOVE, true);
    }

    final void renameVariable(Variable variable, String oldName, String newName) {
        nameIndex.rename(variable, oldName, newName);
    }

    private void reindex(int from) {
        for (int n = from; n < variables.size(); n++) {
            variables.get(n).setIndex(n);
        }
    }
}
