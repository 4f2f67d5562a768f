package com.selreto.optimization;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryFunctionOutput;
import com.selreto.inference.RelevanceTreeInferenceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Base type containing settings for genetic algorithm based optimizations.
 */
public abstract class GeneticOptionsBase implements OptimizerOptions {

    /**
     * Package-private, so only subclasses in this package can be created.
     */
    GeneticOptionsBase() {
    }

    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();
    private List<QueryDistribution> queryDistributions = new ArrayList<QueryDistribution>();
    private List<QueryFunctionOutput> queryFunctions = new ArrayList<QueryFunctionOutput>();
    private Boolean queryLogLikelihood;
    private OptimizerProgress progress;
    /**
     * Stop and cancellation start non-null and their setters reject null, so evolve can call them
     * without null checks.
     */
    private Stop stopping = new StopFlag();
    private Cancellation cancellation = new DefaultCancellation();
    private Integer seed;
    /**
     * Null is allowed here; any set value must be positive.
     */
    private Integer maximumConcurrency = null;
    /**
     * Defaults: 100 chromosomes per generation, crossover probability 0.75, mutation probability
     * 0.3.
     */
    private int populationSize = 100;
    private double crossoverProbability = 0.75;
    private double mutationProbability = 0.3;
    private GeneticTerminationOptions termination = new GeneticTerminationOptions();
    private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;

    /**
     * Used to by the genetic algorithm to determine when to terminate the run.
     */
    public GeneticTerminationOptions getTermination() {
        return termination;
    }

    /**
     * The uniform crossover probability. This is the probability that any gene may be crossed over.
     */
    public double getCrossoverProbability() {
        return crossoverProbability;
    }

    public void setCrossoverProbability(double value) {
        // Assigning the current value returns early, so no change notification fires.
        if (crossoverProbability == value) {
            return;
        }

        crossoverProbability = value;
        raisePropertyChanged("CrossoverProbability");
    }

    /**
     * The uniform mutation probability. This is the probability that any gene may be mutated.
     */
    public double getMutationProbability() {
        return mutationProbability;
    }

    public void setMutationProbability(double value) {
        if (mutationProbability == value) {
            return;
        }

        mutationProbability = value;
        raisePropertyChanged("MutationProbability");
    }

    /**
     * Change notification hook. It does nothing here, and subclasses may override it.
     */
    protected void raisePropertyChanged(String propertyName) {
    }

    /**
     * List of query distributions to run following the optimization.
     */
    @Override
    public List<QueryDistribution> getQueryDistributions() {
        return queryDistributions;
    }

    /**
     * Maximum concurrency levels.
     */
    @Override
    public Integer getMaximumConcurrency() {
        return maximumConcurrency;
    }

    public void setMaximumConcurrency(Integer maximumConcurrency) {
        // Equality is checked before validation. Since the stored value is always null or
        // positive, reassigning it never throws.
        if (maximumConcurrency == null ? this.maximumConcurrency == null : maximumConcurrency.equals(this.maximumConcurrency)) {
            return;
        }
        if (maximumConcurrency != null && maximumConcurrency <= 0) {
            throw new IllegalArgumentException("Value must be either greater than zero, or null.");
        }
        this.maximumConcurrency = maximumConcurrency;
        raisePropertyChanged("MaximumConcurrency");
    }

    /**
     * The causal effect kind to use when intervening on a
     * continuous node. If there are no continuous interventions then this setting does
     * not apply.
     */
    @Override
    public CausalEffectKind getCausalEffectKind() {
        return causalEffectKind;
    }

    @Override
    public void setCausalEffectKind(CausalEffectKind value) {
        if (causalEffectKind == value) {
            return;
        }

        causalEffectKind = value;
        raisePropertyChanged("CausalEffectKind");
    }

    /**
     * The size of each generation.
     */
    public int getPopulationSize() {
        return populationSize;
    }

    /**
     * This bounds both the parents selected and the survivors kept each generation. Simplification
     * starts with this many chromosomes: the original plus size minus 1 variants.
     */
    public void setPopulationSize(int value) {
        if (populationSize == value) {
            return;
        }

        populationSize = value;
        raisePropertyChanged("PopulationSize");
    }

    public Integer getSeed() {
        return seed;
    }

    public void setSeed(Integer value) {
        if (seed == null ? value == null : seed.equals(value)) {
            return;
        }
        seed = value;
        raisePropertyChanged("Seed");
    }

    /**
     * Query functions to run following the optimization.
     */
    @Override
    public List<QueryFunctionOutput> getQueryFunctions() {
        return queryFunctions;
    }

    /**
     * The inference factory to use when searching.
     * <p>
     * The default inference factory is {@link RelevanceTreeInferenceFactory}.
     */
    @Override
    public InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }

    /**
     * Null is rejected, so searches can always create inference from this factory.
     */
    @Override
    public void setInferenceFactory(InferenceFactory inferenceFactory) {
        if (inferenceFactory == null) {
            throw new IllegalArgumentException("Inference factory cannot be null");
        }
        this.inferenceFactory = inferenceFactory;
        raisePropertyChanged("InferenceFactory");
    }

    /**
     *
     * An optional object used to cancel the operation during the search.
     */
    @Override
    public Cancellation getCancellation() {
        return cancellation;
    }

    @Override
    public void setCancellation(Cancellation cancellation) {
        // Reference equality is checked first. Null is still always rejected, because the stored
        // value is never null.
        if (this.cancellation == cancellation) {
            return;
        }
        if (cancellation == null) {
            throw new NullPointerException("value");
        }
        this.cancellation = cancellation;
        raisePropertyChanged("Cancellation");
    }

    /**
     * An optional object used to allow stopping of the operation during the search.
     */
    @Override
    public Stop getStopping() {
        return stopping;
    }

    @Override
    public void setStopping(Stop value) {
        // Uses equals rather than reference equality, so an equal but distinct Stop counts as
        // unchanged.
        if (stopping == null ? value == null : stopping.equals(value)) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        stopping = value;
        raisePropertyChanged("Stopping");
    }

    /**
     * Enable the query of the log-likelihood value for the
     * best solution found during the search.
     */
    @Override
    public Boolean getQueryLogLikelihood() {
        return queryLogLikelihood;
    }

    /**
     * Starts as null, which callers treat as false. Assigning null while already null returns
     * silently; otherwise null throws, so once set the value cannot return to null.
     */
    @Override
    public void setQueryLogLikelihood(Boolean value) {
        if (queryLogLikelihood == null ? value == null : queryLogLikelihood.equals(value)) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        queryLogLikelihood = value;
        raisePropertyChanged("QueryLogLikelihood");
    }

    /**
     * Provides access to information about the optimization status during the search.
     */
    @Override
    public OptimizerProgress getProgress() {
        return progress;
    }

    /**
     * Null is allowed and turns off progress reporting during the search.
     */
    @Override
    public void setProgress(OptimizerProgress value) {
        if (progress == null ? value == null : progress.equals(value)) {
            return;
        }
        progress = value;
        raisePropertyChanged("Progress");
    }

}
