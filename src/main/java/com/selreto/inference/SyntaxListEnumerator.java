/*
 * Walks a SyntaxList by index, starting before the first element at -1. next advances and then
 * reads through getNodeAt, throwing IllegalStateException once no element remains.
 */
package com.selreto.inference;

import java.util.Iterator;

final class SyntaxListEnumerator<TNode extends Expression>
        implements Iterator {


    private SyntaxList<TNode> _list;
    private int _index;

    SyntaxListEnumerator(SyntaxList<TNode> list) {
        _list = list;
        _index = -1;
    }


    public final boolean hasNext() {
        // The count is re-read on every call rather than cached.
        return _index + 1 < _list.getCount();
    }

    public final Object next() {
        boolean result = false;
        int index = 0;
        if (((index = _index + 1) < _list.getCount())) {
            _index = index;
            result = true;
        }

        if (result) {
            return _list.getNodeAt(_index);
        }
        else {
            throw new IllegalStateException();
        }

    }


}
