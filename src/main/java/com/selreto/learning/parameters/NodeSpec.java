/*
 * Mutable holder pairing a variable with parent and child lists for serialized tables.
 */
package com.selreto.learning.parameters;

import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

final class NodeSpec {
    public Variable variable = null;
    public List<Variable> parents = new ArrayList<>();
    public List<Variable> children = new ArrayList<>();
}
