/*
 * Records the edges found between pairs of timed variables and answers whether a new edge may
 * still be added between them. Edges live in a PairIndexedMap sized by the network's variable
 * count and keyed by both endpoints' variable indices and times. Because that map orders the pair
 * itself, an edge is found whichever endpoint is given first. addEdge writes to the index, and
 * canConnect and canConnectGroups read it through getEdges.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

final class EdgeRegistry
{
    private final PairIndexedMap<List<Edge>> edgeIndex;

    public EdgeRegistry(Network network)
    {
        // The variable count becomes the stride used to combine variable indices and times into
        // keys.
        this.edgeIndex = new PairIndexedMap<List<Edge>>(network.getVariables().size());
    }

    public final void addEdge(Edge edge)
    {
        List<Edge> edges = this.edgeIndex.get(
                edge.getFrom().getVariable().getIndex(), edge.getFrom().getTime(),
                edge.getTo().getVariable().getIndex(), edge.getTo().getTime());
        // The first edge for a pair creates and stores the list; later edges for the same pair, in
        // either direction, are appended to it.
        if (edges == null)
        {
            edges = new ArrayList<Edge>();
            this.edgeIndex.put(
                    edge.getFrom().getVariable().getIndex(), edge.getFrom().getTime(),
                    edge.getTo().getVariable().getIndex(), edge.getTo().getTime(),
                    edges);
        }
        edges.add(edge);
    }

    /**
     * Returns true as soon as any variable in the first group can connect to any variable in the
     * second; an empty group gives false.
     */
    public final boolean canConnectGroups(EdgeEndpoint first, Integer firstTime, EdgeEndpoint second, Integer secondTime)
    {
        for (Variable firstVariable : first.getVariables())
        {
            for (Variable secondVariable : second.getVariables())
            {
                if (this.canConnect(firstVariable, firstTime, secondVariable, secondTime))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean canConnect(Variable x, Integer xTime, Variable y, Integer yTime)
    {
        // A discrete variable with fewer than two states counts as a constant and can never be
        // connected.
        if (x.getValueType() == VariableValueType.DISCRETE && x.getStates().size() < 2)
        {
            // ignore constants
            return false;
        }
        if (y.getValueType() == VariableValueType.DISCRETE && y.getStates().size() < 2)
        {
            // ignore constants
            return false;
        }
        // A pair is connectable only while no edge has been recorded for it.
        return this.getEdges(x, xTime, y, yTime).size() == 0;
    }

    /**
     * This same instance is returned for every pair that has no recorded edges.
     */
    private static final List<Edge> NO_EDGES = new ArrayList<Edge>();
    public final List<Edge> getEdges(Variable x, Integer xTime, Variable y, Integer yTime)
    {
        List<Edge> edges = this.edgeIndex.get(x.getIndex(), xTime, y.getIndex(), yTime);
        if (edges != null)
        {
            return edges;
        }
        return NO_EDGES;
    }
}
