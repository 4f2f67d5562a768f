/*
 * Mutable tallies of variables by value type; each count starts at zero.
 */
package com.selreto.causal;

final class VariableCounts
{
    public int discreteCount;
    public int continuousCount;
    public int functionCount;
}
