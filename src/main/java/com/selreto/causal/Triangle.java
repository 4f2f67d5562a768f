package com.selreto.causal;

/**
 * Proxy for Triangle distribution.
 */
@ExpressionTypePresent
final class Triangle {

    /**
     * Returns the log probability density at the specified value.
     */
    @ExpressionMemberPresent
    public static double LogPdf(
            /* @in */ double x,
            /* @in */ double left,
            /* @in */ double middle,
            /* @in */ double right) {

        // The negated comparison makes NaN bounds throw as well.
        if (!(left < right)) {
            throw new IllegalArgumentException("left must be less than right");
        }

        // middle may equal left or right.
        if (!(left <= middle && middle <= right)) {
            throw new IllegalArgumentException("left must be <= middle and middle must be <= right");
        }

        double logPdf = Double.NaN;

        if (x < left) {
            logPdf = Math.log(0); // equivalent to -Inf
        } else if (x < middle) {
            // The rising edge is 2(x - left) / ((right - left)(middle - left)). For example, left
            // 0, middle 1, right 2 and x 0.5 give 0.5.
            logPdf = Math.log(2 * (x - left)) - Math.log((right - left) * (middle - left));
        } else if (x == middle) {
            // The peak 2/(right - left) is handled separately. When middle == right, the falling
            // formula would give log(0) - log(0) = NaN.
            logPdf = Math.log(2) - Math.log(right - left);
        } else if (x <= right) {
            // x == right gives log(0), which is -Inf.
            logPdf = Math.log(2 * (right - x)) - Math.log((right - left) * (right - middle));
        } else if (x > right) {
            logPdf = Math.log(0); // equivalent to -Inf
        } else
            throw new IllegalStateException();

        return logPdf;
    }

    /**
     * Returns the probability density at the specified value.
     */
    @ExpressionMemberPresent
    public static double Pdf(
            /* @in */ double x,
            /* @in */ double left,
            /* @in */ double middle,
            /* @in */ double right) {

        return Math.exp(LogPdf(x, left, middle, right));
    }
}
