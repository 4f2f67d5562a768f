package com.selreto.inference;

/**
 * Four values passed out of a method, as the index maps of an elimination set-up: the node
 * indexes of each factor, the map from node and time to cluster index, and the cluster's nodes
 * and times.
 */
final class IndexMaps<A, B, C, D> {

    A first;
    B second;
    C third;
    D fourth;

    IndexMaps(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
