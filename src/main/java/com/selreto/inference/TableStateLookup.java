package com.selreto.inference;

import com.selreto.HeadTail;
import com.selreto.Table;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the table stored for one combination of tail states. The state array must line up with
 * the table's sorted variables. Head positions must be null and tail positions must be set.
 */
final class TableStateLookup {

    private Map<Table, Map<Integer, Table>> lookup = new HashMap<Table, Map<Integer, Table>>();

    /**
     * Stores the instantiation of {@code table} for the tail states at {@code rowIndex}, where
     * {@link #findTableForStates} finds it.
     */
    public final void addInstantiation(Table table, Table instantiated, Integer rowIndex) {
        Map<Integer, Table> tables = lookup.get(table);
        if (tables == null) {
            tables = new HashMap<Integer, Table>();
            lookup.put(table, tables);
        }
        tables.put(rowIndex, instantiated);
    }

    /**
     * Computes the index of the given tail states in the table and looks up the table stored for it.
     * The table found and the index are written back to {@code result}.
     */
    public final boolean findTableForStates(Table table, Integer[] states, Pair<Table, Integer> result) {

        Table resultTable = result.first;
        // These are written back unchanged if a check throws before the index is computed.
        int resultIndex = result.second;
        try {

            if (table.getSortedVariables().size() != states.length) {
                throw new IllegalStateException();
            }

            int index = 0;
            for (int x = 0; x < states.length; x++) {

                VariableContext vc = table.getSortedVariables().get(x);

                Integer state = states[x];
                if (vc.getHeadTail() == HeadTail.HEAD) {
                    if (state != null) {
                        throw new IllegalStateException();
                    }
                } else {
                    if (state == null) {
                        throw new IllegalStateException();
                    }
                    // Flat index is the sum of stateRepeat times state over the tail variables,
                    // e.g. repeats 3 and 1 with states 2 and 1 give 7.
                    index += table.stateRepeat(x) * state;
                }

            }

            resultIndex = index;
            resultTable = null;
            Map<Integer, Table> tables = lookup.get(table);
            if (tables == null) {
                return false;
            }

            resultTable = tables.get(resultIndex);

            return resultTable != null;

        } finally {
            // Runs on every exit, so the caller always sees the index, and a null table when none
            // was found.
            result.first = resultTable;
            result.second = resultIndex;
        }
    }

}
