package com.selreto.data;

/**
 * A temporal record of a case and its time.
 */
public final class TemporalReadInfo {

    private final DataRecord record;

    private final Integer timeIndex;

    TemporalReadInfo(DataRecord record, Integer timeIndex) {
        this.record = record;
        this.timeIndex = timeIndex;
    }

    /**
     * Gets the temporal record.
     */
    public final DataRecord getRecord() {
        return record;
    }

    /**
     * Gets the time slice the record belongs to.
     */
    public final Integer getTimeIndex() {
        return timeIndex;
    }
}
