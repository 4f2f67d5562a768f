package com.selreto.learning.parameters;

/**
 * Opens cursors over the same sequence, each from its start.
 */
interface CursorSource<T> {

    /**
     * Opens a new cursor; the caller closes it.
     */
    Cursor<T> open();
}
