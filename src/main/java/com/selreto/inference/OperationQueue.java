/*
 * Records TraceEntry items in a list and owns a TraceWriter built from the given string. The
 * addAtOffset, addOperation and addWithArguments methods each build one entry and pass it to add.
 * getItems copies the entries out, and clear empties both the writer and the list. close only
 * closes the writer, so the entries stay readable after it.
 */
package com.selreto.inference;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

class OperationQueue implements Closeable  {

        final TraceWriter stream;

        /**
         * The list is created on the first non-null add and set back to null by clear, so null
         * means no entries have been recorded.
         */
        private List<TraceEntry> items;

        protected OperationQueue(String alphabet) {
            stream = new TraceWriter(alphabet);
        }

        @Override
        public void close() {
            stream.close();
        }

        protected final void clear() {
            stream.reset();
            items = null;
        }

        /**
         * Returns a new array copy of the entries, or null rather than an empty array when nothing
         * has been added since construction or the last clear.
         */
        protected final TraceEntry[] getItems() {
            if (items != null) {
                TraceEntry[] result = new TraceEntry[items.size()];
                items.toArray(result);
                return result;
            }
            return null;
        }

        protected final void addAtOffset(int time, int nodeIndex, ErrorCode op) {
            TraceEntry item = createOffsetEntry(time, nodeIndex, op);
            add(item);
        }

        protected final void addOperation(ErrorCode op) {
            TraceEntry item = createEntry(op);
            add(item);
        }

        protected final void addWithArguments(ErrorCode op,Object... args) {
            TraceEntry item = new TraceEntry(op,args);
            add(item);
        }

        protected final TraceEntry createOffsetEntry(int time, int nodeIndex, ErrorCode op) {
            int adjustedIndex = adjustIndex(time);

            TraceEntry item = new TraceEntry(adjustedIndex, nodeIndex, op);
            return item;
        }

        /**
         * A time at or past the writer's length is shifted back by that length: with length 10,
         * time 12 becomes 2 and time 10 becomes 0, while time 9 is kept as is.
         */
        private int adjustIndex(int time) {
            if (time >= stream.length()) {
                time -= stream.length();
            }
            return time;
        }

        protected final void add(TraceEntry item) {
            // A null item is ignored and does not cause the list to be allocated.
            if (item != null) {
                if (items == null) {
                    items = new ArrayList<>(8);
                }
                items.add(item);
            }
        }

        protected static TraceEntry createEntry(ErrorCode op) {
            TraceEntry item = new TraceEntry(op);
            return item;
        }
    }
