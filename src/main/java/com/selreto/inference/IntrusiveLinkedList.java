/*
 * Circular doubly linked list whose nodes carry their own links and owning list, so an attachment
 * check is a single field comparison. head is the last element and head.next the first;
 * LinkedListNode's getNext and getPrevious stop at the ends by comparing with head. Each insert
 * checks that the new node is detached, links it and sets its list field, which unlink and clear
 * reset through detach.
 */
package com.selreto.inference;

final class IntrusiveLinkedList<T>
{
            
        LinkedListNode<T> head;
        int count;

        public final void insertAfter(LinkedListNode<T> node, LinkedListNode<T> newNode)
        {
            checkAttached(node);
            checkDetached(newNode);
            // Splices newNode between node.previous and node, so a getNext walk reaches newNode
            // just before node; head does not move.
            linkAfter(node.previous, newNode);
            newNode.list = this;
        }

        public final void insertBefore(LinkedListNode<T> node, LinkedListNode<T> newNode)
        {
            checkAttached(node);
            checkDetached(newNode);
            // Splices newNode just after node; if node was the last element, newNode becomes the
            // new head.
            linkAfter(node, newNode);
            newNode.list = this;
            if (node == head)
            {
                head = newNode;
            }
        }

        public final void addLast(LinkedListNode<T> value)
        {
            checkDetached(value);
            if (head == null)
            {
                linkFirst(value);
            }
            else
            {
                // Example: in list A,B with head B, linking C after B gives B→C→A, and moving head
                // to C makes C the last element.
                linkAfter(head, value);
                head = value;
            }
            value.list = this;
        }

        public final void addFirst(LinkedListNode<T> value)
        {
            checkDetached(value);
            if (head == null)
            {
                linkFirst(value);
            }
            else
            {
                // Without moving head, the new node lands between the last and first elements and
                // so becomes the new first.
                linkAfter(head, value);
            }
            value.list = this;
        }

        public final void clear()
        {
            LinkedListNode<T> current = head;
            while (current != null)
            {
                LinkedListNode<T> temp = current;
                // Walks backwards from the last element, reading getPrevious before detach clears
                // the links; getPrevious returns null at the first element.
                current = current.getPrevious();
                temp.detach();
            }
            head = null;
            count = 0;
        }

        private void linkAfter(LinkedListNode<T> node, LinkedListNode<T> newNode)
        {
            newNode.previous = node;
            newNode.next = node.next;
            node.next.previous = newNode;
            node.next = newNode;
            count++;
        }

        private void linkFirst(LinkedListNode<T> newNode)
        {
            newNode.previous = newNode;
            newNode.next = newNode;
            head = newNode;
            count++;
        }

        private void unlink(LinkedListNode<T> node)
        {
            if (node.previous == node)
            {
                head = null;
            }
            else
            {
                node.previous.next = node.next;
                node.next.previous = node.previous;
                if (head == node)
                {
                    // Removing the last element makes its predecessor the new last.
                    head = node.previous;
                }
            }
            node.detach();
            count--;
        }

        public final void remove(LinkedListNode<T> node)
        {
            checkAttached(node);
            unlink(node);
        }

        private static void checkDetached(LinkedListNode node)
        {
            if (node == null)
            {
                throw new NullPointerException("node");
            }
            if (node.list != null)
            {
                throw new IllegalStateException("LinkedListNode is attached");
            }
        }

        private void checkAttached(LinkedListNode<T> node)
        {
            if (node == null)
            {
                throw new NullPointerException("node");
            }
            if (node.list != this)
            {
                throw new IllegalStateException("External LinkedListNode");
            }
        }

   
}
