package com.selreto.statistics;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.NotInDomainException;
import com.selreto.RandomDefault;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableKind;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static java.lang.String.format;

public class InformationMeasures {
	/**
	 * Draws one point from a multivariate normal. It starts at the mean of component 0 of d and
	 * adds L·z, where L is the lower-triangular choleskyFactor (n×n) and z holds standard normals.
	 * headValues must have at least n entries and is overwritten. The method always returns true.
	 */
	public static boolean sampleNormalTransform(CLGaussian d, int i, double[][] choleskyFactor, double[] headValues, RandomNumberGenerator generator) {
		int n = d.getSortedContinuousHead().size();

		// setup current sample
		for (int b = 0; b < n; ++b) headValues[b] = d.getMean(0, b);

		boolean haveSpareNormal = false;
		double spareNormal = Double.NaN;

		for (int j = 0; j < n; ++j) {

			// generate normal (0,1)
			double y;
			if (haveSpareNormal) {
				haveSpareNormal = false;
				y = spareNormal;
			} else {
				// Marsaglia polar method: each accepted (u, w) pair gives two independent standard
				// normals. The second is kept in spareNormal and used for the next j, so n values
				// need only about n/2 accepted pairs.
				Pair<Double,Double> x = new Pair<>(0.0,spareNormal);
				double u;
				double w;
				double s;
				do {
					u = 2 * generator.nextDouble() - 1;
					w = 2 * generator.nextDouble() - 1;
					s = u * u + w * w;
				} while (!(s <= 1 && s > 0));
				double l = Math.log(s);
				if (isNegativeInfinity(l)) {
					x.first = 0.0;
					x.second = 0.0;
				} else
				{
					double f = Math.sqrt(-2.0 * l / s);
					x.first = u * f;
					x.second = w * f;
				}

				y = x.first;
				spareNormal = x.second;
				haveSpareNormal = true;
			}

			// Rows above j are skipped because entries above the diagonal of the factor are zero.
			for (int b = j; b < n; ++b) headValues[b] += y * choleskyFactor[b][j];
		}

		return true;
	}
	/**
	 * Builds a full k×k lower-triangular factor of component j's covariance. Negative pivots are
	 * clamped to 0 instead of producing NaN. isSpd records whether every pivot was positive.
	 */
	static double[][] choleskyDecomposition(CLGaussian d, int j, Box<Boolean> isSpd) {
		double[][] l;
		boolean spd = isSpd.value;
		try {
			int k = d.getSortedContinuousHead().size();
			l = new double[k][];
			spd = true;
			for (int i = 0; i < k; ++i) l[i] = new double[k];
			for (int i = 0; i < k; ++i) {
				double[] row = l[i];
				double sqsum = 0;
				for (int b = 0; b < i; ++b) {
					double[] row2 = l[b];
					double sum = 0;
					for (int c = 0; c < b; ++c) sum += row2[c] * row[c];
					row[b] = (d.getCovariance(j, i, b) - sum) / l[b][b];
					sqsum += row[b] * row[b];
				}
				double v = d.getCovariance(j, i, i) - sqsum;
				spd = spd && v > 0;
				l[i][i] = sqrt(java.lang.Math.max(v, 0));
				for (int b = i + 1; b < k; ++b) l[i][b] = 0;
			}
		} finally {
			isSpd.value = spd;
		}
		return l;
	}

	/**
	 * <p>Computes the entropy of a distribution.
	 * If a conditioning set is given, then the conditional entropy is computed.</p>
	 * <p>Entropy values are in nats (with natural logarithms) or in shannons (with base 2 logarithms).</p>
	 *
	 * @param joint         The joint distribution over which to compute the entropy.
	 * @param givenVariables (optional) Conditioning variables.
	 * @param useBase2      Set to true to use logarithms base 2 to return the result in
	 *                      shannons.  Otherwise the natural logarithm is used to return the result in nats.
	 */
	public static double entropyOfTable(Distribution joint, List<VariableContext> givenVariables, boolean useBase2) {
		if (joint == null) throw new NullPointerException("joint");
		// joint must be a Table; any other Distribution fails on this cast.
		Table tJ = (Table)joint;
		for (VariableContext c : tJ.getSortedVariables()) if (c.getHeadTail() != HeadTail.HEAD) throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");

		// Dividing by the total lets unnormalized tables work. Zero entries are skipped because
		// 0·log 0 is taken as 0. For example, [0.5, 0.5] gives ln 2 ≈ 0.693 nats, or 1 shannon.
		double total = 0;
		for (int i = 0; i < tJ.size(); ++i) total += tJ.get(i);
		double h_X_Y = 0;
		for (int i = 0; i < tJ.size(); ++i) {
			double p = tJ.get(i);
			if (p != 0) {
				double pp = p/total;
				if (useBase2) h_X_Y += pp * log(pp) / Math.log(2.0); else h_X_Y += pp * log(pp);
			}
		}
		h_X_Y = -h_X_Y;
		double h_X = 0;
		if (givenVariables != null && givenVariables.size() > 0) {

			// compute P(Y)
			Table y = new Table(givenVariables);
			y.marginalize(tJ);

			// compute H(Y)
			h_X = entropyOfTable(y, null, useBase2);

		}
		// H(X|Y) = H(X,Y) − H(Y). A null or empty conditioning list returns the joint entropy.
		return h_X_Y - h_X;
	}

	/**
	 * <p>Computes the entropy of a conditional linear Gaussian distribution.</p>
	 * <p>Entropy values are in nats (with natural logarithms) or in shannons (with base 2 logarithms).</p>
	 * @param joint					The joint distribution over which to compute the entropy.
	 * @param givenVariables		(optional) Conditioning variables.
	 * @param useBase2				Set to true to use logarithms base 2 to return the result in
	 * 								shannons.  Otherwise the natural logarithm is used to return the result in nats.
	 */
	public static double entropyOfGaussian(CLGaussian joint, List<VariableContext> givenVariables, boolean useBase2) {
		if (joint == null) throw new NullPointerException("joint");
		for (VariableContext c : joint.getSortedVariables()) if (c.getHeadTail() != HeadTail.HEAD) throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");

		if (joint.getSortedContinuousHead().size() == 0) return entropyOfTable(joint.getTable(), givenVariables, useBase2);
		double entropy;
		// The closed form applies only when one discrete state has non-zero weight. Mixtures are
		// estimated by sampling with a fixed seed of 0, so repeated calls return the same value.
		Integer nonZeroIndex = singleNonZeroIndex(joint);
		if (nonZeroIndex != null) {
			int j = nonZeroIndex;
			Box<Boolean> isSpd = new Box<Boolean>(false);
			double logDet = logDeterminantOfCovariance(joint, j, false, isSpd);
			// A singular covariance is accepted only when its log determinant is -Infinity. The
			// entropy is then -Infinity as well.
			if (!isSpd.value && !isNegativeInfinity(logDet)) throw new IllegalStateException("Covariance matrix is not symmetric positive definite (SPD) and log(determinant) is not -Infinity");
			// 0.5 * log((2*pi*e)^k * det(covariance))
			double h = 0.5 * (joint.getSortedContinuousHead().size() * log(17.079468445347132) + logDet);
			if (useBase2) h = Logarithms.convertToBase2(h);
			entropy = h;
		} else {
		// estimate via sampling
			double h = estimateEntropy(joint, new RandomDefault(0));
			if (useBase2) h = Logarithms.convertToBase2(h);
			entropy = h;
		}
		if (givenVariables != null && givenVariables.size() > 0) {

			// compute P(Y), marginalize X
			CLGaussian y = new CLGaussian(givenVariables);
			y.marginalize(joint);

			// compute H(Y)
			entropy -= entropyOfGaussian(y, null, useBase2);
		}
		return entropy;
	}

	/**
	 * Returns 0 when the table has a single entry. Otherwise it returns the index of the only
	 * non-zero entry, or null when none or several are non-zero.
	 */
	private static Integer singleNonZeroIndex(CLGaussian joint) {
		if (joint.getTable().size() == 1) return 0;
		if (joint.getSortedContinuousHead().size() == 0) throw new IllegalStateException();
		if (joint.getSortedContinuousTail().size() > 0) throw new IllegalStateException();
		Integer nonZeroIndex = null;
		int nonZeroCount = 0;
		for (int i = 0; i < joint.getTable().size(); ++i) {
			double p = joint.getTable().get(i);
			if (p != 0) {
				nonZeroIndex = i;
				nonZeroCount++;
			}
		}
		if (nonZeroCount == 1) return nonZeroIndex;
		return null;
	}

	/**
	 * Monte Carlo estimate of E_P[log P − log(w1·P + w2·Q)] over 50000 draws from distribution,
	 * with auxiliary evaluated at the same points. Draws where log P is -Infinity are skipped. At
	 * least 12500, a quarter, must remain.
	 */
	private static double estimateWeightedDivergence(Distribution distribution, Distribution auxiliary, double w1, double w2, RandomNumberGenerator generator) {
		InformationMeasures sampler = new InformationMeasures(distribution, auxiliary, generator);
		double x = 0;
		int ct = 0;
		double[] values = new double[2];
		for (int i = 0; i < 50000; ++i) {
			sampler.sample(values);
			double p = values[0];
			double q = values[1];
			if (!isNegativeInfinity(p)) {
				ct++;
				double m = Math.max(p, q);
				double xp = m + Math.log(w1 * exp(p - m) + w2 * exp(q - m));
				x += p - xp;
			}
		}
		if (ct < 12500) throw new IllegalStateException("Large proportion of samples were inconsistent.");
		x /= ct;
		return x;
	}

	/**
	 * <p>Computes the Jensen-Shannon divergence between two Gaussian mixtures or conditional linear
	 * Gaussian distributions, defined as the weighted sum of Kullback-Leibler divergences between each distribution
	 * and the weighted average of the two distributions.</p>
	 * @param distribution1	A Gaussian mixture or conditional linear Gaussian distribution.
	 * @param distribution2	A Gaussian mixture or conditional linear Gaussian distribution.
	 * @param weight1		The relative weight of the first distribution.  Currently must by exactly 0.5.
	 * @param weight2		The relative weight of the second distribution. Currently must by exactly 0.5.
	 * @param useBase2        Set to true to use logarithms base 2 to return the result in
	 *                        binits=bits.  Otherwise the natural logarithm is used to return the result in nits=nats.
	 * @param generator		A random number generator to use.
	 */
	public static double jensenShannonDivergence(Distribution distribution1, Distribution distribution2, double weight1, double weight2, RandomNumberGenerator generator, boolean useBase2) {
		if (!((weight1 == 0.5) && (weight2 == 0.5))) throw new UnsupportedOperationException("Non uniform weights not yet supported");
		double x1 = estimateWeightedDivergence(distribution1, distribution2, weight1, weight2, generator);
		double x2 = estimateWeightedDivergence(distribution2, distribution1, weight2, weight1, generator);
		// JS = 0.5·KL(P‖M) + 0.5·KL(Q‖M), with M the equal mixture. Both estimates consume the
		// same generator, so the second continues its stream.
		double divergence = (0.5 * x1) + (0.5 * x2);
		if (useBase2) divergence = Logarithms.convertToBase2(divergence);
		return divergence;
	}

	/** Estimates H(X) by sampling, using a running mean of the log density. */
	private static double estimateEntropy(Distribution distribution, RandomNumberGenerator generator) {
		// Entropy is estimated as −E[log p] over 100000 draws, using a running mean. At least
		// 25000 draws must have a finite log density.
		Bounds bounds = new Bounds();

		InformationMeasures sampler = new InformationMeasures(distribution, null, generator);
		double p;
		double[] values = new double[1];
		for (int i = 0; i < 100000; ++i) {
			sampler.sample(values);
			p = values[0];
			double x = p;
			if (!isNegativeInfinity(x)) {
				double sw = bounds.width;
				Bounds target = bounds;
				double weight = (double)1;
				double temp_p = x;
				if (target.mean == null) {
					target.mean = temp_p;
					target.variance = 0;
				} else {
					// With unit weights the mean update is mean + (x − mean)/(n + 1). For example,
					// a mean of 2 after one draw and a new x of 4 gives 3.
					double v0 = sw + weight;
					double inv = 1.0 / v0;
					double l = sw / v0;
					double v = weight * inv;
					double d = temp_p - target.mean;
					double a = target.mean + v * d;
					target.mean = a;
					target.variance = l * (target.variance + v * d * d);
				}
				bounds.width += weight;
			}
		}
		if (bounds.width < 25000) throw new IllegalStateException("Large proportion of samples were inconsistent.");
		return -bounds.mean;
	}

	public static boolean isNegativeInfinity(double p) {
		if (java.lang.Double.NEGATIVE_INFINITY == p) return true;
		return false;
	}

	/** Computes KL(p||q) in nats, or in bits when useBase2 is set. */
	public static double kullbackLeiblerDivergence(Distribution priorQ, Distribution posteriorP, boolean useBase2) {
		if (priorQ == null) throw new NullPointerException("priorQ");
		if (posteriorP == null) throw new NullPointerException("posteriorP");

		checkProbabilityVariables(priorQ);
		checkProbabilityVariables(posteriorP);

		// unwrap CLGaussian if possible
		Distribution q = unwrapGaussian(priorQ);
		Distribution p = unwrapGaussian(posteriorP);

		// since both have the same number of variables
		// count matches, we don't need to check q

		if (!(q.getSortedVariables().size() != p.getSortedVariables().size() ? false : q.getSortedVariables().containsAll(p.getSortedVariables(), false))) throw new IllegalArgumentException("The variables in q and p do not match");

		// check is normalized
		checkNormalized(q);
		checkNormalized(p);

		double kl;
		// Mixed Gaussian and discrete inputs are rejected. Both must be the same kind after
		// unwrapping.
		if (q instanceof CLGaussian && p instanceof CLGaussian) {

			kl = gaussianDivergence((CLGaussian)q, (CLGaussian)p);
		} else if (q instanceof CLGaussian) throw new IllegalStateException();
		else if (p instanceof CLGaussian) throw new IllegalStateException();
		else kl = discreteDivergence(q.getTable(), p.getTable());

		if (useBase2) kl = Logarithms.convertToBase2(kl);
		return kl;
	}

	private static void checkNormalized(Distribution d) {
		// A CLGaussian passes only when its table sums to 1 within 1e-6.
		double total = d.getTable().sum();
		if (abs(total - 1) > 1e-6) throw new IllegalArgumentException("Discrete distributions must be normalized (sum to 1)." +
                "  This includes continuous distributions, e.g. a CLGaussian distribution x should have x.Table[0] == 1.");
	}

	/** Computes Kullback-Leibler divergence KL(p||q). */
	private static double discreteDivergence(Table q, Table p) {
		double kl = 0;
		for (int i = 0; i < q.size(); ++i) {
			double qi = q.get(i);
			double pi = p.get(i);
			if (pi != 0) {

				// if qi doesn't have the value, then log(0) is -Inf
				if (qi == 0 && pi != 0) throw new NotInDomainException(format("Posterior value " +
                        "P(i) must be zero if the prior value Q(i) is also zero.  P(i) = %f, Q(i) = %f", pi, qi));
				kl += pi * (log(pi) - log(qi));
			}
		}
		return kl;
	}
	private static double[][] covarianceMatrix(CLGaussian N, int j) {
		double[][] cov = new double[N.getSortedContinuousHead().size()][];
		for (int a = 0; a < cov.length; ++a) {
			cov[a] = new double[cov.length];
			for (int b = 0; b < cov.length; ++b) cov[a][b] = N.getCovariance(0,a,b);
		}
		return cov;
	}

	private static double[][] meanVector(CLGaussian N, int j) {
		double[][] mean = new double[N.getSortedContinuousHead().size()][];
		for (int b = 0; b < mean.length; ++b) {
			mean[b] = new double[1];
			mean[b][0] = N.getMean(0,b);
		}
		return mean;
	}

	/**
	 * Uses exact floating-point equality. Only covariances above the diagonal are compared, with
	 * variances checked separately.
	 */
	private static boolean sameParameters(CLGaussian n1, CLGaussian n2) {
		if (n1.getSortedVariables().size() != n2.getSortedVariables().size()) throw new IllegalStateException();
		if (n1.getSortedContinuousHead().size() != n2.getSortedContinuousHead().size()) throw new IllegalStateException();
		if (n1.getSortedContinuousTail().size() > 0 || n2.getSortedContinuousTail().size() > 0) throw new IllegalStateException();
		int nh = n1.getSortedContinuousHead().size();
		for (int j = 0; j < n1.getTable().size(); ++j) {
			if (n1.getTable().get(j) != n2.getTable().get(j)) return false;
			for (int a = 0; a < nh; ++a) {
				if (n1.getMean(j,a) != n2.getMean(j,a)) return false;
				if (n1.getVariance(j,a) != n2.getVariance(j,a)) return false;
				for (int b = a + 1; b < nh; ++b) if (n1.getCovariance(j,a,b) != n2.getCovariance(j,a,b)) return false;
			}
		}
		return true;
	}

	/**
	 * Closed form for KL(p‖q) between single multivariate normals: 0.5·(tr(Σq⁻¹Σp) + Δᵀ Σq⁻¹ Δ − k
	 * + ln|Σq| − ln|Σp|). Only purely continuous, untailed inputs are accepted.
	 */
	private static double gaussianDivergence(CLGaussian q, CLGaussian p) {
		if (q.getSortedContinuousHead().size() == 0) throw new IllegalStateException();
		if (q.getSortedContinuousTail().size() != 0) throw new IllegalStateException();
		if (q.getTable().getSortedVariables().size() > 0) throw new UnsupportedOperationException("KL divergence not currently supported for distributions with both continuous and discrete variables");
		// identical parameters give zero divergence
		boolean same = sameParameters(q,p);
		// Identical parameters return 0 before any inversion, so even singular covariances give 0
		// here.
		if (same) return 0;
		int k = q.getSortedContinuousHead().size();
		double[][] q_mean = meanVector(q, 0);
		double[][] p_mean = meanVector(p, 0);
		double[][] q_cov = covarianceMatrix(q, 0);
		double[][] p_cov = covarianceMatrix(p, 0);
		Pair<Boolean, double[][]> pa = new Pair<>(false, null);
		double[][] q_cov_inv = inverse(q_cov, pa);
		boolean ok = pa.first;
		double[][] q_cov_l = pa.second;
		pa = new Pair<>(false, null);
		// Only the Cholesky factor of p is used; the inverse itself is not needed.
		InformationMeasures.inverse(p_cov, pa);
		boolean ok2 = pa.first;
		double[][] p_cov_l = pa.second;
		if (ok && ok2) {
			double[][] t1 = multiply(q_cov_inv, p_cov);
			double t2 = 0;
			for (int i = 0; i < k; ++i) t2 += t1[i][i];
			double[][] mdt = subtract(q_mean, p_mean);
			double[][] t3 = multiply(multiply(transpose(mdt), q_cov_inv), mdt);
			if (t3.length != 1) throw new IllegalStateException();
			if (t3[0].length != 1) throw new IllegalStateException();
			double t4 = logDeterminant(q_cov_l) - logDeterminant(p_cov_l);
			// For example, q = N(0,1) and p = N(1,1) give 0.5·(1 + 1 − 1 + 0) = 0.5.
			return 0.5 * (t2 + t3[0][0] - k + t4);
		} else
			if (same) throw new IllegalStateException();
			else return java.lang.Double.POSITIVE_INFINITY;
	}


	private static void checkProbabilityVariables(Distribution d0) {
		for (VariableContext qv : d0.getSortedVariables()) {
			if (qv.isTail()) throw new UnsupportedOperationException("Tail (conditional) variables not supported");
			if (qv.getVariable().getKind() != VariableKind.PROBABILITY) throw new UnsupportedOperationException("Kullback Leibler divergence not supported for decision or utility nodes");
		}
	}

	/** return distribution than can be optimized/cast to Table */
	private static Distribution unwrapGaussian(Distribution dd) {
		// A CLGaussian with no continuous variables is reduced to its table so it takes the
		// discrete path.
		CLGaussian d = dd instanceof CLGaussian ? (CLGaussian)dd : null;
		if (d == null) return dd;
		else
			if (d.getSortedContinuousHead().size() == 0 && d.getSortedContinuousTail().size() == 0) return d.getTable();
			else return d;
	}
	public static double logDeterminant(double[][] L) {
		return logDeterminantFromCholesky(L);
	}

	/** The log of the determinant of the covariance matrix of component j. */
	public static double logDeterminantOfCovariance(CLGaussian d, int j, boolean constantIsZero, Box<Boolean> isSpd) {
		boolean spd = isSpd.value;
		try {

			if (d.getSortedContinuousTail().size() > 0) throw new IllegalStateException();
			// as a check that matrix is positive definite (i.e. non singular), we compute the Cholesky decomposition
			double[][] m = new double[d.getSortedContinuousHead().size()][];
			for (int i = 0; i < m.length; ++i) {
				m[i] = new double[m.length];
				for (int b = 0; b < m.length; ++b) m[i][b] = d.getCovariance(j,i,b);
			}
			Box<Boolean> spdx = new Box<Boolean>(spd);
			double result = logDeterminantTracked(m, spdx);
			spd = spdx.value;
			return result;
		} finally {
			isSpd.value = spd;
		}
	}
	static double logDeterminantTracked(double[][] L, Box<Boolean> isSpd) {
		boolean spd = isSpd.value;
		try {
			Box<Boolean> spdx = new Box<Boolean>(spd);
			L = choleskyTracked(L, spdx);
			spd = spdx.value;
			return logDeterminantFromCholesky(L);
		} finally {
			isSpd.value = spd;
		}
	}

	/** Computes Arithmetic Left minus Right */
	public static double[][] subtract(double[][] left, double[][] right) {
		int m00 = left.length;
		int m01 = (left[0]).length;
		int m10 = (right).length;
		int m11 = (right[0]).length;
		if (m00 != m10) throw new IllegalStateException();
		if (m01 != m11) throw new IllegalStateException();
		double[][] result = new double[m00][];
		for (int i = 0; i < m00; ++i) {
			result[i] = new double[m01];
			for (int b = 0; b < m01; ++b) result[i][b] = left[i][b] - right[i][b];
		}
		return result;
	}


	static double[][] inverse(double[][] M, Pair<Boolean,double[][]> result) {
		boolean spd = result.first;
		double[][] L = result.second;
		try {
			Box<Boolean> spdx = new Box<Boolean>(spd);
			L = choleskyTracked(M, spdx);
			spd = spdx.value;

			double[][] inverse = new double[L.length][];
			for (int i = 0; i < L.length; ++i) {
				inverse[i] = new double[L.length];
				inverse[i][i] = 1;
			}
			double[][] matrixX = inverse;
			// forward substitution with L, then back substitution with L transposed
			int n = matrixX.length;
			for (int k = 0; k < n; ++k) {
				double[] ck = matrixX[k];
				double[] lk = L[k];
				double lkk = lk[k];
				for (int b = 0; b < n; ++b) {
					for (int l = 0; l < k; ++l) ck[b] = ck[b] - matrixX[l][b] * lk[l];
					ck[b] = ck[b] / lkk;
				}
			}
			for (int i = n - 1; i >= 0; --i) {
				double[] ck = matrixX[i];
				double lkk = L[i][i];
				for (int b = 0; b < n; ++b) {
					for (int l = i + 1; l < n; ++l) ck[b] = ck[b] - matrixX[l][b] * L[l][i];
					ck[b] = ck[b] / lkk;
				}
			}
			return inverse;
		} finally {
			result.first = spd;
			result.second = L;
		}
	}

	/**
	 * Rows have length i + 1, so only the lower triangle is stored. A non-positive pivot clears
	 * the flag and stores 0 on the diagonal.
	 */
	private static double[][] choleskyTracked(double[][] A, Box<Boolean> isSpd) {
		boolean spd = isSpd.value;

		try {
			double[][] L = new double[A.length][];
			for (int i = 0; i < A.length; ++i) L[i] = new double[i + 1];
			spd = true;
			for (int i = 0; i < A.length; ++i) {
				double[] Li = L[i];
				double[] Ai = A[i];
				double s = 0;
				for (int j = 0; j < i; ++j) {
					double[] Lj = L[j];
					double t = 0;
					for (int k = 0; k < j; ++k) t += Lj[k] * Li[k];
					Li[j] = (Ai[j] - t) / Lj[j];
					s += Li[j] * Li[j];
				}
				if (A[i][i] - s > 0) {
					Li[i] = sqrt(A[i][i] - s);
				} else {
					spd = false;
					Li[i] = 0;
				}
			}
			return L;
		} finally {
			isSpd.value = spd;
		}
	}

	/** The log of the determinant of the original matrix, computed from its
	 * triangular Cholesky factor L */
	static double logDeterminantFromCholesky(double[][] L) {
		// det = ∏ L_ii², so the result is 2·Σ ln L_ii. For example, diagonal (2, 3) gives ln 36. A
		// zero diagonal entry yields -Infinity.
		double h = 0;
		for (int i = 0; i < L.length; ++i) h += log(L[i][i]);

		// NOTE: determinant of covariance = (determinant of cholesky factor)^2
		return 2 * h;
	}

	/** Computes the conditional mutual information between two variables, X and Y, given a conditioning set of variables, Z.
	 * @param join	The joint distribution with which to compute the mutual information.
	 * @param x		Set of variables X.
	 * @param y		Set of variables Y.
	 * @param zIfAny (optional) Conditioning set of variables Z.
	 * @param useBase2 Set to true to use logarithms base 2, otherwise the natural logarithm is used.
	 * <p>Negative results are clamped to zero.
	 * Mutual information and conditional mutual information do not currently support utility or decision variables.</p>
	 */
	public static double conditionalMutualInformation(Distribution join, List<VariableContext> x, List<VariableContext> y, List<VariableContext> zIfAny, boolean useBase2) {
		double result;
		// collect entropies
		CLGaussian cgj = join instanceof CLGaussian ? (CLGaussian)join : null;
		if (cgj != null) {
			CLGaussian j = cgj;
			
			checkMutualInformationArguments(j, x, y, zIfAny);
			// compute H(X,Y,Z)
			// compute H(X,Z)
			// compute H(Y,Z)
			// compute H(Z)
			double c;
			// I(X;Y|Z) = H(X,Z) + H(Y,Z) − H(X,Y,Z) − H(Z).
			if (zIfAny != null && zIfAny.size() > 0) {
				// H(X,Y,Z)

				double h_X_Y_Z = entropyOfGaussian(j, null, useBase2);

				// H(X,Z)
				List<VariableContext> tmp = new ArrayList<>();
				tmp.addAll(zIfAny);
				tmp.addAll(x);
				CLGaussian n_X_Z = new CLGaussian(tmp);
				n_X_Z.marginalize(j);
				Double h_X_Z = entropyOfGaussian(n_X_Z, null, useBase2);
				// H(Y,Z)
				tmp = new ArrayList<>();
				tmp.addAll(zIfAny);
				tmp.addAll(y);
				CLGaussian n_Y_Z = new CLGaussian(tmp);
				n_Y_Z.marginalize(j);
				Double h_Y_Z = entropyOfGaussian(n_Y_Z, null, useBase2);
				// H(Z)
				CLGaussian n_Z = new CLGaussian(zIfAny);
				n_Z.marginalize(j);
				Double h_Z = entropyOfGaussian(n_Z, null, useBase2);
				c = h_X_Z + h_Y_Z - h_X_Y_Z - h_Z;
			} else {
				// H(X,Y)
				if (zIfAny != null && zIfAny.size() > 0) throw new IllegalStateException();
				// compute P(X)
				CLGaussian x1 = new CLGaussian(x);
				x1.marginalize(j);
				// compute P(Y)
				CLGaussian y1 = new CLGaussian(y);
				y1.marginalize(j);
				double h_X = entropyOfGaussian(x1, null, useBase2);
				// A -Infinity marginal entropy returns 0 directly, which avoids -Infinity −
				// (-Infinity) = NaN.
				if (isNegativeInfinity(h_X)) { // special case for no dependence
					c = 0;
				} else {
					double h_Y = entropyOfGaussian(y1, null, useBase2);
					if (isNegativeInfinity(h_Y)) {
						c = 0;
					} else {
						c = h_X +
								h_Y -
								entropyOfGaussian(j, null, useBase2);
					}
				}
			}
			result = c;
		} else // discrete only
		{
			
			checkMutualInformationArguments((Table)join, x, y, zIfAny);
			// compute H(X,Y,Z)
			// compute H(X,Z)
			// compute H(Y,Z)
			// compute H(Z)
			double c;
			if (zIfAny != null && zIfAny.size() > 0) {
				// H(X,Y,Z)

				double h_X_Y_Z = entropyOfTable(join, null, useBase2);

				// H(X,Z)
				List<VariableContext> tmp = new ArrayList<>();
				tmp.addAll(zIfAny);
				tmp.addAll(x);
				Table n_X_Z = new Table(tmp);
				n_X_Z.marginalize((Table)join);
				Double h_X_Z = entropyOfTable(n_X_Z, null, useBase2);
				// H(Y,Z)
				tmp = new ArrayList<>();
				tmp.addAll(zIfAny);
				tmp.addAll(y);
				Table n_Y_Z = new Table(tmp);
				n_Y_Z.marginalize((Table)join);
				Double h_Y_Z = entropyOfTable(n_Y_Z, null, useBase2);
				// H(Z)
				Table n_Z = new Table(zIfAny);
				n_Z.marginalize((Table)join);
				Double h_Z = entropyOfTable(n_Z, null, useBase2);
				c = h_X_Z + h_Y_Z - h_X_Y_Z - h_Z;
			} else {
				// H(X,Y)
				if (zIfAny != null && zIfAny.size() > 0) throw new IllegalStateException();
				// compute P(X)
				Table x1 = new Table(x);
				x1.marginalize((Table)join);
				// compute P(Y)
				Table y1 = new Table(y);
				y1.marginalize((Table)join);

				c = entropyOfTable(x1, null, useBase2) +
						entropyOfTable(y1, null, useBase2) -
						entropyOfTable(join, null, useBase2);
			}
			result = c;
		}

		// clamp negative values to zero
		return java.lang.Math.max(0, result);
	}

	/**
	 * Rules checked here: x and y must be non-empty, and x, y and z must be pairwise disjoint and
	 * all present in the joint. The joint may hold only untailed probability variables.
	 */
	private static void checkMutualInformationArguments(Distribution join, List<VariableContext> x, List<VariableContext> y, List<VariableContext> zIfAny) {
		if (join == null) throw new NullPointerException("joint");
		if (x == null) throw new NullPointerException("x");
		if (y == null) throw new NullPointerException("y");

		if (x.size() == 0) throw new IllegalArgumentException("x cannot be empty");
		if (y.size() == 0) throw new IllegalArgumentException("y cannot be empty");

		for (VariableContext c : join.getSortedVariables()) {
			if (c.getHeadTail() != HeadTail.HEAD) throw new UnsupportedOperationException("Mutual information & conditional mutual information require the joint distribution which cannot have tail variables.");
			if (c.getVariable().getKind() != VariableKind.PROBABILITY) throw new UnsupportedOperationException("Mutual information not supported for decision or utility nodes");
		}
		for (VariableContext v : x) {
			int i = join.getSortedVariables().indexOf(v, false);
			if (i < 0) throw new IllegalArgumentException("x was not found in joint");
		}
		for (VariableContext v : y) {
			int i = join.getSortedVariables().indexOf(v, false);
			if (i < 0) throw new IllegalArgumentException("y was not found in joint");
			if (x.contains(v)) throw new IllegalArgumentException("x and y must be distinct");
		}
		if (zIfAny != null) {
			for (VariableContext v : zIfAny) {
				int vIndex = join.getSortedVariables().indexOf(v, false);
				if (vIndex < 0) throw new IllegalArgumentException("z was not found in joint");
				if (x.contains(v) || y.contains(v)) throw new IllegalArgumentException("x, y and z must be distinct");
			}
		}
	}

	/** Computes Arithmetic Left times Right */
	public static double[][] multiply(double[][] left, double[][] right) {
		int m00 = left.length;
		int m01 = (left[0]).length;
		int m10 = (right).length;
		int m11 = (right[0]).length;
		if (m01 != m10) throw new IllegalStateException();
		double[][] result = new double[m00][];
		for (int i = 0; i < m00; ++i) {
			result[i] = new double[m11];
			for (int b = 0; b < m11; ++b) {
				double n = 0;
				for (int j = 0; j < m01; ++j) n += left[i][j] * right[j][b];
				result[i][b] = n;
			}
		}
		return result;
	}

	public static double[][] transpose(double[][] input) {
		double[][] t = new double[input[0].length][];
		for (int i = 0; i < t.length; ++i) t[i] = new double[input.length];
		for (int i = 0; i < input.length; ++i)
			for (int b = 0; b < input[0].length; ++b)
				t[b][i] = input[i][b];
		return t;
	}

	/**
	 * Copies component j into a single-state CLGaussian with weight 1 at index 0.
	 */
	private static CLGaussian singleComponent(CLGaussian distribution, int j) {
		CLGaussian result;
		if (distribution.getSortedContinuousTail().size() > 0) throw new IllegalStateException();
		result = new CLGaussian(distribution.getSortedContinuousHead());		result.getTable().set(0, 1);
		int k = distribution.getSortedContinuousHead().size();
		for (int a = 0; a < k; ++a) {
			result.setMean(0, a, distribution.getMean(j, a));
			result.setVariance(0, a, distribution.getVariance(j, a));
			for (int b = a + 1; b < k; ++b)
				result.setCovariance(0, a, b, distribution.getCovariance(j, a, b));
		}
		return result;
	}

	private CLGaussian[] gaussians;
	private double[] headValues;
	private RandomNumberGenerator generator;
	private double[][][] choleskyFactors;

	private CLGaussian gaussian;

	private double[] logDensity;

	private Distribution distribution;

	private InformationMeasures otherSampler;

	/**
	 * Throws when the table does not sum to 1 within 1e-6. Any Q sampler shares this generator, so
	 * draws for P and Q come from one stream. Per-state components and Cholesky factors are cached
	 * lazily.
	 */
	public InformationMeasures(Distribution distributionX_individual, Distribution distributionQ_sampled, RandomNumberGenerator generator) {

		if (distributionX_individual == null) throw new NullPointerException();
		if (abs(distributionX_individual.getTable().sum() - 1) > 1e-06) throw new IllegalArgumentException("Distribution is not normalized.  Table does not sum to 1");

		this.generator = generator;
		this.distribution = distributionX_individual;
		gaussian = distributionX_individual instanceof CLGaussian ? (CLGaussian)distributionX_individual : null;
		gaussians = new CLGaussian[distributionX_individual.getTable().size()];
		headValues = gaussian == null ? null : new double[gaussian.getSortedContinuousHead().size()];
		logDensity = headValues == null ? null : new double[1];
		choleskyFactors = gaussian == null ? null : new double[gaussian.getTable().size()][][];
		otherSampler = distributionQ_sampled == null ? null : new InformationMeasures(distributionQ_sampled, null, generator);
	}

	/**
	 * Picks a discrete state by inverse CDF against one uniform draw, then samples the continuous
	 * head of that state. Slot [0] gets log P of the point. When a second sampler exists, slot [1]
	 * gets log Q of the same point, so the array needs length 2. Otherwise it must have length 1.
	 */
	public void sample(double[] returnLogPOrLogP_LogQ) {
		Table table = distribution.getTable();

		// sample discrete distribution index
        RandomNumberGenerator g = generator;
		Table dt = table;
		double dr = g.nextDouble();
		int i;
		double d = 0;
		int lastIndex = 0;
		for (int j = 0, jLength = dt.size(); j < jLength; ++j) {
			lastIndex = j;
			d += dt.get(j);
			if (d > dr) break;
		}
		// If rounding leaves the cumulative sum at or below dr, the last index is used.
		i = lastIndex;

		double x = 0;
		x += Math.log(distribution.getTable().get(i));
		Double x2 = null;
		// Q is read at the state index drawn from this distribution, so both tables must have the
		// same size and state order. A zero Q entry gives -Infinity here.
		if (otherSampler != null) x2 = Math.log(otherSampler.distribution.getTable().get(i)); else {
			if (returnLogPOrLogP_LogQ.length != 1) throw new IllegalStateException();
		}
		if (gaussian != null) {
			CLGaussian cp = componentGaussian(i);
			// componentGaussian(i) must run first, because that call is what fills
			// choleskyFactors[i] for a state not seen before.
			sampleNormalTransform(cp, 0, choleskyFactors[i], headValues, generator);

			cp.instantiateHead(headValues, logDensity);
			x += logDensity[0];
			if (otherSampler != null) {
				CLGaussian cp2 = otherSampler.componentGaussian(i);
				cp2.instantiateHead(headValues, otherSampler.logDensity);
				x2 = x2 + otherSampler.logDensity[0];
			}
		}
		returnLogPOrLogP_LogQ[0] = x;
		if (x2 != null) {
			returnLogPOrLogP_LogQ[1] = x2;
		}
	}

	/**
	 * Each component and its factor are built once on first use and then reused.
	 */
	private CLGaussian componentGaussian(int i) {
		CLGaussian cp = gaussians[i];
		if (cp == null) {
			// extract a single gaussian component
			cp = singleComponent(gaussian, i);
			gaussians[i] = cp;

			// save cholesky factor
			Box<Boolean> spd = new Box<Boolean>(false);
			double[][] choleskyFactor = choleskyDecompositionTracked(gaussian, i, false, spd);
			choleskyFactors[i] = choleskyFactor;
		}
		return cp;
	}
	private static double[][] choleskyDecompositionTracked(CLGaussian j, int i, boolean forceSpd, Box<Boolean> isSpd) {
		boolean spd = isSpd.value;
		try {
			Box<Boolean> spdx = new Box<Boolean>(spd);
			double[][] result = choleskyDecomposition(j, i, spdx);
			spd = spdx.value;
			return result;
		} finally {
			isSpd.value = spd;
		}
	}

}
