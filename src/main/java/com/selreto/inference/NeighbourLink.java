package com.selreto.inference;

/**
 * One link of a vertex's singly linked list of neighbours in the elimination graph.
 */
final class NeighbourLink
{

    int neighbour;
    NeighbourLink next;

    NeighbourLink(int neighbour, NeighbourLink next)
    {
        this.neighbour = neighbour;
        this.next = next;
    }

}
