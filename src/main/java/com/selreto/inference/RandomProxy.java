/*
 * Random number source for expressions that forwards NextDouble and NextInt to a RandomDefault
 * generator, which is created without a seed by the no-argument constructor or from the given seed
 * by the other.
 */
package com.selreto.inference;

import com.selreto.RandomDefault;
import com.selreto.RandomNumberGenerator;

/**
 * A proxy to a random number generator, exposed to expressions.
 *
 */
@ExpressionTypePresent
final class RandomProxy {

	@ExpressionMemberPresent
	public final double NextDouble() {
		return _Generator.nextDouble();
	}
	private RandomNumberGenerator _Generator;

	public RandomProxy() {
		_Generator = new RandomDefault();
	}
	@ExpressionMemberPresent
	public final int NextInt(final int minValue, final int maxValue) {
		return _Generator.nextInt(minValue, maxValue);
	}

	public RandomProxy(final int seed) {
		_Generator = new RandomDefault(seed);
	}
}
