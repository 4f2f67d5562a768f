package com.selreto.data;

/**
 * Decides which rows belong to the partitions a {@link DataPartitioning} selects.
 * <p>
 * A row's partition is the integer in its partition column or, without a partition column, its
 * ordinal modulo the partition count. The filter sees single rows, so temporal rows of one case
 * stay together only when both tables carry a partition column.
 * </p>
 */
final class PartitionDataReaderFilter {

    private final DataPartitioning partitioning;

    private final int partitionCount;

    private final String column;

    /**
     * Initializes a filter.
     *
     * @param partitioning The partitions to select.
     * @param partitionCount The number of partitions.
     * @param column The partition column, or null to partition by row ordinal.
     */
    PartitionDataReaderFilter(DataPartitioning partitioning, int partitionCount, String column) {
        this.partitioning = partitioning;
        this.partitionCount = partitionCount;
        this.column = column;
    }

    /**
     * Resolves the partition column in a reader.
     *
     * @return The ordinal of the partition column, or -1 when rows are partitioned by ordinal.
     */
    final int getColumnIndex(DataReader reader) {
        Integer index = DefaultDataReader.findColumn(reader, column);
        return index == null ? -1 : index;
    }

    /**
     * Returns whether a row is selected.
     *
     * @param record The row.
     * @param columnIndex The ordinal from {@link #getColumnIndex}.
     * @param ordinal The position of the row among all rows read, from 0.
     */
    final boolean includes(DataRecord record, int columnIndex, long ordinal) {
        int partition;

        if (columnIndex < 0) {
            partition = (int) (ordinal % partitionCount);
        } else {
            Object value = record.getObject(columnIndex);
            Integer integer = NodeTimeCallback.toInteger(value);

            if (integer == null) {
                throw new IllegalArgumentException(String.format("Could not convert value [%s] in partition column [%s] to an integer.", value, column));
            }

            partition = integer;
        }

        return partitioning.includes(partition);
    }
}
