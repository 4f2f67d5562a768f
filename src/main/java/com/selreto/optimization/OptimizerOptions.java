package com.selreto.optimization;

import com.selreto.Cancellation;
import com.selreto.Stop;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryFunctionOutput;

import java.util.List;

/**
 * Interface with properties specifying optimizer options.
 */

public interface OptimizerOptions {

    /**
     * Gets a list of <code>QueryDistribution</code> outputs that should be included in <code>OptimizerOutput</code>.
     * @return a List of <code>QueryDistribution</code> outputs.
     */
    List<QueryDistribution> getQueryDistributions();

    /**
     * Gets a list of <code>QueryFunction</code> outputs that should be included in <code>OptimizerOutput</code>.
     * @return a List of <code>QueryFunction</code> outputs.
     */
    List<QueryFunctionOutput> getQueryFunctions();

    /**
     * Gets or sets the causal effect type.
     * @return The <code>CausalEffectKind</code>.
     */
    CausalEffectKind getCausalEffectKind();
    /**
     * Gets or sets the causal effect type.
     * @param causalEffectKind The <code>CausalEffectKind</code>.
     */
    void setCausalEffectKind(CausalEffectKind causalEffectKind);

    /**
     * Gets or sets whether to query the log-likelihood.
     * @return true if the log-likelihood will be queried.
     */
    Boolean getQueryLogLikelihood();
    /**
     * Gets or sets whether to query the log-likelihood.
     * @param value true if the log-likelihood should be queried.
     */
    void setQueryLogLikelihood(Boolean value);

    /**
     * Gets or sets the <code>InferenceFactory</code> to use.
     * @return The <code>InferenceFactory</code>.
     */
    InferenceFactory getInferenceFactory();

    /**
     * Gets or sets the <code>InferenceFactory</code> to use.
     * @param factory The <code>InferenceFactory</code>.
     */
    void setInferenceFactory(InferenceFactory factory);

    /**
     * Gets or sets the optimization progress.
     * @return The <code>OptimizerProgress</code>.
     */
    OptimizerProgress getProgress();
    /**
     * Gets or sets the optimization progress.
     * @param progress The <code>OptimizerProgress</code>.
     */
    void setProgress(OptimizerProgress progress);

    /**
     * Gets or sets the optimization cancellation.
     * @return The <code>Cancellation</code>.
     */
    Cancellation getCancellation();
    /**
     * Gets or sets the optimization cancellation.
     * @param cancellation The <code>Cancellation</code>.
     */
    void setCancellation(Cancellation cancellation);

    /**
     * Gets the maximum number of inference calls to perform in parallel.
     * @return The maximum concurrency.
     */
    Integer getMaximumConcurrency();

    /**
     * Gets or sets the early stopping criteria.
     * @return The <code>Stop</code>.
     */
    Stop getStopping();
    /**
     * Sets the early stopping criteria.
     * @param stop The <code>Stop</code>.
     */
    void setStopping(Stop stop);
}
