/*
 * Holds the settings that a relevance tree query reads: the propagation method, decision
 * algorithm, terminal time, cancellation, evidence modes, causal effect kind with its inference
 * factory, and whether the log likelihood and conflict are computed. Every setter returns without
 * writing when the new value equals the current one.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/**
 * The query options for a relevance tree inference.
 * 
 * @see RelevanceTreeInference
 */
public final class RelevanceTreeQueryOptions implements QueryOptions {
    private boolean logLikelihood;
    /**
     * Sum by default; the engine's shortcut of a zero log likelihood when there is no evidence
     * applies only under SUM.
     */
    private PropagationMethod propagation = PropagationMethod.SUM;
    private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;
    private boolean conflict;
    /**
     * Null means no terminal time was set; the engine combines this value with the evidence times.
     */
    private Integer terminalTime;
    /**
     * Each options object starts with its own cancellation instance.
     */
    private Cancellation cancellation = new DefaultCancellation();
    private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
    /**
     * With this default, the engine turns off the log likelihood on its variable elimination
     * fallback; only ALL_EVIDENCE keeps it.
     */
    private InconsistentEvidenceMode inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
    private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;

    /**
     * Causal queries create their inference through this factory, and each options object gets its
     * own instance.
     */
    private InferenceFactory causalInferenceFactory = new RelevanceTreeInferenceFactory();

    @Override
    public final CausalEffectKind getCausalEffectKind() {
        return causalEffectKind;
    }

    @Override
    public final void setCausalEffectKind(final CausalEffectKind value) {

        if (this.causalEffectKind == value) {
            return;
        }
        this.causalEffectKind = value;
    }

    @Override
    public final InferenceFactory getCausalInferenceFactory() {
        return causalInferenceFactory;
    }

    @Override
    public final void setCausalInferenceFactory(final InferenceFactory value) {
        // Null-safe comparison: equals is called only on a non-null current value, and null may
        // replace a non-null factory.
        if (this.causalInferenceFactory == null) {
            if (value == null) {
                return;
            }
        } else {
            if (this.causalInferenceFactory.equals(value)) {
                return;
            }
        }
        this.causalInferenceFactory = value;
    }

    @Override
    public final boolean getLogLikelihood() {
        return logLikelihood;
    }

    @Override
    public final void setLogLikelihood(final boolean value) {
        if (this.logLikelihood == value) {
            return;
        }
        this.logLikelihood = value;
    }

    @Override
    public final PropagationMethod getPropagation() {
        return propagation;
    }

    @Override
    public final void setPropagation(final PropagationMethod value) {
        if (this.propagation == value) {
            return;
        }

        this.propagation = value;
    }

    @Override
    public final DecisionAlgorithm getDecisionAlgorithm() {
        return decisionAlgorithm;
    }

    @Override
    public final void setDecisionAlgorithm(final DecisionAlgorithm value) {
        if (this.decisionAlgorithm == value) {
            return;
        }

        this.decisionAlgorithm = value;
    }

    @Override
    public final boolean getConflict() {
        return conflict;
    }

    @Override
    public final void setConflict(final boolean value) {
        if (this.conflict == value) {
            return;
        }

        this.conflict = value;
    }

    @Override
    public final Cancellation getCancellation() {
        return cancellation;
    }

    @Override
    public final void setCancellation(final Cancellation value) {
        if (this.cancellation == value) {
            return;
        }
        this.cancellation = value;
    }


    @Override
    public final Integer getTerminalTime() {
        return terminalTime;
    }

    @Override
    public final void setTerminalTime(final Integer value) {
        // Compared with equals rather than ==, because Integer values outside the small cached
        // range are distinct objects even when they are numerically equal.
        if (this.terminalTime == null) {
            if (value == null) {
                return;
            }
        } else {
            if (this.terminalTime.equals(value)) {
                return;
            }
        }

        this.terminalTime = value;
    }

    @Override
    public final QueryEvidenceMode getQueryEvidenceMode() {
        return queryEvidenceMode;
    }

    @Override
    public final void setQueryEvidenceMode(final QueryEvidenceMode value) {
        if (this.queryEvidenceMode == value) {
            return;
        }
        this.queryEvidenceMode = value;
    }

    @Override
    public final InconsistentEvidenceMode getInconsistentEvidenceMode() {
        return this.inconsistentEvidenceMode;
    }

    @Override
    public final void setInconsistentEvidenceMode(final InconsistentEvidenceMode value) {
        if (this.inconsistentEvidenceMode == value) {
            return;
        }
        this.inconsistentEvidenceMode = value;
    }

}
