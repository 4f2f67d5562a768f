/*
 * Holds a positive weight stored either as a linear value or as its logarithm, converting on read.
 * Exactly one of the two fields is non-null: setWeight keeps the linear form and clears the log,
 * setLogWeight does the reverse, and the constructor goes through setWeight. Reading the other
 * form computes it with exp or log without storing it.
 */
package com.selreto.inference;

final class LogWeight
{

    private Double linear;
    private Double log;

    public LogWeight(double w)
    {
        this.setWeight(w);
    }

    /**
     * Determines whether the two values have equal weights.
     *
     * @param o The other value to test.
     * @return true if the two values have equal weights, otherwise false.
     */
    @Override
    public final boolean equals(Object o)
    {
        if (!(o instanceof LogWeight))
        {
            return false;
        }

        LogWeight logLikelihood = (LogWeight) o;

        return nullableEquals(linear, logLikelihood.linear) && nullableEquals(log, logLikelihood.log);
    }

    /**
     * Two nulls count as equal.
     */
    private static boolean nullableEquals(Double a, Double b)
    {
        if (a != null)
        {
            return a.equals(b);
        }
        if (b != null)
        {
            return b.equals(a);
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        return (linear == null ? 0 : linear.hashCode()) + (log == null ? 0 : log.hashCode());
    }

    public final double getWeight()
    {
        if (linear != null)
        {
            return linear;
        }

        return Math.exp(log);
    }

    public final void setWeight(double w)
    {
        // Zero and negative weights throw, since their log is undefined; setLogWeight accepts any
        // value, because exp of it is positive, e.g. setLogWeight(0) reads back as weight 1.
        if (w <= 0)
        {
            throw new IllegalArgumentException("Value: Weight must be positive.");
        }

        if (linear != null && linear == w)
        {
            return;
        }

        linear = w;
        log = null;
    }

    public final double getLogWeight()
    {
        if (log != null)
        {
            return log;
        }

        return Math.log(linear);
    }

    public final void setLogWeight(double value)
    {
        if (log != null && log == value)
        {
            return;
        }

        log = value;
        linear = null;
    }


}
