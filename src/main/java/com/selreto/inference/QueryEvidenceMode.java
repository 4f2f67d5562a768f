package com.selreto.inference;

/**
 * Whether the evidence on a queried variable is used when querying it.
 */
public enum QueryEvidenceMode {
    /**
     * The query uses all evidence.
     */
    RETAIN_QUERY_EVIDENCE,
    /**
     * Each query distribution is computed without the evidence on its own variables.
     */
    RETRACT_QUERY_EVIDENCE
}
