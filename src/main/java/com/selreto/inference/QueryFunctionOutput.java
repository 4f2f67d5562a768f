package com.selreto.inference;

import com.selreto.Variable;
import com.selreto.VariableKind;

/**
 * Holds the value computed for a function variable.
 */
public final class QueryFunctionOutput implements Cloneable {

	/**
	 * The new holder shares the same Variable and Value references. Only the holder itself is new.
	 */
	public final QueryFunctionOutput copy() {
		QueryFunctionOutput queryResults = new QueryFunctionOutput(getVariable());
		queryResults.setValue(getValue());
		return queryResults;
	}

	/**
	 * Gets the value of the function output.
	 *
	 * @return The function output value.
	 */
	public final Object getValue() {
		return _Value;
	}
	public final void setValue(final Object value) {
		if (_Value == null) {
			if (value == null) {
				return;
			}
		} else {
			if (_Value.equals(value)) {
				return;
			}
		}

		_Value = value;
	}
	private Object _Value;

	/**
	 * Gets the function {@link Variable} whose output is stored.
	 *
	 * @return The function {@link Variable}.
	 */
	public final Variable getVariable() {
		return _Variable;
	}
	private Variable _Variable;

	/**
	 * Only variables of kind FUNCTION are accepted. Null throws NullPointerException, and any
	 * other kind throws IllegalArgumentException.
	 */
	public QueryFunctionOutput(final Variable variable) {
		if (variable == null) {
			throw new NullPointerException("variable");
		}

		if (variable.getKind() != VariableKind.FUNCTION) {
			throw new IllegalArgumentException("Variable [" + variable.getName() + " does not have kind [Function].");
		}

		_Variable = variable;
	}

}
