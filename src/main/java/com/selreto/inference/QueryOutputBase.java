/*
 * Stores the log-likelihood and conflict results that engine query outputs extend; both start
 * null, and reset clears them.
 */
package com.selreto.inference;

/**
 * The log-likelihood and conflict shared by the engines' query outputs.
 */
abstract class QueryOutputBase implements QueryOutput {

    private Double logLikelihood;
    private Double conflict;

    @Override
    public final Double getLogLikelihood() {
        return logLikelihood;
    }

    @Override
    public final void setLogLikelihood(Double value) {
        logLikelihood = value;
    }

    @Override
    public final Double getConflict() {
        return conflict;
    }

    @Override
    public final void setConflict(Double value) {
        conflict = value;
    }

    /**
     * Left overridable so a subclass can also clear its own results.
     */
    @Override
    public void reset() {
        logLikelihood = null;
        conflict = null;
    }
}
