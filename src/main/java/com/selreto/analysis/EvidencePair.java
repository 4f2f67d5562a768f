/*
 * Mutable pair of two values of any types, with public fields.
 */
package com.selreto.analysis;

@SuppressWarnings({ "WeakerAccess", "CanBeFinal" })
final class EvidencePair<T1, T2>
{
    public EvidencePair(T1 v1, T2 v2)
    {
        first = v1;
        second = v2;
    }
    public T1 first;
    public T2 second;
}
