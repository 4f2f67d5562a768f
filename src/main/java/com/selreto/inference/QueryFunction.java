package com.selreto.inference;

/**
 * A function output requested from a query, with a flag that enables or disables it.
 */
public final class QueryFunction implements Cloneable {

	/**
	 * Gets a value indicating whether this {@link QueryFunction} is enabled.
	 *
	 * @return True if this {@link QueryFunction} is enabled; else false.
	 */
	public final boolean getIsEnabled() {
		return _IsEnabled;
	}

	/**
	 * Sets a value indicating whether this {@link QueryFunction} is enabled.
	 *
	 * @param value True if this {@link QueryFunction} is enabled; else false.
	 */
	public final void setIsEnabled(final boolean value) {
		if (_IsEnabled == value) {
			return;
		}

		_IsEnabled = value;
	}
	private boolean _IsEnabled;

	/**
	 * Gets the function output for this {@link QueryFunction}.
	 *
	 * @return The function output for this {@link QueryFunction}.
	 */
	public final QueryFunctionOutput getFunctionOutput() {
		return _FunctionOutput;
	}
	private QueryFunctionOutput _FunctionOutput;

	/**
	 * The clone is shallow, so the output is copied separately; otherwise both objects would share
	 * one output holder.
	 */
	public final QueryFunction copy() {
		QueryFunction copy;
		try {
			copy = (QueryFunction)this.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException();
		}
		copy._FunctionOutput = getFunctionOutput().copy();
		return copy;
	}

	public QueryFunction(final QueryFunctionOutput functionOutput) {
		this(functionOutput, true);
	}

	/**
	 * Null is rejected here, so copy can always dereference the output.
	 */
	public QueryFunction(final QueryFunctionOutput functionOutput, final boolean isEnabled) {
		if (functionOutput == null) {
			throw new NullPointerException("functionOutput");
		}

		_FunctionOutput = functionOutput;
		_IsEnabled = isEnabled;
	}

}
