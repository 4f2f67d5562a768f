package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;

import java.util.concurrent.CancellationException;

/**
 * Options to use with PC structural learning.
 * @see PCStructuralLearning
 */
public final class PCStructuralLearningOptions implements StructuralLearningOptions
{
    /**
     * Final, so callers adjust independence settings through the object from getIndependence.
     */
    private final IndependenceOptions independence = new IndependenceOptions();
    private int maximumConditional = 3;
    private int maximumTemporalOrder = 13;
    private EmptyHolder testStrategy = new EmptyHolder();
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();
    private Stop stopping = new SimpleStop(false);
    private Cancellation cancellation = new DefaultCancellation();
    /**
     * Defaults to 100000, and the setter requires at least 1.
     */
    private long maximumBatchSize = 100000L;
    private Double timeLimit = null;
    private StructuralLearningProgress progress;
    private PriorCounts engine = new PriorCounts();

    /**
     * Creates an empty set of options, with the following defaults:
     * <p/>
     * Independence options will have default values.
     * <p/>
     * Maximum conditional dependencies will be 3
     * <p/>
     * Maximum temporal order will be 13
     */
    public PCStructuralLearningOptions()
    {
        // The engine is reset once at construction.
        this.engine.reset();
    }
    
    /**
     * The link constraints to use.
     *
     * @return The link constraints to use.
     */
    @Override
    public LinkConstraintCollection getLinkConstraints()
    {
        return linkConstraints;
    }

    /**
     * An object that can be used to report progress.
     * @return An object that can be used to report progress.
     */
    @Override
    public StructuralLearningProgress getProgress()
    {
        return progress;
    }

    /**
     * An object that can be used to report progress.
     * @param value An object that can be used to report progress.
     */
    @Override
    public void setProgress(StructuralLearningProgress value)
    {
        // Null is allowed and turns progress reporting off.
        if (this.progress == value || (this.progress != null && this.progress.equals(value)))
        {
            return;
        }
        this.progress = value;
    }
    
    PriorCounts getEngine()
    {
        return engine;
    }

    /**
     * Throws CancellationException once the cancellation asks to cancel.
     */
    final void checkCancellation()
    {
        if (cancellation.getCancel())
        {
            throw new CancellationException();
        }
    }

    /**
     * An object which can be set to stop the algorithm before the next batch of evidence is processed.
     *
     * @return An object which can be set to stop the algorithm before the next batch of evidence is processed.
     */
    @Override
    public Stop getStopping()
    {
        return stopping;
    }

    /**
     * An object which can be set to stop the algorithm before the next batch of evidence is processed.
     *
     * @param value An object which can be set to stop the algorithm, not null.
     */
    @Override
    public void setStopping(Stop value)
    {
        // Both reference and equals are tried before the null check, so null cannot replace a
        // non-null value.
        if (stopping == value || (this.stopping != null && this.stopping.equals(value)))
        {
            return;
        }

        if (value == null)
        {
            throw new NullPointerException("value");
        }

        stopping = value;
    }

    /**
     * An object which can be used to cancel the algorithm.
     *
     * @return An object which can be used to cancel the algorithm.
     */
    @Override
    public Cancellation getCancellation()
    {
        return cancellation;
    }

    /**
     * An object which can be used to cancel the algorithm.
     *
     * The default is DefaultCancellation.
     *
     * @param value An object which can be used to cancel the algorithm, not null.
     */
    @Override
    public void setCancellation(Cancellation value)
    {
        // Only reference identity counts as unchanged here.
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

    /**
     * The test strategy to use.
     *
     * @return The test strategy to use.
     */
    EmptyHolder getTestStrategy()
    {
        return testStrategy;
    }

    /**
     * The maximum evidence batch size per learning iteration.
     * This only needs to be low enough such that the data can be stored in memory.
     *
     * @return The maximum evidence batch size per learning iteration.
     */
    public long getMaximumBatchSize()
    {
        return maximumBatchSize;
    }

    /**
     * The maximum evidence batch size per learning iteration.
     * This only needs to be low enough such that the data can be stored in memory.
     *
     * The default is 100k.
     *
     * @param value The maximum evidence batch size per learning iteration.
     */
    public void setMaximumBatchSize(long value)
    {
       // The range check runs before the equality test, so values below 1 always throw.
       if (value < 1)
       {
           throw new IllegalArgumentException("Batch size cannot be less than 1.");
       }
       
       if (this.maximumBatchSize == value)
       {
           return;
       }
       
       this.maximumBatchSize = value;   
    }

    /**
     * The maximum temporal order to search for dependencies.
     * A value of 3, for example, means that B[t] -> A[t-3] is the latest possible, and also
     * A[t] <-> B[t-3] - i.e. they move in unison.
     * The default is 13.
     *
     * @return The maximum temporal order to search for dependencies.
     */
    public int getMaximumTemporalOrder()
    {
        return maximumTemporalOrder;
    }

    /**
     * The maximum temporal order to search for dependencies.
     * A value of 2, for example, means that B[t] -> A[t-2] is the latest possible, and also
     * A[t] <-> B[t-2] - i.e. they move in unison.
     * The default is 13.
     *
     * @param value The maximum temporal order to search for dependencies.
     */
    public void setMaximumTemporalOrder(int value)
    {

        // Zero is allowed and negatives are rejected.
        if (value < 0)
        {
            throw new IllegalArgumentException("value: Value cannot be negative");
        }

        if (this.maximumTemporalOrder == value)
        {
            return;
        }
        this.maximumTemporalOrder = value;
    }
    
    /**
     * Options used for testing for independence between a pair of variables.
     *
     * @return Options used for testing for independence between a pair of variables.
     */
    public IndependenceOptions getIndependence()
    {
        return independence;
    }

    /**
     * The maximum number of conditional dependencies to search for.
     * A value of 3 indicates that we shall search for conditional dependencies with at most 3 conditioning variables.
     * The default value is 3.
     *
     * @return The maximum number of conditional dependencies to search for.
     */
    public int getMaximumConditional()
    {
        return maximumConditional;
    }

    /**
     * The maximum number of conditional dependencies to search for.
     * A value of 3 indicates that we shall search for conditional dependencies with at most 3 conditioning variables.
     * The default value is 3.
     *
     * @param	value	The maximum number of conditional dependencies to search for.
     */
    public void setMaximumConditional(int value)
    {
        // Zero is allowed and limits the search to tests with no conditioning variables. Negatives
        // are rejected.
        if (value < 0)
        {
            throw new IllegalArgumentException("value: Value cannot be negative");
        }

        if (this.maximumConditional == value)
        {
            return;
        }
        this.maximumConditional = value;
    }
}
