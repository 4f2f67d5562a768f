package com.selreto.inference;

import com.selreto.Distribution;

/**
 * A distribution requested from a query, together with its optional log-likelihood, distance and
 * comparison outputs.
 */
public final class QueryDistribution implements Cloneable {

	/**
	 * Gets a value indicating whether this {@link QueryDistribution} is enabled.
	 *
	 * @return True if this {@link QueryDistribution} is enabled; else false.
	 */
	public final boolean getIsEnabled() {
		return _IsEnabled;
	}

	/**
	 * Sets a value indicating whether this {@link QueryDistribution} is enabled.
	 *
	 * @param value True if this {@link QueryDistribution} is enabled; else false.
	 */
	public final void setIsEnabled(final boolean value) {
		if (_IsEnabled == value) {
			return;
		}

		_IsEnabled = value;
	}
	private boolean _IsEnabled;

	/**
	 * Gets the output {@link Distribution}.
	 *
	 * @return The output {@link Distribution}.
	 */
	public final Distribution getDistribution() {
		return _Distribution;
	}
	private Distribution _Distribution;

	/**
	 * Gets the type of distance output to compute for this distribution.
	 *
	 * @return The type of distance output.
	 */
	public final QueryDistance getQueryDistance() {
		return _QueryDistance;
	}

	/**
	 * Sets the type of distance output to compute for this distribution.
	 *
	 * @param value The type of distance output.
	 */
	public final void setQueryDistance(final QueryDistance value) {
		if (_QueryDistance == value) {
			return;
		}

		_QueryDistance = value;
	}
	private QueryDistance _QueryDistance;

	/**
	 * Gets or sets the {@link QueryComparison} to compute.
	 *
	 * @return The {@link QueryComparison}.
	 */
	public final QueryComparison getComparison() {
		return _Comparison;
	}
	public final void setComparison(final QueryComparison value) {
		if (_Comparison == value) {
			return;
		}

		_Comparison = value;
	}
	private QueryComparison _Comparison;

	/**
	 * Gets a value indicating whether the log-likelihood should be computed for
	 * this {@link Distribution}.
	 *
	 * @return True if the log-likelihood should be computed; else false.
	 */
	public final boolean getQueryLogLikelihood() {
		return _QueryLogLikelihood;
	}
	public final void setQueryLogLikelihood(final boolean value) {
		if (_QueryLogLikelihood == value) {
			return;
		}

		_QueryLogLikelihood = value;
	}
	private boolean _QueryLogLikelihood;

	/**
	 * Gets the log-likelihood for this {@link Distribution}, if computed.
	 *
	 * @return The log-likelihood for this {@link Distribution}.
	 */
	public final Double getLogLikelihood() {
		// Null until a log-likelihood is computed. Double is compared with equals, because == on
		// boxed values compares references.
		return _LogLikelihood;
	}
	public final void setLogLikelihood(final Double value) {
		if (_LogLikelihood == null) {
			if (value == null) {
				return;
			}
		} else {
			if (_LogLikelihood.equals(value)) {
				return;
			}
		}

		_LogLikelihood = value;
	}
	private Double _LogLikelihood;

	/**
	 * Gets the distance for this {@link Distribution}, if computed.
	 *
	 * @return The distance for this {@link Distribution}.
	 */
	public final Double getDistance() {
		// Null until a distance is computed.
		return _Distance;
	}
	public final void setDistance(final Double value) {
		if (_Distance == null) {
			if (value == null) {
				return;
			}
		} else {
			if (_Distance.equals(value)) {
				return;
			}
		}

		_Distance = value;
	}
	private Double _Distance;

	@Override
	public final String toString() {
		return _Distribution.toString();
	}

	/**
	 * The clone is shallow, so the distribution is copied separately; otherwise the copy and the
	 * original would share and change the same distribution. The other fields are primitives,
	 * enums or boxed values.
	 */
	public final QueryDistribution copy() {
		QueryDistribution copy;
		try {
			// Cannot fail, because this class implements Cloneable.
			copy = (QueryDistribution)this.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException();
		}
		copy._Distribution = copy._Distribution.copy();
		return copy;
	}

	// initialisation
	public QueryDistribution(final Distribution distribution) {
		this(distribution, true);
	}

	/**
	 * Null is rejected here, so toString and copy can always dereference the distribution.
	 * Comparison and distance default to NONE.
	 */
	public QueryDistribution(final Distribution distribution, final boolean isEnabled) {
		if (distribution == null) {
			throw new NullPointerException("distribution");
		}

		_Distribution = distribution;
		_IsEnabled = isEnabled;
		_Comparison = QueryComparison.NONE;
		_QueryDistance = QueryDistance.NONE;
	}

}
