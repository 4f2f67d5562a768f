package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the collection of variables associated with a node.
 *
 * @see Node#getVariables()
 * @see Variable
 * @see VariableValueType
 * @see VariableKind
 */
@SuppressWarnings("JavaDoc")
public final class NodeVariableCollection extends AbstractList<Variable> {

    /**
     * Initial variables go through add, so they face the same checks as later additions. A null
     * list gives an empty collection.
     */
    NodeVariableCollection(Node node, List<Variable> variables) {
        super();
        this.node = node;
        if (variables != null) {
            this.variables = new ArrayList<>(variables.size());
            for (int n = 0, l = variables.size(); n < l; n++) {
                add(variables.get(n));
            }
        } else {
            this.variables = new ArrayList<>();
        }
    }

    /**
     * The name index serves lookups by name, and the list keeps order. add and remove keep the two
     * in step.
     */
    private NameIndex<Variable> nameIndex = new NameIndex<>();
    private List<Variable> variables;
    private Node node;

    /**
     * Gets the node where this collection belongs.
     *
     * @return Node where this collection belongs.
     */
    public final Node getNode() {
        return node;
    }

    /**
     * Returns the number of values in the collection.
     *
     * @return Number of variables in the collection.
     */
    @Override
    public final int size() {
        return variables.size();
    }

    @Override
    public final int indexOf(Object obj) {
        // Null and non-Variable arguments give -1.
        Variable item = obj instanceof Variable ? (Variable)obj : null;
        if (item == null) {
            return -1;
        }

        // Quick rejection: a variable owned by another node cannot be in this list.
        if (item.getNode() != node) {
            return -1;
        }

        // Search for the item (slow if the collection is extremely large)
        int count = variables.size();
        for (int n = 0; n < count; n++) {
            // Matches by reference, not by equals().
            if (variables.get(n) == item) {
                return n;
            }
        }

        return -1;
    }

    /**
     * Determines whether an <see cref="Variable" /> object is located in the collection.
     *
     * @param obj The <see cref="Variable" /> object to locate.
     *
     * @return True if the object is a variable belonging to this collection's node; otherwise, false.
     */
    @Override
    public final boolean contains(Object obj) {
        // No scan is done. This works because add sets the variable's node and remove clears it.
        Variable item = obj instanceof Variable ? (Variable)obj : null;
        if (item == null) {
            return false;
        }
        return item.getNode() == node;
    }

    /**
     * Adds an <see cref="Variable" /> to the node at the specified
     * <paramref name="index" />. This collection must not already contain the
     * specified Variable.
     *
     * @param index The index at which to insert the specified object.
     * @param item The <see cref="Variable" /> object to be added to this collection.
     *
     * @throws UnsupportedOperationException Temporal/initial/terminal nodes cannot have function variables. Multiple variables in a node containing a utility variable is not supported. Multiple variables in a node containing a function variable is not supported. Mixed continuous and discrete variables are not supported.
     * @throws IllegalArgumentException The variable is null or already part of a node.
     * @throws IllegalArgumentException Utility variables cannot have continuous parents. Function nodes cannot have non-function children.
     * @throws IllegalArgumentException Nodes containing any continuous variables cannot have child nodes containing any discrete variables.  Instead, the link can be reversed (if appropriate), or a latent discrete parent added and linked to instead, or the continuous variable can be discretized.
     */
    @Override
    public final void add(int index, Variable item) {
        if (item == null) {
            throw new IllegalArgumentException("variables cannot be null");
        }

        if (item.getNode() != null) {
            throw new IllegalArgumentException("variable already belongs to a node");
        }

        // Function variables are only allowed in contemporal nodes.
        if (item.getKind() == VariableKind.FUNCTION) {
            if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Temporal/initial/terminal nodes do not support function variables.");
            }
        }

        NodeDistributionOptions.checkVariable(node.getDistributionOptions().getNoisyType(), item);

        boolean utility = false;
        boolean function = false;

        // A node holding a single utility or function variable accepts no second variable. A
        // utility or function item is accepted only into an empty node.
        if (variables.size() == 1) {
            if (variables.get(0).getKind() == VariableKind.UTILITY) {
                utility = true;
            }
            if (variables.get(0).getKind() == VariableKind.FUNCTION) {
                function = true;
            }
        }
        if (variables.size() > 0) {
            if (item.getKind() == VariableKind.UTILITY) {
                if (variables.size() > 0) {
                    utility = true;
                }
            } else if (item.getKind() == VariableKind.FUNCTION) {
                if (variables.size() > 0) {
                    function = true;
                }
            }
        }

        if (utility) {
            throw new UnsupportedOperationException("Multiple variables in a node containing a utility variable is not supported.");
        }

        if (function) {
            throw new UnsupportedOperationException("Multiple variables in a node containing a function variable is not supported.");
        }

        // Name uniqueness is checked in the node and, when attached, in the network before the
        // variable is inserted.
        nameIndex.reserve(item.getName(), false);
        if (node.getNetwork() != null) {
            node.getNetwork().getVariables().validateName(item.getName());
        }

        // Mixed continuous and discrete variables are not supported
        if (variables.size() > 0 && item.getValueType() != variables.get(0).getValueType()) {
            throw new UnsupportedOperationException("Nodes with mixed continuous and discrete variables not supported.");
        }

        // Verify the variable does not break any rules that may apply.
        if (item.getKind() == VariableKind.UTILITY) {
            for (Link l : node.getLinksIn()) {
                Node nParent = l.getFrom();
                for (Variable p : nParent.getVariables()) {
                    if (p.getValueType() == VariableValueType.CONTINUOUS) {
                        throw new IllegalArgumentException("Utility variables cannot have continuous parents.");
                    }
                }
            }
        }

        // Every variable in a child of a function node must itself be a function variable.
        if (item.getKind() == VariableKind.FUNCTION) {
            for (Link l : node.getLinksOut()) {
                Node nChild = l.getTo();
                for (Variable c : nChild.getVariables()) {
                    if (c.getKind() != VariableKind.FUNCTION) {
                        throw new IllegalArgumentException("Function nodes cannot have non-function children.");
                    }
                }
            }
        }

        // The continuous-to-discrete link rule is checked from both sides: a continuous item
        // checks its children, and a discrete item checks its parents.
        if (item.getValueType() == VariableValueType.CONTINUOUS) {
            for (Link l : node.getLinksOut()) {
                Node nChild = l.getTo();
                for (Variable c : nChild.getVariables()) {
                    if (c.getValueType() == VariableValueType.DISCRETE) {
                        throw new IllegalArgumentException("Nodes containing any continuous variables cannot have child nodes containing any discrete variables.  Instead, the link can be reversed (if appropriate), or a latent discrete parent added and linked to instead, or the continuous variable can be discretized.");
                    }
                }
            }
        } else if (item.getValueType() == VariableValueType.DISCRETE) {
            for (Link l : node.getLinksIn()) {
                Node nParent = l.getFrom();
                for (Variable v : nParent.getVariables()) {
                    if (v.getValueType() == VariableValueType.CONTINUOUS) {
                        throw new IllegalArgumentException("Nodes containing any continuous variables cannot have child nodes containing any discrete variables.  Instead, the link can be reversed (if appropriate), or a latent discrete parent added and linked to instead, or the continuous variable can be discretized.");
                    }
                }
            }
        }

        Node.validateCausalObservability(item, node.getCausalObservability());

        // The variable is inserted, then owned, then indexed. Once setNode runs, contains() and
        // indexOf() see it.
        variables.add(index, item);
        item.setNode(node);
        nameIndex.put(item.getName(), item, false);

        // The network collection is positioned using the variable just before this one in the
        // node. Null means the new variable is first.
        if (node.getNetwork() != null) {
            // Update network collection
            node.getNetwork().getVariables().insertVariable(item,
                                                            node,
                                                            index == 0 ? null : node.getVariables().get(index - 1));
        }

        // Cached node state is invalidated after every change to the variable list.
        node.clearDistributions(false);

    }

    /**
     * Removes all variables from this node.
     */
    @Override
    public final void clear() {
        // Removes from the end, so the indices still to be visited stay valid.
        for (int n = variables.size() - 1; n >= 0; n--) {
            remove(n);
        }
    }

    /**
     * Removes a specific variable from this node.
     *
     * @param item Variable to be removed from this node.
     *
     * @return true if item was successfully removed, false if item is null.
     * @throws IllegalArgumentException The variable does not belong to this node.
     */
    public final boolean remove(Variable item) {
        // Null returns false. A variable not in this node throws instead.
        if (item == null) {
            return false;
        }
        int index = indexOf(item);
        if (index < 0) {
            throw new IllegalArgumentException("index");
        }
        remove(index);
        return true;
    }

    /**
     * Removes the variable at the specified <paramref name="index" />.
     *
     * @param index The zero-based index of the variable to get or set.
     * @return Returns the removed <see cref="Variable" />.
     */
    @Override
    public final Variable remove(int index) {

        // The variable is detached from the node and the network before its name is released from
        // the node index.
        Variable item = variables.get(index);
        variables.remove(index);
        item.setNode((Node)null);

        if (node.getNetwork() != null) {
            node.getNetwork().getVariables().removeVariable(item);
        }

        nameIndex.release(item.getName());

        node.clearDistributions(false);

        return item;
    }

    /**
     * Checks that the name is free in this node, with the same flag that add uses.
     */
    final void validateName(String name) {
        nameIndex.reserve(name, false);
    }

    final void renameVariable(Variable obj, String oldName, String newName) {
        nameIndex.rename(obj, oldName, newName);
    }

    /**
     * Gets the Variable at the specified <paramref name="index" />.
     *
     * @param index The zero-based index of the variable to get.
     *
     * @return The Variable at the specified index.
     */
    @Override
    public final Variable get(int index) {
        return variables.get(index);
    }

    /**
     * This method cannot be used.
     *
     * @param index The zero-based index of the variable at the specified index.
     * @param value The Variable to set at the specified index.
     *
     * @return The Variable at the specified index.
     *
     * @throws UnsupportedOperationException This method is not supported.
     */
    @Override
    public final Variable set(int index, Variable value) {
        // Replacement is refused. Use remove then add, so the add checks run.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a variable by name.
     *
     * @param name The variable name.
     *
     * @return The variable with the specified name, or null if not found.
     */
    public final Variable get(String name) {
        return nameIndex.find(name);
    }

    /**
     * Returns a variable by name.
     *
     * @param name The variable name.
     * @param throwIfNotFound true to throw an exception if variable not found.
     *
     * @return Returns the variable assigned to the specified name or null.
     *
     * @throws IllegalArgumentException Variable doesn't exist and throwIfNotFound is true.
     */
    public final Variable get(String name, boolean throwIfNotFound) {
        Variable result = nameIndex.find(name);
        // Without throwIfNotFound, an unknown name gives null.
        if (throwIfNotFound && result == null) {
            throw new IllegalArgumentException(String.format("Variable [%s] not found in node [%s].", name, node.getName()));
        }
        return result;
    }

}
