package com.selreto.data;

/**
 * Options for reading non temporal data, where each row is a case.
 */
public final class ReaderOptions {

    private final String caseIdColumn;

    private String weightColumn;

    /**
     * Initializes options with the specified case id column.
     *
     * @param caseIdColumn The column holding the case id, or null. Required when temporal data is
     *                     read as well.
     */
    public ReaderOptions(String caseIdColumn) {
        this.caseIdColumn = caseIdColumn;
    }

    /**
     * Gets the column holding the case id, or null.
     */
    public final String getCaseIdColumn() {
        return caseIdColumn;
    }

    /**
     * Gets the column holding the case weight, or null when every case has weight 1.
     */
    public final String getWeightColumn() {
        return weightColumn;
    }

    /**
     * Sets the column holding the case weight, or null when every case has weight 1.
     */
    public final void setWeightColumn(String value) {
        weightColumn = value;
    }
}
