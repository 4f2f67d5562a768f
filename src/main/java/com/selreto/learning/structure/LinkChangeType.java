package com.selreto.learning.structure;

/**
 * An identifier of the type of link change.
 */
 
 enum LinkChangeType
{
	/**
	 * Identifies the addition of a link.
	 */

	ADD,

	/**
	 * Identifies the removal of a link.
	 */

	REMOVE,

	/**
	 * Identifies the reversal of a link.
	 */

	REVERSE;

	/**
	 * Returns a fresh array on every call, so callers may modify it safely.
	 */
	public static LinkChangeType[] getAllValues()
	{
		return LinkChangeType.values().clone();
	}
}
