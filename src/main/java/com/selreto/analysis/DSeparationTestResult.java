package com.selreto.analysis;

import com.selreto.Node;

/**
 * Represents the output of a single d-separation test.
 */
public final class DSeparationTestResult {

    /**
     * Only created within this package. Time is null when the node was tested without a time.
     */
    DSeparationTestResult(
            final Node node,
            final Integer time,
            final DSeparationCategory category) {
        this.node = node;
        this.time = time;
        this.category = category;
    }

    private Node node;
    /**
     * The node tested.
     */
    public Node getNode() {
        return node;
    }

    private Integer time;

    /**
     * The time of the test node.
     * <p/>
     * If there is no corresponding time, this will be null.
     */
    public Integer getTime() {
        return time;
    }

    private DSeparationCategory category;

    /**
     * The d-separation category result.
     */
    public DSeparationCategory getCategory() {
        return category;
    }
}
