package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

import java.util.Objects;

/**
 * Options to use with Hierarchical structural learning.
 */
public final class HierarchicalStructuralLearningOptions implements StructuralLearningOptions
{
    /**
     * Defaults: SimpleStop(false), DefaultCancellation, relevance tree inference, node groups
     * enabled. Every nullable limit is null, meaning no limit or the default.
     */
    private Stop stopping = new SimpleStop(false);
    private Cancellation cancellation = new DefaultCancellation();
    private StructuralLearningProgress progress;
    private Integer maximumLevels;
    private Integer maximumGroupsPerLevel;
    private Integer maximumClustersPerGroup;
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();
    /**
     * This must stay empty for HierarchicalStructuralLearning, which rejects any link constraint.
     */
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();
    private boolean addNodeGroups = true;
    private Integer maximumIterations;
    private Integer partitions;
    private Integer runsPerConfiguration;

    public HierarchicalStructuralLearningOptions()
    {

    }

    /**
     * The maximum number of levels to learn, or null for no limit.
     *
     * @return The maximum number of levels to learn, or null for no limit.
     */
    public Integer getMaximumLevels()
    {
        return maximumLevels;
    }

    public void setMaximumLevels(Integer value)
    {
        // The equality test runs before validation, so setting the current value is a no-op and
        // null is always accepted.
        if(Objects.equals(maximumLevels, value))
        {
            return;
        }

        // Zero and negative values are rejected, and null removes the limit.
        if(value != null && value <= 0)
        {
            throw new IllegalArgumentException("Maximum levels must be >= 1 or null");
        }

        maximumLevels = value;
    }

    /**
     * The number of partitions to use when k-fold validation used during clustering.
     *
     * If null, indicates to use a default.
     *
     * @return The number of partitions to use when k-fold validation is used during clustering, or null to indicate the default.
     */
    public Integer getPartitions()
    {
        return partitions;
    }

    /**
     * The number of partitions to use when k-fold validation used during clustering.
     *
     * @param value The number of partitions, >= 2
     */
    public void setPartitions(Integer value)
    {
        // Values below 2 are rejected, since k-fold validation needs at least two partitions.
        if(value != null && value < 2)
        {
            throw new IllegalArgumentException("Value must be >= 2");
        }
        partitions = value;
    }

    /**
     * The number of clustering runs per configuration.  This can be helpful for reducing the effects due to random seed.
     * A null value indicates to use the default of 1 run per configuration.
     *
     * @return The number of clustering runs per configuration
     */
    public Integer getRunsPerConfiguration()
    {
        return runsPerConfiguration;
    }

    /**
     * The number of clustering runs per configuration.  This can be helpful for reducing the effects due to random seed.
     *
     * @param value The number of clustering runs per configuration, >= 1.
     */
    public void setRunsPerConfiguration(Integer value)
    {
        // Zero and negative values are rejected. The learner uses 1 run when this is null.
        if (value != null && value <= 0)
        {
            throw new IllegalArgumentException("Value must be >= 1");
        }
        runsPerConfiguration = value;
    }

    /**
     * The maximum number of iterations per learning step, or null for no limit.
     * @return The maximum number of iterations per learning step, or null for no limit.
     */
    public Integer getMaximumIterations()
    {
        return maximumIterations;
    }

    /**
     * The maximum number of iterations per learning step.
     * @param value The maximum number of iterations per learning step, >= 1.
     */
    public void setMaximumIterations(Integer value)
    {
        // Zero and negative values are rejected.
        if (value != null && value <= 0)
        {
            throw new IllegalArgumentException("Value must be >= 1");
        }
        this.maximumIterations = value;
    }

    /**
     * Whether to add node groups for each group of children.
     * @return Whether to add node groups for each group of children.
     */
    public boolean getAddNodeGroups()
    {
        return addNodeGroups;
    }

    public void setAddNodeGroups(boolean value)
    {
        if(this.addNodeGroups == value)
        {
            return;
        }
        this.addNodeGroups = value;
    }

    /**
     * The maximum number of new latent group variables to add per layer,
     * or null for no limit.
     *
     * @return The maximum number of new latent group variables to add per layer,
     * or null for no limit.
     */
    public Integer getMaximumGroupsPerLevel()
    {
        return maximumGroupsPerLevel;
    }

    public void setMaximumGroupsPerLevel(Integer value)
    {
        if(Objects.equals(maximumGroupsPerLevel,value))
        {
            return;
        }

        // Values of 1 or less are rejected, and null removes the limit.
        if (value != null && value < 2)
        {
            throw new IllegalArgumentException("Maximum groups per level must be >= 2 or null");
        }
        maximumGroupsPerLevel = value;
    }

    /**
     * The maximum number of clusters to add per group, or null for no limit.
     * @return The maximum number of clusters to add per group, or null for no limit.
     */
    public Integer getMaximumClustersPerGroup()
    {
        return maximumClustersPerGroup;
    }

    public void setMaximumClustersPerGroup(Integer value)
    {
        if(Objects.equals(maximumClustersPerGroup,value))
        {
            return;
        }
        // Values of 1 or less are rejected, and null removes the limit.
        if (value != null && value < 2)
        {
            throw new IllegalArgumentException("Maximum clusters per group must be >= 2 or null");
        }
        maximumClustersPerGroup = value;
    }

    /**
     * The inference factory.
     *
     * @return The inference factory.
     */
    public InferenceFactory getInferenceFactory()
    {
        return inferenceFactory;
    }

    public void setInferenceFactory(InferenceFactory value)
    {
        // The equality test runs first, so null is rejected only when it differs from the current
        // value.
        if (Objects.equals(inferenceFactory, value))
        {
            return;
        }

        if (value == null)
        {
            throw new NullPointerException("value");
        }

        inferenceFactory = value;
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
        progress = value;
    }

    /**
     * An object which can be set to stop the algorithm.
     *
     * @return An object which can be set to stop the algorithm.
     */
    @Override
    public Stop getStopping()
    {
        return stopping;
    }

    /**
     * An object which can be set to stop the algorithm.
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
        // Only reference identity counts as unchanged here, unlike stopping, which also uses
        // equals.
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
     * The link constraints to use.
     *
     * @return The link constraints to use.
     */
    @Override
    public LinkConstraintCollection getLinkConstraints()
    {
        // The live collection is returned, so callers add constraints to it directly.
        return linkConstraints;
    }
}
