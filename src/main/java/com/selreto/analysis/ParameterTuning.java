/*
 * Finds the closed range of parameter values for which a probability, or the difference or ratio
 * of two probabilities, given by one-way sensitivity functions lands inside a closed constraint
 * within [0,1]. Each public method first validates its inputs through checkConstraint, which
 * throws ConstraintSatisfiedException when the current probabilities already meet the constraint.
 * It then hands tune an inverse mapping from a target probability to a parameter value. tune
 * evaluates that mapping at the constraint end points, rejects cases where both results fall on
 * the same side outside [0,1], and clips the rest to [0,1].
 */
package com.selreto.analysis;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;

public final class ParameterTuning {

    private ParameterTuning() {
    }

    /**
     * Estimates the interval for the triggers parameter value so that the single linear sensitivity function
     * meets the specified condition.
     * The condition ensures that a particular probability is always between the supplied interval.
     * If no solution exists, then an exception is thrown.
     */
    public static ParameterTuningOneWay oneWaySimple(final SensitivityFunctionOneWay f, Interval<Double> constraint)
            throws ConstraintSatisfiedException, ConstraintNotSatisfiedException {

        if (f == null) {
            throw new NullPointerException("f");
        }

        // Must run before tune: when the current probability already lies in the constraint, this
        // throws ConstraintSatisfiedException and no tuning happens.
        checkConstraint(f, null, constraint);

        return tune(constraint, new Function1<Double, Double>() {
            @Override
            public Double invoke(Double p) {
                // Inverse of p = (alpha*x + beta)/(gamma*x + delta): multiplying out and solving
                // for x gives this expression, so it returns the parameter value that yields
                // probability p.
                return (-f.getBeta() + f.getDelta() * p) / (f.getAlpha() - f.getGamma() * p);
            }
        });
    }

    private static ParameterTuningOneWay tune(Interval<Double> constraint, Function1<Double, Double> mapping) throws ConstraintNotSatisfiedException {

        // y1 is the parameter value that produces the constraint minimum; a degenerate constraint
        // such as [0.3, 0.3] needs only this one value, and that value must itself lie in [0,1].
        double y1 = mapping.invoke(constraint.getMinimum());
        ParameterTuningOneWay result;

        if (constraint.getMinimum() == constraint.getMaximum()) {
            if (!isProbability(y1)) {
                throw new ConstraintNotSatisfiedException();
            }
            com.selreto.Interval interval = new com.selreto.Interval(y1, y1, com.selreto.IntervalEndPoint.CLOSED, com.selreto.IntervalEndPoint.CLOSED);
            validateInterval(interval);
            result = new ParameterTuningOneWay(interval);
        } else {
            double y2 = mapping.invoke(constraint.getMaximum());
            // Both end points mapping below 0 (or, next, both above 1) means no parameter value in
            // [0,1] reaches the constraint.
            if (y1 < 0 && y2 < 0) {
                throw new ConstraintNotSatisfiedException();
            }

            if (y1 > 1 && y2 > 1) {
                throw new ConstraintNotSatisfiedException();
            }

            // The mapping may be decreasing, so the end points are reordered before clipping; for
            // example y1 = 1.3 and y2 = 0.4 become [0.4, 1.3], then [0.4, 1] after clipping. The
            // two checks above keep min at most 1 and max at least 0 after clipping.
            double min = Math.min(y1, y2);
            double max = Math.max(y1, y2);

            min = Math.max(0, min);
            max = Math.min(1, max);

            com.selreto.Interval interval = new com.selreto.Interval(min, max, com.selreto.IntervalEndPoint.CLOSED, com.selreto.IntervalEndPoint.CLOSED);
            validateInterval(interval);
            result = new ParameterTuningOneWay(interval);
        }
        return result;
    }

    private static boolean isProbability(double d) {
        return d >= 0 && d <= 1;
    }

    /**
     * Checks the result of tune: closed at both ends, inside [0,1] and ordered; any breach is
     * reported as an IllegalStateException with no message.
     */
    private static void validateInterval(com.selreto.Interval<Double> interval) {
        if (interval.getMinimumEndPoint() != com.selreto.IntervalEndPoint.CLOSED) {
            throw new IllegalStateException();
        }
        if (interval.getMaximumEndPoint() != com.selreto.IntervalEndPoint.CLOSED) {
            throw new IllegalStateException();
        }
        if (interval.getMinimum() < 0) {
            throw new IllegalStateException();
        }
        if (interval.getMaximum() > 1) {
            throw new IllegalStateException();
        }
        if (interval.getMaximum() < interval.getMinimum()) {
            throw new IllegalStateException();
        }
    }

    /**
     * Accepts only closed constraints within [0,1]. f2 is null in the single-function case; with
     * two functions the constraint counts as already met only when both current probabilities lie
     * inside it.
     */
    private static void checkConstraint(SensitivityFunctionOneWay f1, SensitivityFunctionOneWay f2, Interval<Double> constraint) throws ConstraintSatisfiedException {
        if (f1 == null) {
            throw new NullPointerException("f1");
        }
        if (constraint == null) {
            throw new NullPointerException("constraint");
        }
        if (constraint.getMinimum() < 0) {
            throw new IllegalArgumentException("constraint minimum cannot be negative");
        }
        if (constraint.getMinimumEndPoint() != IntervalEndPoint.CLOSED) {
            throw new IllegalArgumentException("constraint minimum end point must be closed");
        }
        if (constraint.getMaximum() > 1) {
            throw new IllegalArgumentException("constraint maximum must be less than or equal to 1");
        }
        if (constraint.getMaximumEndPoint() != IntervalEndPoint.CLOSED) {
            throw new IllegalArgumentException("constraint maximum end point must be closed");
        }
        boolean c1 = constraint.contains(f1.getProbabilityHypothesisGivenEvidence());
        if (f2 == null) {
            if (c1) {
                throw new ConstraintSatisfiedException();
            }
        } else {
            boolean c2 = constraint.contains(f2.getProbabilityHypothesisGivenEvidence());
            if (c1 && c2) {
                throw new ConstraintSatisfiedException();
            }
        }
    }

    /**
     * The parameter values must match exactly, and gamma and delta must agree within 0.0001,
     * because the difference and ratio mappings use f1's gamma and delta as the common denominator
     * of both functions.
     */
    private static void checkSameEvidence(SensitivityFunctionOneWay f1, SensitivityFunctionOneWay f2) {
        if (f1.getParameterValue() != f2.getParameterValue()) {
            throw new IllegalArgumentException("Sensitivity functions have different parameter values");
        }
        if (Math.abs(f1.getGamma() - f2.getGamma()) > 0.0001 || Math.abs(f1.getDelta() - f2.getDelta()) > 0.0001) {
            throw new IllegalArgumentException("Both sensitivity functions must be calculated from the same evidence scenario.  (f1.Gamma != f2.Gamma or f1.Delta != f2.Delta)");
        }
    }

    public static ParameterTuningOneWay oneWayDifference(final SensitivityFunctionOneWay f1, final SensitivityFunctionOneWay f2, com.selreto.Interval<Double> constraint)
            throws ConstraintSatisfiedException, ConstraintNotSatisfiedException {

        if (f1 == null) {
            throw new NullPointerException("f1");
        }
        if (f2 == null) {
            throw new NullPointerException("f2");
        }

        checkConstraint(f1, f2, constraint);

        // Runs after checkConstraint, so an already satisfied constraint is reported even when the
        // two functions come from different evidence.
        checkSameEvidence(f1, f2);

        return tune(constraint, new Function1<Double, Double>() {
            @Override
            public Double invoke(Double p) {
                // Solves ((alpha1 - alpha2)*x + beta1 - beta2)/(gamma*x + delta) = p for x, using
                // f1's gamma and delta as the shared denominator.
                return (-f1.getBeta() + f2.getBeta() + f1.getDelta() * p) / (f1.getAlpha() - f2.getAlpha() - f1.getGamma() * p);
            }
        });
    }

    public static ParameterTuningOneWay oneWayRatio(final SensitivityFunctionOneWay f1, final SensitivityFunctionOneWay f2, com.selreto.Interval<Double> constraint)
            throws ConstraintSatisfiedException, ConstraintNotSatisfiedException {

        if (f1 == null) {
            throw new NullPointerException("f1");
        }
        if (f2 == null) {
            throw new NullPointerException("f2");
        }
        checkConstraint(f1, f2, constraint);
        checkSameEvidence(f1, f2);

        final ParameterTuningOneWay v = tune(constraint, new Function1<Double, Double>() {
            @Override
            public Double invoke(Double p) {
                // Solves (alpha1*x + beta1)/(alpha2*x + beta2) = p for x; the shared denominator
                // cancels out of the ratio, so gamma and delta do not appear.
                return (-f1.getBeta() + f2.getBeta() * p) / (f1.getAlpha() - f2.getAlpha() * p);
            }
        });
        return v;
    }
}
