package com.selreto.inference;

/**
 * Thrown by a query when the evidence has zero probability under the network.
 */
public class InconsistentEvidenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public InconsistentEvidenceException() {
        super("The evidence is inconsistent: it has zero probability.");
    }

    public InconsistentEvidenceException(String message) {
        super(message);
    }
}
