package com.selreto.inference;

/**
 * How far a query checks the evidence for consistency.
 */
public enum InconsistentEvidenceMode {
    /**
     * Only the evidence relevant to the query is checked.
     */
    QUERY_OPTIMIZED,
    /**
     * All evidence is checked.
     */
    ALL_EVIDENCE
}
