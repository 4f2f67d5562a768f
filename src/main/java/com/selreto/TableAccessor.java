package com.selreto;

import java.util.List;

/**
 * Reads and writes a table as if its contexts were in another order: row r of the accessor is the
 * combination of states that row r would be in a table over the given contexts, the last changing
 * fastest.
 */
public final class TableAccessor {

    private final Table table;

    private final int[] stateCounts;

    /**
     * The distance between rows of the accessor that differ by one in the state of each context.
     */
    private final int[] repeats;

    /**
     * The same distance in the table.
     */
    private final int[] tableRepeats;

    /**
     * @param table the table to read and write.
     * @param contexts the table's contexts, each once, in the order of the accessor.
     */
    public TableAccessor(Table table, List<VariableContext> contexts) {
        VariableContextCollection sorted = table.getSortedVariables();
        if (contexts.size() != sorted.size()) {
            throw new IllegalArgumentException("One context is needed for each variable of the table.");
        }
        this.table = table;
        int count = contexts.size();
        stateCounts = new int[count];
        repeats = new int[count];
        tableRepeats = new int[count];
        boolean[] used = new boolean[count];
        int repeat = 1;
        for (int n = count - 1; n >= 0; n--) {
            VariableContext c = contexts.get(n);
            int position = sorted.indexOf(c.getVariable(), c.getTime());
            if (position < 0 || used[position]) {
                throw new IllegalArgumentException(String.format("Variable [%s] is not in the table, or is given twice.", c.getVariable().getName()));
            }
            used[position] = true;
            stateCounts[n] = table.stateCount(position);
            tableRepeats[n] = table.stateRepeat(position);
            repeats[n] = repeat;
            repeat *= stateCounts[n];
        }
    }

    /**
     * Gets the row of the states, one for each context in the accessor's order.
     */
    public final int getRow(int[] states) {
        int row = 0;
        for (int n = 0; n < repeats.length; n++) {
            row += repeats[n] * states[n];
        }
        return row;
    }

    /**
     * Copies the states of the row, one for each context in the accessor's order, into the array.
     */
    public final void getStates(int row, int[] states) {
        for (int n = 0; n < repeats.length; n++) {
            states[n] = row / repeats[n] % stateCounts[n];
        }
    }

    /**
     * Gets the index in the table of the value at the row.
     */
    public final int getTableIndex(int row) {
        int index = 0;
        for (int n = 0; n < repeats.length; n++) {
            index += tableRepeats[n] * (row / repeats[n] % stateCounts[n]);
        }
        return index;
    }

    /**
     * Sets the table value at the row.
     */
    public final void set(int row, double value) {
        table.set(getTableIndex(row), value);
    }
}
