package com.selreto.learning.structure;

import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * The graph PC builds: one endpoint per node of the learned variables, and the links found
 * between them, undirected until oriented.
 */
final class LinkGraph
{
    public final EndpointList endpoints = new EndpointList();

    public final List<NodeLink> links = new ArrayList<NodeLink>();

    LinkGraph(List<Variable> variables)
    {
        for (Variable variable : variables)
        {
            endpoints.add(variable.getNode()).getVariables().add(variable);
        }
    }
}
