package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

import java.util.Objects;

/**
 * Options to use with Clustering structural learning.
 */
public final class ClusteringStructuralLearningOptions implements StructuralLearningOptions
{
    /**
     * Defaults: SimpleStop(false), DefaultCancellation, relevance tree inference, a single cluster
     * tested, a cluster variable named "Cluster". Every nullable limit is null, meaning the
     * default.
     */
    private Stop stopping = new SimpleStop(false);
    private Cancellation cancellation = new DefaultCancellation();
    private StructuralLearningProgress progress;
    private Integer maximumClusterCount;
    private boolean testSingleCluster = true;
    private String clusterVariableName = "Cluster";
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();
    private Integer maximumIterations;
    private Integer partitions;
    private Integer runsPerConfiguration;

    public ClusteringStructuralLearningOptions()
    {

    }

    /**
     * The largest number of clusters tested, or null for the default of 10.
     *
     * @return The largest number of clusters tested, or null for the default.
     */
    public Integer getMaximumClusterCount()
    {
        return maximumClusterCount;
    }

    public void setMaximumClusterCount(Integer value)
    {
        if (Objects.equals(maximumClusterCount, value))
        {
            return;
        }
        // Values of 1 or less are rejected, and null restores the default.
        if (value != null && value < 2)
        {
            throw new IllegalArgumentException("Maximum cluster count must be >= 2 or null");
        }
        maximumClusterCount = value;
    }

    /**
     * Whether a single cluster, that is no clustering, is among the counts tested. When it scores
     * best the cluster node is removed again.
     *
     * @return Whether a single cluster is tested.
     */
    public boolean getTestSingleCluster()
    {
        return testSingleCluster;
    }

    public void setTestSingleCluster(boolean value)
    {
        testSingleCluster = value;
    }

    /**
     * The name of the cluster node and its variable.
     *
     * @return The name of the cluster variable.
     */
    public String getClusterVariableName()
    {
        return clusterVariableName;
    }

    public void setClusterVariableName(String value)
    {
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        clusterVariableName = value;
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
        if (value != null && value < 2)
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
     * The number of clustering runs per configuration.
     *
     * @param value The number of clustering runs per configuration, >= 1.
     */
    public void setRunsPerConfiguration(Integer value)
    {
        if (value != null && value <= 0)
        {
            throw new IllegalArgumentException("Value must be >= 1");
        }
        runsPerConfiguration = value;
    }

    /**
     * The maximum number of iterations per learning step, or null for the parameter learning
     * default.
     *
     * @return The maximum number of iterations per learning step, or null.
     */
    public Integer getMaximumIterations()
    {
        return maximumIterations;
    }

    /**
     * The maximum number of iterations per learning step.
     *
     * @param value The maximum number of iterations per learning step, >= 1.
     */
    public void setMaximumIterations(Integer value)
    {
        if (value != null && value <= 0)
        {
            throw new IllegalArgumentException("Value must be >= 1");
        }
        this.maximumIterations = value;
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
     * An object that can be used to report progress; null turns reporting off.
     * @param value An object that can be used to report progress.
     */
    @Override
    public void setProgress(StructuralLearningProgress value)
    {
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
        if (value == null)
        {
            throw new NullPointerException("value");
        }

        cancellation = value;
    }

    /**
     * The link constraints to use; only A_TO_B constraints are supported, and they are added as
     * links.
     *
     * @return The link constraints to use.
     */
    @Override
    public LinkConstraintCollection getLinkConstraints()
    {
        return linkConstraints;
    }
}
