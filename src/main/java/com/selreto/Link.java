package com.selreto;

/**
 * Represents a directed link from the {@code from} node to the {@code to} node.
 */
public final class Link implements Cloneable {

    /**
     * Temporal order 0 makes an ordinary, non-temporal link.
     */
    public Link(Node from, Node to) {
        init(from, to, 0);
    }

    public Link(Node from, Node to, int temporalOrder) {
        init(from, to, temporalOrder);
    }

    /**
     * Creates a copy of this Link.
     *
     * @param from The from Node for this Link.
     * @param to The to Node for this Link.
     * @param temporalOrder The temporal order for this Link.
     * @return Returns a copy of this Link.
     */
    public final Link copy(Node from, Node to, int temporalOrder) {
        // The clone is shallow. Network and index are reset, init re-validates the new endpoints
        // and gives the copy its own property collection, and then each custom property is copied
        // into it.
        try {
            Link copy = (Link) super.clone();
            // copy should not belong to a network
            copy.network = null;
            copy.index = -1;
            copy.init(from, to, temporalOrder);
            for (CustomProperty customProperty : customProperties) {
                copy.customProperties.add(customProperty.copy());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Gets the custom properties for this Link.
     */
    public final CustomPropertyCollection getCustomProperties() {
        return this.customProperties;
    }

    private CustomPropertyCollection customProperties;

    private void init(Node from, Node to, int temporalOrder) {
        if (from == null)
            throw new NullPointerException("from");

        if (to == null)
            throw new NullPointerException("to");

        if (temporalOrder < 0)
            throw new IllegalArgumentException("Temporal order must be non-negative");

        // A node may link to itself only through a temporal link of order 1 or more.
        if ((temporalOrder == 0) && from == to) {
            throw new IllegalArgumentException("Links not allowed to self, unless they are temporal links.");
        }

        // validateNodes reads temporalOrder, from and to, so they must be set first.
        setTemporalOrder(temporalOrder);
        this.from = from;
        this.to = to;
        validateNodes();
        this.customProperties = new CustomPropertyCollection(this);
    }

    private void validateNodes() {
        // Temporal links need temporal nodes at both ends. Otherwise, a terminal node may have
        // only terminal children, and a temporal node only temporal or terminal children.
        if (temporalOrder > 0) {

            if (from.getTemporalType() != TemporalType.TEMPORAL || to.getTemporalType() != TemporalType.TEMPORAL)
                throw new IllegalArgumentException("Temporal links can only link temporal nodes");

        } else {
            if (from.getTemporalType() == TemporalType.TERMINAL && to.getTemporalType() != TemporalType.TERMINAL)
                throw new IllegalArgumentException("Terminal nodes can only have child nodes that are also terminal.");

            if (from.getTemporalType() == TemporalType.TEMPORAL && (to.getTemporalType() != TemporalType.TEMPORAL && to.getTemporalType() != TemporalType.TERMINAL))
                throw new IllegalArgumentException("Temporal nodes can only have temporal or terminal child nodes");
        }
    }

    /**
     * The index is -1 until the owning network assigns one; copies reset it to -1.
     */
    private int index = -1;

    /**
     * Gets a unique index (within its parent network) for this link.
     */
    public final int getIndex() {
        return index;
    }

    final void setIndex(int value) {
        index = value;
    }

    private String description;

    /**
     * Gets the description associated with this Link.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets the description associated with this Link.
     */
    public final void setDescription(String value) {
        // Assigning an equal value, including null over null, is a no-op.
        if (description == null) {
            if (value == null)
                return;
        } else if (description.equals(value)) {
            return;
        }
        description = value;
    }

    private int temporalOrder;

    /**
     * Gets the temporal order of this Link.
     *
     * @return The temporal order of this Link.
     */
    public final int getTemporalOrder() {
        return temporalOrder;
    }

    private void setTemporalOrder(int temporalOrder) {
        if (temporalOrder < 0)
            throw new IllegalArgumentException("Temporal order must be non negative");

        this.temporalOrder = temporalOrder;

    }

    private NoisyOrder noisyOrder = NoisyOrder.ASCENDING;

    /**
     * Gets the noisy order of this link.
     */
    public final NoisyOrder getNoisyOrder() {
        return noisyOrder;
    }

    /**
     * Sets the noisy order of this link.
     */
    public final void setNoisyOrder(NoisyOrder value) {
        // Unchanged values return early, so no distribution is cleared and the network is not
        // notified.
        if (this.noisyOrder == value)
            return;

        NoisyOrder oldValue = this.noisyOrder;
        this.noisyOrder = value;

        // The order matters to a noisy child. Its distribution keyed by this parent is cleared for
        // contemporal children, while temporal children throw.
        if (network != null && to.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            NodeDistributions distributions = to.getDistributions();
            if (to.getTemporalType() == TemporalType.CONTEMPORAL) {
                distributions.set(new NodeDistributionKey(from), null);
            } else {
                throw new UnsupportedOperationException("Temporal Noisy node order change not supported");
            }
        }
        // The network receives the old value so it can react to the change.
        if (network != null) {
            network.onNoisyOrderChanged(this, oldValue);
        }
    }

    private Node from;

    /**
     * Gets the source node of this link.
     */
    public final Node getFrom() {
        return from;
    }

    private Node to;

    /**
     * Gets the target node of this link.
     */
    public final Node getTo() {
        return to;
    }

    private Network network;

    /**
     * Gets the network belonging to this link.
     */
    public final Network getNetwork() {
        return this.network;
    }

    final void setNetwork(Network network) {
        this.network = network;
    }
}
