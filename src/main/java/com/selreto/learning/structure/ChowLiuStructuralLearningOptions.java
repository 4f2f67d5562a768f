/*
 * Mutable settings that ChowLiuStructuralLearning reads when it builds its tree: root node, link
 * constraints, cancellation, maximum batch size and progress sink. Every field starts with a
 * default, and each setter returns early when the value is unchanged.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Node;
import com.selreto.Stop;

/**
 * Set of options for {@link ChowLiuStructuralLearning}.
 */
public final class ChowLiuStructuralLearningOptions implements StructuralLearningOptions {
    private Cancellation cancellation = new DefaultCancellation();
    private Stop stopping = new SimpleStop(false);
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();
    /**
     * Default batch size; the setter rejects any value below 1.
     */
    private long maximumBatchSize = 100000L;
    private Double threshold = null;
    /**
     * Passed unchanged to the tree learner; null is the default.
     */
    private Node root = null;

    /**
     * Gets a collection of link constraints which allow you to force or prevent links.
     *
     * @return Returns the link constraints, which allow you to force or prevent links.
     */
    @Override
    public final LinkConstraintCollection getLinkConstraints() {
        return this.linkConstraints;
    }

    private StructuralLearningProgress progress;

    /**
     * Interface for updating progress.
     *
     * @see StructuralLearningProgress
     */
    @Override
    public final StructuralLearningProgress getProgress() {
        return this.progress;
    }

    /**
     * Null is accepted and clears the sink, and learn() skips progress updates while it is null.
     * An equal value is ignored.
     */
    @Override
    public final void setProgress(StructuralLearningProgress value) {
        if (this.progress == null) {
            if (value == null) {
                return;
            }
        } else if (this.progress.equals(value)) {
            return;
        }
        this.progress = value;

    }

    public final Node getRoot() {
        return this.root;
    }

    public final void setRoot(Node value) {
        if (this.root == value) {
            return;
        }
        this.root = value;
    }

    public final long getMaximumBatchSize() {
        return this.maximumBatchSize;
    }

    /**
     * Validation runs before the equality check, so even an unchanged value below 1 throws.
     */
    public final void setMaximumBatchSize(long value) {
        if (value < 1) {
            throw new IllegalArgumentException("Batch size cannot be less than 1.");
        }
        if (this.maximumBatchSize == value) {
            return;
        }
        this.maximumBatchSize = value;
    }

    @Override
    public final Stop getStopping() {
        return this.stopping;
    }

    /**
     * Skips the update for an equal value and rejects null, unless the field is already null.
     */
    @Override
    public final void setStopping(Stop value) {
        if (this.stopping == null) {
            if (value == null) {
                return;
            }
        } else if (this.stopping.equals(value)) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.stopping = value;
    }

    /**
     * Gets the cancellation used to cancel learning.
     *
     * @return Returns the cancellation used to cancel learning.
     */
    @Override
    public final Cancellation getCancellation() {
        return this.cancellation;
    }

    /**
     * Skips the update only for the same reference, and rejects null.
     */
    @Override
    public final void setCancellation(Cancellation value) {
        if (this.cancellation == value) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.cancellation = value;
    }
}
