package com.selreto.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory table of named columns and rows of cells; a null cell is a missing value.
 * <p>
 * Columns are added before rows. Cells keep whatever objects are given: readers convert them by
 * the variable they are mapped to.
 * </p>
 */
public final class DataTable {

    private final List<String> columns = new ArrayList<String>();

    private final List<Object[]> rows = new ArrayList<Object[]>();

    /**
     * Adds a column.
     *
     * @param name The column name, unique within the table.
     * @return The ordinal of the new column.
     * @throws IllegalStateException the table already has rows.
     */
    public final int addColumn(String name) {
        if (!rows.isEmpty()) {
            throw new IllegalStateException("Columns must be added before rows.");
        }

        if (columns.contains(name)) {
            throw new IllegalArgumentException(String.format("Duplicate column [%s].", name));
        }

        columns.add(name);
        return columns.size() - 1;
    }

    /**
     * Adds a row, one cell per column.
     *
     * @param cells The cells, in column order; null for a missing value.
     */
    public final void addRow(Object... cells) {
        if (cells.length != columns.size()) {
            throw new IllegalArgumentException(String.format("A row needs %d cells, not %d.", columns.size(), cells.length));
        }

        rows.add(cells.clone());
    }

    /**
     * Gets the number of columns.
     */
    public final int getColumnCount() {
        return columns.size();
    }

    /**
     * Gets the name of a column.
     */
    public final String getColumnName(int column) {
        return columns.get(column);
    }

    /**
     * Gets the number of rows.
     */
    public final int getRowCount() {
        return rows.size();
    }

    /**
     * Gets a cell, or null when the value is missing.
     */
    public final Object get(int row, int column) {
        return rows.get(row)[column];
    }
}
