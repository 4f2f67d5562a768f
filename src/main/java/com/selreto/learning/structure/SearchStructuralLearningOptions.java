package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Score-based structural learning options.
 */
public final class SearchStructuralLearningOptions implements StructuralLearningOptions
{
    /**
     * Initializes a new instance of {@link SearchStructuralLearningOptions}.
     */
    public SearchStructuralLearningOptions()
    {
        // Defaults: relevance-tree inference, empty link constraints, 4 partitions, cross
        // log-likelihood scoring, no tolerance or iteration limit, independence tests on.
        cancellation = new DefaultCancellation();
        stopping = new SimpleStop(true);
        inferenceFactory = new RelevanceTreeInferenceFactory();
        linkConstraints = new LinkConstraintCollection();
        partitionCount = 4;
        tolerance = null;
        searchState = new PriorCounts();
        scoreMethod = ScoreMethod.CROSS_LOG_LIKELIHOOD;
        maximumIterations = null;
        testIndependence = true;
    }

    private Cancellation cancellation;    

    private Stop stopping;    

    private InferenceFactory inferenceFactory;    

    private LinkConstraintCollection linkConstraints;    

    private int partitionCount;    

    /**
     * Partition count. By default it is set to 4.
     */
    public final int getPartitionCount()
    {
        return this.partitionCount;
    }
    /**
     * Partition count. By default it is set to 4.
     */
    public final void setPartitionCount(int value)
    {
        // Any int is stored without validation, including zero or negative counts.
        if (partitionCount == value)
        {
            return;
        }
        
        partitionCount = value;
    }

    private StructuralLearningProgress progress;    

    /**
     * Gets or sets a callback that is triggered periodically so that an application can display progress to the user. Set this property to <c>null</c> to disable the event entirely.
     */
    @Override
    final public StructuralLearningProgress getProgress()
    {
        return this.progress;
    }
    /**
     * Gets or sets a callback that is triggered periodically so that an application can display progress to the user. Set this property to <c>null</c> to disable the event entirely.
     */
    @Override
    final public void setProgress(StructuralLearningProgress value)
    {
        // Setting an equal callback is a no-op. Null clears the callback and so disables progress
        // reporting.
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

    private Integer maximumIterations;    

    /**
     * Maximum number of iterations. By default this option is set to null.
     */
    public final Integer getMaximumIterations()
    {
        return this.maximumIterations;
    }
    /**
     * Maximum number of iterations. By default this option is set to null.
     */
    public final void setMaximumIterations(Integer value)
    {
        // The negative check runs before the equality shortcut. Null is allowed and is the
        // default.
        if (value != null && value < 0)
        {
            throw new IllegalArgumentException("Maximum iterations option cannot be negative");
        }

        if (maximumIterations == null)
        {
            if (value == null)
            {
                return;
            }
        }
        else
        {
            if (maximumIterations.equals(value))
            {
                return;
            }
        }
        
        maximumIterations = value;
    }

    private Double tolerance;    

    /**
     * Convergence tolerance of the structure that is created. By default this option is set to null, which indicates
     * {@code scoreMethod} should be used to determine it's value if possible. See the help topic for
     * {@code getToleranceOrDefault} for more details.
     */
    public final double getToleranceOrDefault()
    {
        // An explicit tolerance wins. Otherwise only cross log-likelihood scoring has a default,
        // 0.01, and any other score method throws.
        if (tolerance != null)
        {
            return this.tolerance.doubleValue();
        }

        if (scoreMethod == ScoreMethod.CROSS_LOG_LIKELIHOOD)
        {
            return 0.01;
        }

        throw new IllegalStateException();
        
    }

    /**
     * Convergence tolerance of the structure that is created. By default this option is set to null, which indicates
     * {@code scoreMethod} should be used to determine it's value if possible. See the help topic for
     * {@code getToleranceOrDefault} for more details.
     */
    public final Double getTolerance()
    {
        return this.tolerance;
    }
    /**
     * Convergence tolerance of the structure that is created. By default this option is set to null, which indicates
     * {@code scoreMethod} should be used to determine it's value if possible. See the help topic for
     * {@code getToleranceOrDefault} for more details.
     */
    public final void setTolerance(Double value)
    {
        // The equality shortcut runs first, so re-setting the current value skips the negative
        // check. Null reverts to the score-method default.
        if (tolerance == null)
        {
            if (value == null)
            {
                return;
            }
        }
        else
        {
            if (tolerance.equals(value))
            {
                return;
            }
        }
        
        if (value != null && value < 0)
        {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        
        tolerance = value;
    }

    private ScoreMethod scoreMethod;    

    /**
     * Gets or sets the score method used when learning network structure.
     */
    public final ScoreMethod getScoreMethod()
    {
        return this.scoreMethod;
    }
    /**
     * Gets or sets the score method used when learning network structure.
     */
    public final void setScoreMethod(ScoreMethod value)
    {
        // Null is not rejected here, but getToleranceOrDefault then throws whenever tolerance is
        // also null.
        if (scoreMethod == value)
        {
            return;
        }
        
        scoreMethod = value;
    }

    private PriorCounts searchState;    

    final PriorCounts getSearchState()
    {
        return this.searchState;
    }

    public final InferenceFactory getInferenceFactory()
    {
        return this.inferenceFactory;
    }
    public final void setInferenceFactory(InferenceFactory value)
    {
        // As with setStopping, the field starts non-null and null is never stored, so null always
        // throws.
        if (inferenceFactory == null)
        {
            if (value == null)
            {
                return;
            }
        }
        else
        {
            if (inferenceFactory.equals(value))
            {
                return;
            }
        }
        
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        
        inferenceFactory = value;
    }

    /**
     * There is no setter; constraints are changed through the returned collection.
     */
    @Override
    public final LinkConstraintCollection getLinkConstraints()
    {
        return this.linkConstraints;
    }

    private boolean testIndependence;    

    /**
     * Whether to perform independence tests, or ignore independence test results.
     */
    public final boolean getTestIndependence()
    {
        return this.testIndependence;
    }
    /**
     * Whether to perform independence tests, or ignore independence test results.
     */
    public final void setTestIndependence(boolean value)
    {
        if (testIndependence == value)
        {
            return;
        }
        
        testIndependence = value;
    }
}
