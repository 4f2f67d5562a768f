/*
 * Direction of a link between two endpoints; copyValues returns a fresh array.
 */
package com.selreto.learning.structure;

enum LinkDirection
{
    UNDIRECTED,

    X_TO_Y,

    Y_TO_X;

    public static LinkDirection[] copyValues()
    {
        return values().clone();
    }
}
