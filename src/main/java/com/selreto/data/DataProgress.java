package com.selreto.data;

/**
 * Receives progress while an evidence reader reads data.
 */
public interface DataProgress {

    /**
     * Called every progress interval records, and once more when reading ends.
     *
     * @param unweightedCaseCount The number of cases read.
     * @param weightedCaseCount The sum of the weights of the cases read.
     * @param temporalRecordCount The number of temporal records read.
     * @param ended true when there is no more data.
     */
    void update(long unweightedCaseCount, double weightedCaseCount, long temporalRecordCount, boolean ended);
}
