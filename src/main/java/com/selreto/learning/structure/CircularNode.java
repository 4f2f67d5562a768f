/*
 * Ring node for CircularList; getNext returns null on reaching the list's head, so a forward walk
 * stops after one lap.
 */
package com.selreto.learning.structure;

final class CircularNode<T>
{
    CircularList<T> list;

    T value;

    CircularNode(CircularList<T> list, T value)
    {
        this.list = list;
        this.value = value;
    }

    CircularNode<T> prev;

    CircularNode<T> next;

    public final CircularNode<T> getNext()
    {
        return (next != null && next != list.head) ? next : null;
    }
}
