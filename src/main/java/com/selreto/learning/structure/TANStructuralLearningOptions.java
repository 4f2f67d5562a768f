package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Node;
import com.selreto.Stop;

/**
 * TAN options. The target must be set before learning; root is optional.
 */
public final class TANStructuralLearningOptions implements StructuralLearningOptions
{
    /**
     * Initializes a new instance of {@link TANStructuralLearningOptions}.
     */
    public TANStructuralLearningOptions()
    {
        // The stop flag is false here, unlike SearchStructuralLearningOptions. Batch size defaults
        // to 100000.
        this.cancellation = new DefaultCancellation();
        this.stopping = new SimpleStop(false);
        this.linkConstraints = new LinkConstraintCollection();
        this.maximumBatchSize = 100000L;
        this.tolerance = null;
        this.root = null;
        this.target = null;
    }

    private Cancellation cancellation;

    private Stop stopping;    


    private LinkConstraintCollection linkConstraints;    

    @Override
    public final LinkConstraintCollection getLinkConstraints()
    {
        return this.linkConstraints;
    }

    private Node target;    

    public final Node getTarget()
    {
        return this.target;
    }
    public final void setTarget(Node value)
    {
        // Compared by reference. Null is allowed here, but learn rejects a null target and a
        // target equal to the root.
        if (target == value)
        {
            return;
        }
        
        target = value;
    }

    private StructuralLearningProgress progress;    

    /**
     * Gets or sets a callback that is triggered periodically so that an application can display progress to the user. Set this property to null to disable the event entirely.
     */
    @Override
    final public StructuralLearningProgress getProgress()
    {
        return this.progress;
    }
    /**
     * Gets or sets a callback that is triggered periodically so that an application can display progress to the user. Set this property to null to disable the event entirely.
     */
    @Override
    final public void setProgress(StructuralLearningProgress value)
    {
        if (progress == null)
        {
            if (value == null)
            {
                return;
            }
        }
        else
        {
            if (progress.equals(value))
            {
                return;
            }
        }
        
        progress = value;
    }

    private Node root;    

    /**
     * Gets or sets the optional root node of the tree structure.
     */
    public final Node getRoot()
    {
        return this.root;
    }
    /**
     * Gets or sets the optional root node of the tree structure.
     */
    public final void setRoot(Node value)
    {
        if (root == value)
        {
            return;
        }
        
        root = value;
    }

    private long maximumBatchSize;    

    public final long getMaximumBatchSize()
    {
        return this.maximumBatchSize;
    }
    public final void setMaximumBatchSize(long value)
    {
        // Validation runs before the equality shortcut, so values below 1 always throw.
        if (value < 1)
        {
            throw new IllegalArgumentException("Batch size cannot be less than 1.");
        }
        
        if (maximumBatchSize == value)
        {
            return;
        }
        
        maximumBatchSize = value;
    }

    /**
     * Gets the stopping criteria.
    */
    @Override
    public final Stop getStopping()
    {
        return this.stopping;
    }
    @Override
    public final void setStopping(Stop value)
    {
        // The field starts non-null and null is never stored, so passing null always throws.
        if (stopping == null)
        {
            if (value == null)
            {
                return;
            }
        }
        else
        {
            if (stopping.equals(value))
            {
                return;
            }
        }
        
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        
        stopping = value;
    }
    /**
     * Gets or sets a reference to an object that allows a long running operation to be cancelled at regular intervals.
     */
    @Override
    public final Cancellation getCancellation()
    {
        return this.cancellation;
    }
    /**
     * Gets or sets a reference to an object that allows a long running operation to be cancelled at regular intervals.
     */
    @Override
    public final void setCancellation(Cancellation value)
    {
        // Compared by reference; null is rejected.
        if (cancellation == value)
        {
            return;
        }
        
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        
        cancellation = value;
    }

    // Convergence tolerance, null by default.
    private Double tolerance;

}
