package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of a network, in the order they were added; each node's index is its position. Node
 * names are unique within a network.
 *
 * @see Network#getNodes()
 */
public final class NetworkNodeCollection extends AbstractList<Node> {

    private final Network network;

    private final List<Node> nodes = new ArrayList<>();

    private final NameIndex<Node> nameIndex = new NameIndex<>();

    NetworkNodeCollection(Network network) {
        this.network = network;
    }

    @Override
    public final int size() {
        return nodes.size();
    }

    @Override
    public final Node get(int index) {
        return nodes.get(index);
    }

    /**
     * Returns the node with the specified name, or null.
     */
    public final Node get(String name) {
        return nameIndex.find(name);
    }

    /**
     * Returns the node with the specified name.
     *
     * @throws IllegalArgumentException the node is not found and throwIfNotFound is true.
     */
    public final Node get(String name, boolean throwIfNotFound) {
        Node node = nameIndex.find(name);
        if (node == null && throwIfNotFound) {
            throw new IllegalArgumentException(String.format("Node [%s] not found.", name));
        }
        return node;
    }

    /**
     * Adds a node that belongs to no network, at the end. The names of the node and of its
     * variables must be free in this network.
     */
    @Override
    public final boolean add(Node node) {
        add(nodes.size(), node);
        return true;
    }

    /**
     * Nodes can only be added at the end, so that indexes stay those of the nodes already added.
     */
    @Override
    public final void add(int index, Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (index != nodes.size()) {
            throw new UnsupportedOperationException("Nodes can only be added at the end.");
        }
        if (node.getNetwork() != null) {
            throw new IllegalArgumentException("The node already belongs to a network.");
        }
        validateName(node.getName());
        for (Variable v : node.getVariables()) {
            network.getVariables().validateName(v.getName());
        }
        network.onNodeCollectionChanged(index, node, null, CollectionAction.ADD, false);
        nodes.add(node);
        nameIndex.put(node.getName(), node, false);
        node.setNetwork(network);
        node.setIndex(index);
        Variable previous = null;
        for (Variable v : node.getVariables()) {
            network.getVariables().insertVariable(v, node, previous);
            previous = v;
        }
        network.onNodeCollectionChanged(index, node, null, CollectionAction.ADD, true);
    }

    /**
     * Removes the node at the index, with its links and variables.
     */
    @Override
    public final Node remove(int index) {
        Node node = nodes.get(index);
        for (int n = node.getLinks().size() - 1; n >= 0; n--) {
            network.getLinks().remove(node.getLinks().get(n));
        }
        network.onNodeCollectionChanged(index, null, node, CollectionAction.REMOVE, false);
        for (int n = node.getVariables().size() - 1; n >= 0; n--) {
            network.getVariables().removeVariable(node.getVariables().get(n));
        }
        nodes.remove(index);
        nameIndex.release(node.getName());
        node.setNetwork(null);
        node.setIndex(-1);
        for (int n = index; n < nodes.size(); n++) {
            nodes.get(n).setIndex(n);
        }
        network.onNodeCollectionChanged(index, null, node, CollectionAction.REMOVE, true);
        return node;
    }

    /**
     * Removes the node, with its links and variables.
     *
     * @return false when the node is not in this network.
     */
    public final boolean remove(Node node) {
        if (node == null || node.getNetwork() != network) {
            return false;
        }
        remove(node.getIndex());
        return true;
    }

    @Override
    public final void clear() {
        for (int n = nodes.size() - 1; n >= 0; n--) {
            remove(n);
        }
    }

    /**
     * Checks that the name can be given to a node: it is not empty and is free.
     */
    final void validateName(String name) {
        nameIndex.reserve(name, false);
    }

    final void onNodeNameChanged(Node node, String oldName, String newName) {
        nameIndex.rename(node, oldName, newName);
    }
}
