package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/**
 * Default options for use with variable elimination.
 */
public final class VariableEliminationQueryOptions implements QueryOptions {

    /**
     * Defaults: no log likelihood, no conflict, no terminal time, sum propagation, total causal
     * effect.
     */
    private boolean logLikelihood;
    private boolean conflict;
    private Integer terminalTime;
    private Cancellation cancellation = new DefaultCancellation();
    private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
    private PropagationMethod propagation = PropagationMethod.SUM;
    private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;
    private InconsistentEvidenceMode inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
    
    private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;
    /**
     * Causal queries default to variable elimination as well.
     */
    private InferenceFactory causalInferenceFactory = new VariableEliminationInferenceFactory();

    /**
     * Gets the maximum time which potential or distribution should be included in the query.
     */
    @Override
    public final Integer getTerminalTime() {
        return terminalTime;
    }

    @Override
     public final void setTerminalTime(Integer value) {
        // Null is handled on both sides without calling equals on null; setting the current value
        // is a no-op.
        if (terminalTime == null) {
            if (value==null) {
                return;

            }
        } else {
            if (terminalTime.equals(value)) {
                return;

            }
        }
        terminalTime = value;
    }

    /**
     * Gets the type of calculations used when propagating potentials.
     */
    @Override
    public final PropagationMethod getPropagation() {
        return propagation;
    }

    @Override
     public final void setPropagation(PropagationMethod value) {
        // Enum values, so comparing by identity is exact.
        if (propagation == value) {
            return;
        }
        propagation = value;
    }

    /**
     * Gets the type of causal effect to query.
     */
    @Override
    public final CausalEffectKind getCausalEffectKind() {
        return causalEffectKind;
    }

    @Override
     public final void setCausalEffectKind(CausalEffectKind value) {
        if (causalEffectKind == value) {
            return;
        }
        causalEffectKind = value;
    }

    /**
     * Gets the inference factory to be used by causal queries.
     */
    @Override
    public final InferenceFactory getCausalInferenceFactory() {
        return causalInferenceFactory;
    }

    @Override
     public final void setCausalInferenceFactory(InferenceFactory value) {
        if (causalInferenceFactory == null) {
            if (value == null) {
                return;
            }
        } else {
            // Compared with equals, so an equal but distinct factory is not stored.
            if (causalInferenceFactory .equals(value)) {
                return;
            }
        }
        causalInferenceFactory = value;
    }


    /**
     * Gets the decision algorithm to be used.
     */
    @Override
    public final DecisionAlgorithm getDecisionAlgorithm() {
        return decisionAlgorithm;
    }

    @Override
     public final void setDecisionAlgorithm(DecisionAlgorithm value) {
        if (decisionAlgorithm == value) {
            return;
        }
        decisionAlgorithm = value;
    }

    /**
     * Gets a property which allows query cancellation.
     */
    @Override
    public final Cancellation getCancellation() {
        return cancellation;
    }

    @Override
     public final void setCancellation(Cancellation value) {
        // Compared by reference, so an equal but distinct cancellation object still replaces the
        // current one.
        if (cancellation == value) {
            return;
        }
        cancellation = value;
    }

    /**
     * Gets whether to compute the log likelihood (log probability of the evidence) as well as any other queries.
     */
    @Override
    public final boolean getLogLikelihood() {
        return logLikelihood;
    }

    @Override
     public final void setLogLikelihood(boolean value) {
        if (logLikelihood == value) {
            return;
        }
        logLikelihood = value;
    }

    /**
     * Gets whether the conflict measure is computed.
     */
    @Override
    public final boolean getConflict() {
        return conflict;
    }

    @Override
     public final void setConflict(boolean value) {
        if (conflict == value) {
            return;
        }
        conflict = value;
    }


    /**
     * Gets whether query evidence is retained in the evidence or not.
     */
    @Override
    public final QueryEvidenceMode getQueryEvidenceMode() {
        return queryEvidenceMode;
    }

    @Override
     public final void setQueryEvidenceMode(QueryEvidenceMode value) {
        if (queryEvidenceMode == value) {
            return;
        }
        queryEvidenceMode = value;
    }

    /**
     * Gets how inconsistent evidence is handled.
     */
    @Override
    public final InconsistentEvidenceMode getInconsistentEvidenceMode() {
        return inconsistentEvidenceMode;
    }

    @Override
     public final void setInconsistentEvidenceMode(InconsistentEvidenceMode value) {
        if (inconsistentEvidenceMode == value) {
            return;
        }
        inconsistentEvidenceMode = value;
    }

}
