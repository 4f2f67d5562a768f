package com.selreto.data;

/**
 * Options for reading temporal data, where each row is a time slice of a case.
 */
public final class TemporalReaderOptions {

    private final String caseIdColumn;

    private final String timeColumn;

    private final TimeValueType timeValueType;

    /**
     * Initializes temporal options.
     *
     * @param caseIdColumn The column holding the case id, or null when all rows form one case.
     * @param timeColumn The column holding the time, or null when a row's time is its position
     *                   within its case.
     * @param timeValueType How the time column is read.
     */
    public TemporalReaderOptions(String caseIdColumn, String timeColumn, TimeValueType timeValueType) {
        this.caseIdColumn = caseIdColumn;
        this.timeColumn = timeColumn;
        this.timeValueType = timeValueType;
    }

    /**
     * Gets the column holding the case id, or null.
     */
    public final String getCaseIdColumn() {
        return caseIdColumn;
    }

    /**
     * Gets the column holding the time, or null.
     */
    public final String getTimeColumn() {
        return timeColumn;
    }

    /**
     * Gets how the time column is read.
     */
    public final TimeValueType getTimeValueType() {
        return timeValueType;
    }
}
