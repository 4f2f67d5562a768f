package com.selreto.learning.structure;

/**
 * Used to specify one or both extreme types.
 */

enum ExtremeType
{
	/**
	 * Specifies a maximum extreme.
	 */

	MAXIMUM,

	/**
	 * Specifies a minimum extreme.
	 */

	MINIMUM;

    /**
     * Returns a fresh array on every call, so callers may modify it safely.
     */
    public static ExtremeType[] getAllValues()
    {
        return ExtremeType.values().clone();
    }
}
