package com.selreto.learning.structure;

/**
 * Used to identify the type of rule used to orientate an edge.
 */
enum OrientationRule {

	/**
	 * Orient a link for a non-collider triple.
	 */

	ORIENTATE_NON_COLLIDER,

	/**
	 * Avoid a directed acyclic cycle (rat run).
	 */

	AVOID_RAT_RUN_CYCLE,

	/**
	 * Avoid a directed acyclic cycle (split triangle).
	 */

	AVOID_SPLIT_TRIANGLE_CYCLE,

	/**
	 * Orientation rule 4.
	 */

	RULE4,

	/**
	 * Random orientation.
	 */

	RANDOM

}
