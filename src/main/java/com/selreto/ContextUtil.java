package com.selreto;

import java.util.Arrays;
import java.util.Comparator;

/** Contains helper functions for working with VariableContext instances */
class ContextUtil {

    /**
     * start and end are both inclusive bounds, which size relies on.
     */
    public int start;

    public int end;

    /**
     * Counts both ends, so start 2 and end 5 give 4; equal bounds give 1.
     */
    public int size() {
        return end - start + 1;
    }

    /** Sorts the contexts by time and then by variable, unless they are already ordered by variable and have no time.
     * @param contexts An array of contexts to sort.
     * @exception IllegalArgumentException Thrown when a context is null or when duplicate variables are detected.
     * */
    public static void sortContexts(VariableContext[] contexts) {

        int len = contexts.length;
        // Zero or one context counts as ordered; a lone null entry is not checked.
        if (len <= 1) return;

        boolean needsSort = false;
        boolean changesInTime = false;

        Variable prev = null;

        for (int i = 0; i < len; i++) {
            VariableContext context = contexts[i];
            if (context == null) throw new IllegalArgumentException("Variable contexts cannot be null.");
            Variable v = context.getVariable();
            Integer t = context.getTime();
            // Any timed context forces the full path, so the duplicate check below only runs on
            // untimed input.
            if (t != null) {
                needsSort = true;
                break;
            }
            if (i > 0) {
                if (v.compareTo(prev) < 0) {
                    // requires resorting
                    needsSort = true;
                    break;
                }
                // Duplicates are only caught next to each other in already ascending untimed
                // input, compared by reference.
                if (v == prev) throw new IllegalArgumentException("Duplicate variable detected");
            }
            prev = v;
        }

        if (!needsSort) {
            return;
        }

        // see if we can just sort by variable

        for(int i=1; i < len; i++ ) {
            // A null time next to a non-null one counts as a change, as do two different values.
            if (contexts[i].getTime() == null ? contexts[i-1].getTime()!=null : ( !contexts[i].getTime().equals(contexts[i-1].getTime()))) {
                changesInTime = true;
                break;
            }
        }

        // ensure there is no change of head/tail
        if (!changesInTime) {
            // One shared time but a differing head/tail still needs the timed comparator.
            for (int i = 1; i < len; i++) {
                if (contexts[i].getHeadTail() != contexts[i-1].getHeadTail()) {
                    changesInTime = true;
                    break;
                }
            }
        }

        // All contexts share one time and one head/tail, so variable order alone decides.
        if (!changesInTime) {
            // just by variable
            Arrays.sort(contexts, new Comparator<VariableContext>() {
                @Override
                public int compare(VariableContext lhs, VariableContext rhs) {
                    return lhs.getVariable().compareTo(rhs.getVariable());
                }
            });
            return;
        }

        // Untimed contexts come before timed ones, then ascending time, then variable.
        Arrays.sort(contexts, new Comparator<VariableContext>() {
            @Override
            public int compare(VariableContext lhs, VariableContext rhs) {
                if (lhs.getTime() != null && rhs.getTime() == null) {
                    return 1;
                }
                if (rhs.getTime() != null && lhs.getTime() == null) {
                    return -1;
                }
                if (lhs.getTime() == null || rhs.getTime() == null || lhs.getTime().intValue() == rhs.getTime().intValue()) {
                    // same time or time does not matter
                    return lhs.getVariable().compareTo(rhs.getVariable());
                }
                if (lhs.getTime() < rhs.getTime()) {
                    return -1;
                } else if (!(lhs.getTime().equals(rhs.getTime()))) {
                    return 1;
                } else
                    return 0;
            }
        });
    }
}
