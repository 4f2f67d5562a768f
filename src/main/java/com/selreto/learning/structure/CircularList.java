package com.selreto.learning.structure;

final class CircularList<T>
{
    public CircularList()
    {
    }

    CircularNode<T> head;

    int size;

    /**
     * The new node goes just before head, at the tail of the ring; the first node links to itself.
     * The node is returned as a handle.
     */
    public final CircularNode<T> add(T value)
    {
        CircularNode<T> node = new CircularNode<T>(this, value);

        if (this.head == null)
        {
            this.head = node;
            this.head.next = this.head;
            this.head.prev = this.head;
            this.size++;
        }
        else
        {
            CircularNode<T> old = this.head;
            node.next = old;
            node.prev = old.prev;
            old.prev.next = node;
            old.prev = node;
            this.size++;
        }

        return node;
    }

    /**
     * Unlinks the node from the ring. When it is the head, the head moves on to the next node;
     * removing the last node leaves a null head.
     */
    public final void remove(CircularNode<T> node)
    {
        if (node.next == node)
        {
            this.head = null;
        }
        else
        {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            if (this.head == node)
            {
                this.head = node.next;
            }
        }
        this.size--;
    }
}
