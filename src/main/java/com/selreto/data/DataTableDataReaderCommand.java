package com.selreto.data;

/**
 * Reads the rows of a {@link DataTable}, in order.
 */
public final class DataTableDataReaderCommand implements DataReaderCommand {

    private final DataTable table;

    /**
     * Initializes a command over the specified table.
     *
     * @param table The table to read.
     */
    public DataTableDataReaderCommand(DataTable table) {
        if (table == null) {
            throw new NullPointerException("table");
        }

        this.table = table;
    }

    @Override
    public final DataReader executeReader() {
        return new TableReader(table);
    }

    /**
     * A reader over one pass of the table.
     */
    private static final class TableReader implements DataReader {

        private final DataTable table;

        private int row = -1;

        TableReader(DataTable table) {
            this.table = table;
        }

        @Override
        public final boolean read() {
            if (row < table.getRowCount()) {
                row++;
            }

            return row < table.getRowCount();
        }

        @Override
        public final boolean isNull(int ordinal) {
            return getObject(ordinal) == null;
        }

        @Override
        public final Object getObject(int ordinal) {
            return table.get(row, ordinal);
        }

        @Override
        public final int getColumnIndex(String name) {
            for (int i = 0; i < table.getColumnCount(); i++) {
                if (table.getColumnName(i).equals(name)) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public final void close() {
            // an in-memory table holds nothing to release
        }
    }
}
