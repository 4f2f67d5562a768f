package com.selreto;

/**
 * Represents a node group.  Groups can be used to partition (cluster) nodes into named groups.
 * Each group must be uniquely named within a given network.
 *
 * @see Network#getNodeGroups()
 * @see NetworkNodeGroupCollection
 */
public final class NodeGroup implements Cloneable {

    /**
     * The name must be non-null and non-empty, otherwise IllegalArgumentException is thrown.
     */
    public NodeGroup(String name) {
        initialize(name);
    }

    /**
     * Shared by the constructor and copy(). It always installs a new, empty custom property
     * collection owned by this group.
     */
    private void initialize(String name) {
        if (NetworkHelper.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("Name has not been specified");
        }

        this.name = name;
        customProperties = new CustomPropertyCollection(this);
    }

    private CustomPropertyCollection customProperties;

    /**
     * Gets a list of custom key / value pairs of information that can be stored with network object.
     * @return The custom properties for this object.
     */
    public final CustomPropertyCollection getCustomProperties() {
        return customProperties;
    }

    /**
     * Returns a deep copy of this object.
     *
     * @return Returns a copy of this object.
     */
    public final NodeGroup copy() {
        NodeGroup other;
        try {
            // clone() copies fields shallowly, so the copy starts out sharing the parent and the
            // custom property collection. The next lines replace both.
            other = (NodeGroup)clone();
        } catch (CloneNotSupportedException ignored) {
            // impossible
            throw new UnsupportedOperationException();
        }
        // A copy is detached and belongs to no collection until it is added to one.
        other.parent = null;
        // Gives the copy its own property collection, so adding properties to the copy cannot
        // change the original. The description is carried over by clone().
        other.initialize(name);
        // Each property is copied, so later edits on either group stay separate.
        for (CustomProperty cp : customProperties) {
            other.customProperties.add(cp.copy());
        }
        return other;
    }

    private String name;
    /**
     * Gets node group name.  Each group must be uniquely named within a given network.
     *
     * @return The group's name.  Each group must be uniquely named within a given network.
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets node group name.  Each group must be uniquely named within a given network.
     *
     * @param value The group's name.  Each group must be uniquely named within a given network.
     */
    @SuppressWarnings("StringEquality")
    public final void setName(String value) {
        // An unchanged name, including null to null, returns early, so the network and nodes are
        // not asked to rename anything.
        if (name == null) {
            if (value == null) {
                return;
            }
        } else {
            if (name.equals(value)) {
                return;
            }
        }

        if (NetworkHelper.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("name cannot be null or empty");
        }

        // Check the parent, make sure it's not already taken.
        if (parent != null) {
            // This runs before the field changes, so if the collection rejects the new name, the
            // group keeps its old one.
            parent.getNetwork().getNodeGroups().validateName(value);
        }

        String oldName = name;

        name = value;

        // Update parent group
        if (parent != null) {
            // The network collection and every node's group list receive both the old and new name
            // once the field has changed.
            parent.getNetwork().getNodeGroups().renameGroup(this, oldName, value);
            // Update all nodes
            for (Node n : parent.getNetwork().getNodes()) {
                n.getGroups().renameGroup(oldName, value);
            }
        }
    }

    private String description;

    /**
     * Gets an optional user description.
     *
     * @return An optional user description.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets an optional user description.
     *
     * @param value An optional user description.
     */
    @SuppressWarnings("StringEquality")
    public final void setDescription(String value) {
        if (description == null) {
            if (value == null) {
                return;
            }
        } else {
            if (description.equals(value)) {
                return;
            }
        }
        description = value;
    }

    private NetworkNodeGroupCollection parent;

    /**
     * Gets the node group's collection or null.
     *
     * @return The node group's collection or null.
     */
    public final NetworkNodeGroupCollection getParent() {
        return parent;
    }

    /**
     * Compares by reference. Only package code sets the parent.
     */
    final void setParent(NetworkNodeGroupCollection value) {
        if (parent == value) {
            return;
        }
        parent = value;
    }

}
