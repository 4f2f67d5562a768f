/*
 * Poisson probabilities for expressions: Pmf and LogPmf reject a negative mean, build a temporary
 * instance with scale 1 and evaluate its log-probability, and Pmf then exponentiates the result.
 * With scale 1 the log-probability is x·log(mean) − logGamma(x+1) − mean; other scales subtract
 * scale·logGamma(x+1) and the log normaliser from logPoissonSeries instead.
 */
package com.selreto.inference;

@ExpressionTypePresent
class Poisson {

	private double _Mean;
	private double _Scale;

	@ExpressionMemberPresent
	public static double Pmf(final int x, final double mean) {
		if (mean < 0) {
			throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
		}

		Poisson poisson = new Poisson();
		poisson._Mean = mean;
		poisson._Scale = 1.0d;
		return Math.exp(poisson.logProbability(x));
	}

	@ExpressionMemberPresent
	public static double LogPmf(final int x, final double mean) {
		if (mean < 0) {
			throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
		}

		Poisson poisson = new Poisson();
		poisson._Mean = mean;
		poisson._Scale = 1.0d;
		return poisson.logProbability(x);
	}

	private double logProbability(final int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value: Poisson value cannot be negative.");
		}

		// With mean 0 and x = 0 the result is log 1 = 0, so Pmf gives 1; any other x gives
		// negative infinity, so Pmf gives 0.
		if (isZeroMean()) {
			if (value == (int)_Mean) {
				return 0.0d;
			} else {
				return Double.NEGATIVE_INFINITY;
			}
		} else {
			if (value < 0) {
				return Double.NEGATIVE_INFINITY;
			} else if (isPointMass()) {
				return 0.0d;
			} else {
				if (_Scale == 1) {
					// Example: x = 2 and mean = 1 give 0 − log 2 − 1, so Pmf returns e^−1/2 ≈
					// 0.184.
					return ((value)*Math.log(_Mean))-Mathematics.logGamma(value + 1)-_Mean;
				} else {
					return ((value)*Math.log(_Mean))-(_Scale)*Mathematics.logGamma(value + 1)-logPoissonSeries(_Mean, _Scale);
				}
			}
		}
	}

	// Logarithm of the series sum over k of mean^k / (k!)^scale.
	private static double logPoissonSeries(final double mean, final double scale) {
		if (mean < 0) {
			throw new IllegalArgumentException("lambda (" + mean + ") < 0");
		}
		if (mean == 0 || scale < 0 || CallStackScope.isPositiveInfinity(scale)) {
			return 0;
		}

		// With scale 1 the series is the exponential series, whose log is the mean itself; with
		// scale 0 it is geometric, 1/(1 − mean) for a mean below 1.
		if (scale == 1) {
			return mean;
		} else if (scale == 0) {
			if (mean >= 1) {
				return 0;
			} else {
				return -Math.log(1 - mean);
			}
		} else {
			double offset = Math.log(mean);
			double sumSeries = offset;
			double denominator = Math.log(mean + 1);
			int k = 2;
			// sumSeries holds the log of the k-th term and denominator the running log-sum of
			// terms 0..k; once the log ratio turns negative, the remaining terms are estimated as
			// a geometric tail, and the loop stops when that tail falls below 1e-10 of the sum.
			while (k < 10000) {
				double term = offset - scale * Math.log(k);
				sumSeries += term;
				denominator = CallStackScope.logSumExp(denominator, sumSeries);
				if (term < 0.0d) {
					double relativeError = Math.exp(sumSeries - denominator) / (1 - Math.exp(term));
					if (relativeError < 1e-10) {
						break;
					}
				}
				k += 1;
			}
			// If 10000 terms never reach that tolerance and mean^(1/scale) exceeds 10, the sum is
			// replaced by a closed form in alpha.
			if (k == 10000) {
				double alpha = Math.pow(mean, 1 / scale);
				if (alpha > 10) {
					denominator = scale * alpha - ((scale - 1) / 2 / scale) * offset
							- (scale - 1) * Mathematics.LOG_SQRT_2PI - 0.5d * Math.log(scale);
				}
			}
			return denominator;
		}
	}

	private boolean isPointMass() {
		if (_Mean == 1 && _Scale == 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isZeroMean() {
		return (_Mean == 0 || CallStackScope.isPositiveInfinity(_Scale));
	}

}
