package com.selreto.inference;

/**
 * Orders variable contexts by time, then by the topological position of their node. A null time
 * sorts before time 0, so untimed nodes come before the time slices.
 */
final class VariableTimeKey implements Comparable<VariableTimeKey>
{

    private final Integer time;
    private final int topologicalPosition;

    VariableTimeKey(Integer time, int topologicalPosition)
    {
        this.time = time;
        this.topologicalPosition = topologicalPosition;
    }

    @Override
    public final int compareTo(VariableTimeKey other)
    {
        int result = Integer.compare(this.time == null ? -1 : this.time, other.time == null ? -1 : other.time);
        if (result != 0)
        {
            return result;
        }
        return Integer.compare(this.topologicalPosition, other.topologicalPosition);
    }

}
