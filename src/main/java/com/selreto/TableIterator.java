package com.selreto;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the values of a table in another order of its contexts: the given contexts first, then
 * the table's remaining contexts in their sorted order, the last changing fastest.
 */
public final class TableIterator {

    private final Table table;

    /**
     * Positions in the table's sorted contexts, in walking order.
     */
    private final int[] order;

    private final int[] states;

    private int row;

    private int tableRow;

    /**
     * @param table the table to walk.
     * @param contexts the contexts that change slowest, first slowest; the others follow.
     */
    public TableIterator(Table table, List<VariableContext> contexts) {
        this.table = table;
        VariableContextCollection sorted = table.getSortedVariables();
        List<Integer> positions = new ArrayList<>();
        for (VariableContext c : contexts) {
            int n = sorted.indexOf(c.getVariable(), c.getTime());
            if (n < 0 || positions.contains(n)) {
                throw new IllegalArgumentException(String.format("Variable [%s] is not in the table, or is given twice.", c.getVariable().getName()));
            }
            positions.add(n);
        }
        for (int n = 0; n < sorted.size(); n++) {
            if (!positions.contains(n)) {
                positions.add(n);
            }
        }
        order = positions.stream().mapToInt(Integer::intValue).toArray();
        states = new int[order.length];
    }

    /**
     * @param table the table to walk.
     * @param variables the variables that change slowest, first slowest; the others follow.
     * @param times the time of each variable, or null when none has a time.
     */
    public TableIterator(Table table, List<Variable> variables, List<Integer> times) {
        this(table, contexts(variables, times));
    }

    private static List<VariableContext> contexts(List<Variable> variables, List<Integer> times) {
        List<VariableContext> contexts = new ArrayList<>(variables.size());
        for (int n = 0; n < variables.size(); n++) {
            contexts.add(new VariableContext(variables.get(n), times == null ? null : times.get(n)));
        }
        return contexts;
    }

    /**
     * Moves to the next value.
     */
    public final void increment() {
        row++;
        for (int n = order.length - 1; n >= 0; n--) {
            int position = order[n];
            if (++states[n] < table.stateCount(position)) {
                tableRow += table.stateRepeat(position);
                return;
            }
            states[n] = 0;
            tableRow -= (table.stateCount(position) - 1) * table.stateRepeat(position);
        }
    }

    /**
     * Gets the number of steps taken.
     */
    public final int getRow() {
        return row;
    }

    /**
     * Gets the index in the table of the current value.
     */
    public final int getTableRow() {
        return tableRow;
    }

    public final double getValue() {
        return table.get(tableRow);
    }

    public final void setValue(double value) {
        table.set(tableRow, value);
    }

    /**
     * Copies the current states, in walking order, into the array.
     */
    public final void getStates(int[] target) {
        System.arraycopy(states, 0, target, 0, states.length);
    }
}
