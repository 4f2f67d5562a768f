/*
 * Wraps a data reader command so that each executeReader call gets a new reader from the wrapped
 * command and wraps it in a FilteredReader. The FilteredReader's read advances the wrapped reader
 * until the partition filter accepts a row. The other members forward to the wrapped reader, so
 * values are always read from the row last accepted.
 */
package com.selreto.data;

/**
 * Wraps a data reader command so that its readers skip the rows a partition filter rejects.
 */
final class DataReaderCommandFiltered implements DataReaderCommand {

    private final DataReaderCommand command;

    private final PartitionDataReaderFilter filter;

    DataReaderCommandFiltered(DataReaderCommand command, PartitionDataReaderFilter filter) {
        this.command = command;
        this.filter = filter;
    }

    @Override
    public final DataReader executeReader() {
        DataReader reader = command.executeReader();
        // The filter's column ordinal is looked up once per reader, before any row is read, and is
        // then passed to every includes call.
        return new FilteredReader(reader, filter, filter.getColumnIndex(reader));
    }

    /**
     * A reader that moves past rejected rows.
     */
    private static final class FilteredReader implements DataReader {

        private final DataReader reader;

        private final PartitionDataReaderFilter filter;

        private final int columnIndex;

        /**
         * The ordinal of the next row in the unfiltered reader.
         */
        private long ordinal;

        FilteredReader(DataReader reader, PartitionDataReaderFilter filter, int columnIndex) {
            this.reader = reader;
            this.filter = filter;
            this.columnIndex = columnIndex;
        }

        @Override
        public final boolean read() {
            while (reader.read()) {
                // The ordinal counts every row of the wrapped reader, accepted or not, starting at
                // 0, and is passed before it is incremented: when rows 0 and 1 are rejected and
                // row 2 accepted, includes sees 0, 1 and 2 and the ordinal is then 3.
                if (filter.includes(reader, columnIndex, ordinal++)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public final boolean isNull(int ordinal) {
            return reader.isNull(ordinal);
        }

        @Override
        public final Object getObject(int ordinal) {
            return reader.getObject(ordinal);
        }

        @Override
        public final int getColumnIndex(String name) {
            return reader.getColumnIndex(name);
        }

        @Override
        public final void close() {
            reader.close();
        }
    }
}
