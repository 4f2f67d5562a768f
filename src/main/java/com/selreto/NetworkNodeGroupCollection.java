package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The node groups of a network. Group names are unique within a network.
 *
 * @see Network#getNodeGroups()
 */
public final class NetworkNodeGroupCollection extends AbstractList<NodeGroup> {

    private final Network network;

    private final List<NodeGroup> groups = new ArrayList<>();

    private final NameIndex<NodeGroup> nameIndex = new NameIndex<>();

    NetworkNodeGroupCollection(Network network) {
        this.network = network;
    }

    /**
     * Gets the network the groups belong to.
     */
    public final Network getNetwork() {
        return network;
    }

    @Override
    public final int size() {
        return groups.size();
    }

    @Override
    public final NodeGroup get(int index) {
        return groups.get(index);
    }

    /**
     * Returns the group with the specified name, or null.
     */
    public final NodeGroup get(String name) {
        return nameIndex.find(name);
    }

    /**
     * Adds a group that belongs to no network; its name must be free.
     */
    @Override
    public final void add(int index, NodeGroup group) {
        if (group.getParent() != null) {
            throw new IllegalArgumentException("The group already belongs to a network.");
        }
        nameIndex.put(group.getName(), group, false);
        groups.add(index, group);
        group.setParent(this);
    }

    @Override
    public final NodeGroup remove(int index) {
        NodeGroup group = groups.remove(index);
        nameIndex.release(group.getName());
        group.setParent(null);
        return group;
    }

    /**
     * Checks that the name is free.
     */
    final void validateName(String name) {
        nameIndex.reserve(name, false);
    }

    final void renameGroup(NodeGroup group, String oldName, String newName) {
        nameIndex.rename(group, oldName, newName);
    }
}
