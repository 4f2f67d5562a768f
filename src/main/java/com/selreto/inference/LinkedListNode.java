/*
 * Node for IntrusiveLinkedList that stores its value, its ring links and the list that owns it; a
 * null list means detached.
 */
package com.selreto.inference;

final class LinkedListNode<T>
{
            
        IntrusiveLinkedList<T> list;
        T value;
        LinkedListNode<T> previous;
        LinkedListNode<T> next;

        public LinkedListNode(T value)
        {
            this.value = value;
        }

        final void detach()
        {
            list = null;
            previous = null;
            next = null;
        }

        public final LinkedListNode<T> getPrevious()
        {
            LinkedListNode<T> result = null;
            // Returns null at the first element, whose previous is the list's head, and for a
            // detached node.
            if (previous != null && previous != list.head)
            {
                result = previous;
            }
            return result;
        }

        public final LinkedListNode<T> getNext()
        {
            // The head is the last element, so its next link, which is the first element, is
            // hidden and null is returned.
            return next != null && this != list.head ? next : null;
        }

    
}
