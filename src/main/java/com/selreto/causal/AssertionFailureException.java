/*
 * Unchecked exception for failed internal assertions; the no-argument form supplies a default
 * message.
 */
package com.selreto.causal;

final class AssertionFailureException extends RuntimeException {
    
    public AssertionFailureException()
    {
        this("Assertion exception.");
    }
    
    public AssertionFailureException(String message) {
        super(message);
    }
}
