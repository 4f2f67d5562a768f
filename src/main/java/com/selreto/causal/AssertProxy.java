/*
 * Static assertion helpers that throw AssertionFailureException with the given message when a
 * check fails; the private constructor means they are only reached statically.
 */
package com.selreto.causal;

@ExpressionTypePresent
final class AssertProxy {

    private AssertProxy() {
        // cannot create
    }

    @ExpressionMemberPresent
    public static void Fail(final String message) {
        throw new AssertionFailureException(message);
    }

    @ExpressionMemberPresent
    public static void IsTrue(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionFailureException(message);
        }
    }

    @ExpressionMemberPresent
    public static void IsFalse(final boolean condition, final String message) {
        if (condition) {
            throw new AssertionFailureException(message);
        }
    }
}
