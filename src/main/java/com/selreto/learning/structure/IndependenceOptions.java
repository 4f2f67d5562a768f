package com.selreto.learning.structure;

/**
 * Options used for testing for independence between a pair of variables.
 */
public final class IndependenceOptions
{
    /**
     * Defaults to 0.05. The setter accepts only the open interval (0, 1).
     */
    private double significanceLevel = 0.05;
    private PartialCorrelations.Method method = PartialCorrelations.Method.PEARSON_LINEAR_CORRELATION;

    private boolean strict=false;

    public IndependenceOptions()
    {

    }

    /**
     * Fixed at Pearson linear correlation, since there is no setter.
     */
    final PartialCorrelations.Method getMethod()
    {
        return method;
    }

    final boolean isStrict()
    {
        return strict;
    }

    final void setStrict(boolean value)
    {
        strict = value;
    }

    /**
     * The significance level to use for rejecting a null hypothesis when testing for independence.
     *
     *  The default is 0.05.
     *
     * @return The significance level to use for rejecting a null hypothesis when testing for independence.
     */
    public double getSignificanceLevel()
    {
        return significanceLevel;
    }

    /**
     *
     * The significance level to use for rejecting a null hypothesis when testing for independence.
     *
     * The default is 0.05.
     *
     * @param value The significance level to use for rejecting a null hypothesis when testing for independence.
     */
    public void setSignificanceLevel(double value)
    {
        // Range checks run before the equality test, so 0.0, 1.0 and values outside them always
        // throw.
        if (value <=0.0)
        {
            throw new IllegalArgumentException("value: Value must be positive");
        }

        if (value >= 1.0)
        {
            throw new IllegalArgumentException("value: Value must be less than 1");
        }

        if (this.significanceLevel == value)
        {
            return;
        }
        this.significanceLevel = value;
    }


}
