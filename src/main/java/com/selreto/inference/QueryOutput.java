package com.selreto.inference;

/**
 * The results of a query beside its query distributions.
 */
public interface QueryOutput {

    /**
     * Gets the log-likelihood of the evidence, when requested.
     */
    Double getLogLikelihood();

    void setLogLikelihood(Double value);

    /**
     * Gets the conflict measure of the evidence, when requested.
     */
    Double getConflict();

    void setConflict(Double value);

    /**
     * Clears the results of an earlier query.
     */
    void reset();
}
