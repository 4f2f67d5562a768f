/*
 * Link between two endpoints with a direction and an optional order, used as the element type of
 * LinkList. The fields are public and mutable, so callers set direction after construction.
 */
package com.selreto.learning.structure;

final class NodeLink
{
    public EdgeEndpoint from;

    public EdgeEndpoint to;

    public LinkDirection direction;

    public Integer order;

    public NodeLink(EdgeEndpoint from, EdgeEndpoint to, Integer order)
    {
        // Direction is the only field not taken from a parameter, so every new link starts
        // UNDIRECTED.
        this.from = null;
        this.to = null;
        this.direction = LinkDirection.UNDIRECTED;
        this.order = null;
        this.from = from;
        this.to = to;
        this.order = order;
    }

    /**
     * Returns the end opposite the given one, compared by reference. An endpoint on neither side
     * throws. When from and to are the same endpoint, that endpoint is returned.
     */
    public final EdgeEndpoint getOther(EdgeEndpoint endpoint)
    {
        if (from == endpoint)
        {
            return to;
        }
        else if (to == endpoint)
        {
            return from;
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    @Override
    public final String toString()
    {
        // Example: nodes A and B, X_TO_Y, order 2 gives "A -> B Order 2"; with a null order the
        // result is "A -> B".
        if (this.order != null)
        {
            return String.format("%s %s %s Order %d", from.getNode().getName(), directionSymbol(direction), to.getNode().getName(), this.order);
        }
        else
        {
            return String.format("%s %s %s", from.getNode().getName(), directionSymbol(direction), to.getNode().getName());
        }
    }

    private static String directionSymbol(LinkDirection direction)
    {
        switch (direction)
        {
            case UNDIRECTED:
                return "-";

            case X_TO_Y:
                return "->";

            case Y_TO_X:
                return "<-";

            // Reached only if LinkDirection gains a constant that has no symbol here.
            default:
                throw new UnsupportedOperationException();
        }
    }
}
