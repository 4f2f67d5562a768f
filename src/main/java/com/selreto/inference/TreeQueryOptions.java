/*
 * Holds the settings for a tree query, each kept in a private field behind a getter and setter.
 * Ten of them implement QueryOptions, while the tree width and implied evidence flags are declared
 * only here. The no-argument constructor sets every default, and the copy constructor starts from
 * those defaults before copying values from another QueryOptions. TreeQuery.query reads the
 * inconsistent evidence mode, implied evidence flag, terminal time, propagation method and tree
 * width flag.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/**
 * TreeQuery Options.
 */
public final class TreeQueryOptions implements QueryOptions {
    
    /**
     * When true, TreeQuery.query propagates the supplied evidence and uses the derived evidence in
     * its place for collection and status arrays.
     */
    private boolean impliedEvidenceEnabled; 
    
    /**
     * When true, the TreeQueryOutput carries the visitor's maximum weight; when false it carries
     * null.
     */
    private boolean treeWidth; 
    
    private boolean logLikelihood; 
    
    private boolean conflict; 
    
    /**
     * Left null by the constructor; TreeQuery.query folds it into the maximum time and passes it
     * to propagation, where null is allowed.
     */
    private Integer terminalTime; 
    
    private Cancellation cancellation; 
    
    private QueryEvidenceMode queryEvidenceMode; 
    
    private PropagationMethod propagation; 
    
    private DecisionAlgorithm decisionAlgorithm; 
    
    /**
     * TreeQuery.query only runs for QUERY_OPTIMIZED, which is the default, and throws for any
     * other value.
     */
    private InconsistentEvidenceMode inconsistentEvidenceMode; 
    
    private CausalEffectKind causalEffectKind; 
    
    private InferenceFactory causalInferenceFactory; 
    
    /**
     * Creates a new TreeQueryOptions instance.
     */
    public TreeQueryOptions() { 
        this.impliedEvidenceEnabled = true;
         
        this.treeWidth = true;
         
        this.logLikelihood = false;
         
        this.conflict = false;
         
        // Each instance builds its own DefaultCancellation, so options created separately do not
        // share a cancellation object.
        this.cancellation = (new DefaultCancellation());
         
        this.queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
         
        this.propagation = com.selreto.PropagationMethod.SUM;
         
        this.decisionAlgorithm = DecisionAlgorithm.DEFAULT;
         
        this.inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
         
        this.causalEffectKind = CausalEffectKind.TOTAL;
         
        // A fresh RelevanceTreeInferenceFactory is created per instance, as with the cancellation
        // above.
        this.causalInferenceFactory = (new RelevanceTreeInferenceFactory());
    }
    
    /**
     * Creates a new TreeQueryOptions instance using the supplied QueryOptions.
     */
    public TreeQueryOptions(QueryOptions queryOptions) {
        // Defaults are set first, so any setting that copyQueryOptions does not overwrite keeps
        // its default value.
        this();
        // The null check comes after this(), so defaults are built before the NullPointerException
        // is thrown.
        if (queryOptions == null) {
            throw new NullPointerException("queryOptions");
        }
        
        CallStackScope.copyQueryOptions(queryOptions, this, false);
    }

    /**
     * Gets the TreeWidth. default = true.
     */
    public final boolean getTreeWidth() {
        return this.treeWidth;
    }
    
    public final void setTreeWidth(boolean value) {
        // Every setter returns early when the new value matches the stored one; for primitives and
        // enums the end state is the same as a plain assignment.
        if (this.treeWidth == value) {
            
            return;
        }
        
        this.treeWidth = value;
    }
    
    /**
     * Gets the CausalEffectKind. Default is CausalEffectKind.TOTAL.
     */
    @Override
    public final CausalEffectKind getCausalEffectKind() {
        return this.causalEffectKind;
    }
    
    @Override
    public final void setCausalEffectKind(CausalEffectKind value) {
        if (this.causalEffectKind == value) {
            
            return;
        }
        
        this.causalEffectKind = value;
    }
    
    /**
     * Gets the causal inference factory. Default is new RelevanceTreeInferenceFactory().
     */
    @Override
    public final InferenceFactory getCausalInferenceFactory() {
        return this.causalInferenceFactory;
    }
    
    @Override
    public final void setCausalInferenceFactory(InferenceFactory value) {
        // Comparison uses equals, so passing a different but equal factory keeps the instance
        // already stored.
        if (this.causalInferenceFactory == null ? value == null : this.causalInferenceFactory.equals(value)) {
            
            return;
        }
        
        this.causalInferenceFactory = value;
    }
    
    /**
     * Gets a flag indicating whether implied evidence is derived from the supplied Evidence. Default is true.
     */
    public final boolean getIsImpliedEvidenceEnabled() {
        return this.impliedEvidenceEnabled;
    }
    
    public final void setIsImpliedEvidenceEnabled(boolean value) {
        if (this.impliedEvidenceEnabled == value) {
            
            return;
        }
        
        this.impliedEvidenceEnabled = value;
    }
    
    /**
     * Gets the terminal time.
     */
    @Override
    public final Integer getTerminalTime() {
        return this.terminalTime;
    }
    
    @Override
    public final void setTerminalTime(Integer value) {
        // Integer values are compared with equals, so an equal Integer leaves the stored object in
        // place, and two nulls also count as equal.
        if (this.terminalTime == null ? value == null : this.terminalTime.equals(value)) {
            
            return;
        }
        
        this.terminalTime = value;
    }
    
    /**
     * Gets the PropagationMethod. Default is PropagationMethod.SUM.
     */
    @Override
    public final PropagationMethod getPropagation() {
        return this.propagation;
    }
    
    @Override
    public final void setPropagation(PropagationMethod value) {
        if (this.propagation == value) {
            
            return;
        }
        
        this.propagation = value;
    }
    
    /**
     * Gets the DecisionAlgorithm.
     */
    @Override
    public final DecisionAlgorithm getDecisionAlgorithm() {
        return this.decisionAlgorithm;
    }
    
    @Override
    public final void setDecisionAlgorithm(DecisionAlgorithm value) {
        if (this.decisionAlgorithm == value) {
            
            return;
        }
        
        this.decisionAlgorithm = value;
    }
    
    /**
     * Gets the Cancellation instance used to cancel the query.
     */
    @Override
    public final Cancellation getCancellation() {
        return this.cancellation;
    }
    
    @Override
    public final void setCancellation(Cancellation value) {
        // Cancellation is compared by reference, so any distinct instance replaces the stored one.
        if (this.cancellation == value) {
            
            return;
        }
        
        this.cancellation = value;
    }
    
    /**
     * Gets the LogLikelihood flag.
     */
    @Override
    public final boolean getLogLikelihood() {
        return this.logLikelihood;
    }
    
    @Override
    public final void setLogLikelihood(boolean value) {
        if (this.logLikelihood == value) {
            
            return;
        }
        
        this.logLikelihood = value;
    }
    
    /**
     * Gets the Conflict.
     */
    @Override
    public final boolean getConflict() {
        return this.conflict;
    }
    
    @Override
    public final void setConflict(boolean value) {
        if (this.conflict == value) {
            
            return;
        }
        
        this.conflict = value;
    }
    
    /**
     * Gets the query evidence mode. Default = RETAIN_QUERY_EVIDENCE.
     */
    @Override
    public final QueryEvidenceMode getQueryEvidenceMode() {
        return this.queryEvidenceMode;
    }
    
    @Override
    public final void setQueryEvidenceMode(QueryEvidenceMode value) {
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
    public final void setInconsistentEvidenceMode(InconsistentEvidenceMode value) {
        if (this.inconsistentEvidenceMode == value) {
            
            return;
        }
        
        this.inconsistentEvidenceMode = value;
    }
}
