package com.selreto.learning.structure;

/**
 * Represents a weighted edge in a graph
 */
final class WeightedEdge
{
    /**
     * Instantiate a new instance of WeightedEdge.
     * @param u first index of edge
     * @param v second index of edge
     * @param weight edge weight
     */

    public WeightedEdge(int u, int v, double weight)
    {
        // Indices must be non-negative and distinct, which rules out self-loops. `weight` is
        // unchecked, so it may be zero, negative or NaN.
        if (u < 0)
        {
            throw new IllegalArgumentException("u");
        }

        if (v < 0)
        {
            throw new IllegalArgumentException("v");
        }

        if (u == v)
        {
            throw new IllegalArgumentException("u cannot equal v");
        }

        // All fields are final, so an edge never changes after construction.
        from = u;
        to = v;
        this.weight = weight;
    }

    private final double weight;

    /**
     * Gets the edge weight.
     * @return The edge weight.
     */
    public final double getWeight() {
        return weight;
    }

    private final int from;

    /**
     * The first vertex of the edge.
     * @return The first vertex of the edge.
     */
    public final int getFrom() {
        return from;
    }

    private final int to;

    /**
     * The second vertex of the edge.
     * @return The second vertex of the edge.
     */
    public final int getTo() {
        return to;
    }
}
