/*
 * Holds a position index; equals and hashCode throw, so instances can't be compared or used as
 * hash keys.
 */
package com.selreto.causal;

final class ResetPoint
{
    final int index;

    ResetPoint(int arrayIndex, int index)
    {
        this.index = index;
    }


    @Override
    public final boolean equals(Object o)
    {
        throw new UnsupportedOperationException("ResetPoint.Equals not supported");
    }

    @Override
    public final int hashCode()
    {
        throw new UnsupportedOperationException("ResetPoint.GetHashCode not supported");
    }
}
