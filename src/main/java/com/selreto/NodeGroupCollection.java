package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The names of the groups a node belongs to.
 *
 * @see Node#getGroups()
 * @see NetworkNodeGroupCollection
 */
public final class NodeGroupCollection extends AbstractList<String> {

    private final List<String> groups;

    /**
     * @param node the node the groups belong to.
     * @param groups the initial group names, or null.
     */
    NodeGroupCollection(Node node, List<String> groups) {
        this.groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups);
    }

    @Override
    public final int size() {
        return groups.size();
    }

    @Override
    public final String get(int index) {
        return groups.get(index);
    }

    @Override
    public final void add(int index, String group) {
        if (NetworkHelper.isNullOrEmpty(group)) {
            throw new IllegalArgumentException("A group name cannot be null or empty.");
        }
        groups.add(index, group);
    }

    @Override
    public final String remove(int index) {
        return groups.remove(index);
    }

    final void renameGroup(String oldName, String newName) {
        groups.replaceAll(group -> group.equals(oldName) ? newName : group);
    }
}
