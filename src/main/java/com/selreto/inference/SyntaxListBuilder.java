/*
 * Collects syntax nodes in an array of pre-allocated SlotHolder cells, growing it on demand. Build
 * then collapses them into the raw shape SyntaxList reads: null, a lone node, or an ArrayNode of
 * holders. Every cell of _items holds a SlotHolder at all times, so getNode, setNode and add write
 * through the holder without null checks.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

final class SyntaxListBuilder {
    public final int getCount() {
        return _count;
    }

    private Object[] _items; // SlotHolder<Expression> backing slots, populated in constructor
    private int _count;

    public SyntaxListBuilder(int size) {
        _items = new Object[10];
        for(int i = 0; i < _items.length; i++) {
            _items[i] = new SlotHolder<Expression>();
        }
    }

    /**
     * getNode and setNode can reach any allocated slot, even past _count. setNode never changes
     * _count.
     */
    public final Expression getNode(int index) {
        return ((SlotHolder<Expression>)_items[index]).value;
    }

    public final void setNode(int index, Expression value) {
        ((SlotHolder<Expression>)_items[index]).value = value;
    }

    public final void add(Expression element) {
        // Null elements are skipped without error, and list elements throw ExpressionException, so
        // only single non-list nodes enter the builder.
        if (element == null) {
            return;
        }
        if(element.isList()) {
            throw new ExpressionException("Syntax list builder Add list not implemented");
        } else {
            // Inlined EnsureCapacity
            int length = _items.length;
            // Growth example: with the initial ten slots, adding the eleventh element gives
            // count+1 = 11. That is not below 8, so capacity = max(11, 10 << 1) = 20. The
            // Integer.MAX_VALUE cap applies once count+1 reaches 1073741823.
            if (_count + 1 > length) {
                int capacity = 0;
                if (_count + 1 < 8) {
                    capacity = 8;
                } else {
                    capacity = _count + 1 >= 1073741823 ? Integer.MAX_VALUE : Math.max(_count + 1, length << 1);
                }
                Object[] newNodes = new Object[capacity];
                System.arraycopy(_items, 0, newNodes, 0, _items.length);
                _items = newNodes;
                // Only the new tail needs fresh holders, since the copied front already has them.
                for(int i = length; i < _items.length; i++) {
                    _items[i] = new SlotHolder<Expression>();
                }
            }
            ((SlotHolder<Expression>)_items[_count]).value = element;
            _count++;
        }
    }

    public final boolean containsKind(int rawKind) {
        for(int i = 0; i < _count; i++) {
            if(((SlotHolder<Expression>)_items[i]).value.getRawKind() == rawKind) {
                return true;
            }
        }
        return false;
    }

    final Expression build() {
        // With one element the node itself is returned, not a list. With two or more, the first
        // _count holders are copied into an exact-size array, so spare capacity is not carried
        // into the ArrayNode.
        switch (_count) {
            case 0:
                return null;
            case 1:
                return ((SlotHolder<Expression>) _items[0]).value;
            default:
                Object[] temp = new Object[_count];
                System.arraycopy(_items, 0, temp, 0, _count);
                return new ArrayNode(temp);
        }
    }

    public final <TNode extends Expression> SyntaxList<TNode> toList() {
        return new SyntaxList<TNode>(build());
    }
}
