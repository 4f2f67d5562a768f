package com.selreto.learning.structure;

import java.util.ArrayList;

/**
 * The link constraints of a set of structural learning options.
 */
public final class LinkConstraintCollection extends ArrayList<LinkConstraint> {
}
