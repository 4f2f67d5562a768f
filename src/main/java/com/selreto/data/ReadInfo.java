package com.selreto.data;

/**
 * The non temporal record of a case and its weight.
 */
public final class ReadInfo {

    private final DataRecord record;

    private final double weight;

    ReadInfo(DataRecord record, double weight) {
        this.record = record;
        this.weight = weight;
    }

    /**
     * Gets the record of the case, or null when there is only temporal data.
     */
    public final DataRecord getRecord() {
        return record;
    }

    /**
     * Gets the weight of the case; 1 when there is no weight column.
     */
    public final double getWeight() {
        return weight;
    }
}
