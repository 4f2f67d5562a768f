package com.selreto.data;

/**
 * Selects rows by partition: either one partition (the test rows of a fold) or all the others (its
 * training rows).
 */
public final class DataPartitioning {

    private final int partition;

    private final boolean training;

    /**
     * Initializes a partitioning.
     *
     * @param partition The partition, from 0 to the partition count less one.
     * @param training false to select only that partition, true to select all other partitions.
     */
    public DataPartitioning(int partition, boolean training) {
        this.partition = partition;
        this.training = training;
    }

    /**
     * Returns whether a row in the specified partition is selected.
     *
     * @param rowPartition The partition of the row.
     * @return true when the row is selected.
     */
    final boolean includes(int rowPartition) {
        return training ? rowPartition != partition : rowPartition == partition;
    }
}
