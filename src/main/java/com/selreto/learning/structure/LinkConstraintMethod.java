package com.selreto.learning.structure;

/**
 * How a {@link LinkConstraint} constrains the link between its nodes A and B.
 */
public enum LinkConstraintMethod {
    /**
     * A link from A to B is required.
     */
    A_TO_B,

    /**
     * If a link between A and B is learned, it goes from A to B.
     */
    A_TO_B_IF_EXISTS,

    /**
     * If the direction of a learned link between A and B would otherwise be an arbitrary choice,
     * it goes from A to B.
     */
    A_TO_B_IF_CHOICE,

    /**
     * A link between A and B is required, in either direction.
     */
    A_TO_B_OR_B_TO_A,

    /**
     * No link between A and B, in either direction.
     */
    NOT_A_TO_B_OR_B_TO_A
}
