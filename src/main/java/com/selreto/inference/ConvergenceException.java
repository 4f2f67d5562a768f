package com.selreto.inference;

/**
 * Thrown by loopy belief propagation when the messages do not settle within the tolerance in the
 * number of passes allowed.
 */
public class ConvergenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConvergenceException() {
        super("Loopy belief propagation did not converge within the tolerance.");
    }
}
