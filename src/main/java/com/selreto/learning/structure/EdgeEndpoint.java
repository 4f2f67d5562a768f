package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the PC link graph: the node, those of its variables that are being learned, and the
 * links that touch it.
 */
final class EdgeEndpoint
{
    private final Node node;
    private final List<Variable> variables = new ArrayList<Variable>();
    private final LinkList links;

    EdgeEndpoint(Node node)
    {
        this.node = node;
        this.links = new LinkList(this);
    }

    public final Node getNode()
    {
        return node;
    }

    /**
     * The node's variables among those learned, in their order there.
     */
    public final List<Variable> getVariables()
    {
        return variables;
    }

    public final LinkList getLinks()
    {
        return links;
    }

    /**
     * DISCRETE when any of the variables is discrete (as LinkConstraint counts a node), otherwise
     * CONTINUOUS.
     */
    public final VariableValueType getValueType()
    {
        for (Variable variable : variables)
        {
            if (variable.getValueType() == VariableValueType.DISCRETE)
            {
                return VariableValueType.DISCRETE;
            }
        }
        return VariableValueType.CONTINUOUS;
    }
}
