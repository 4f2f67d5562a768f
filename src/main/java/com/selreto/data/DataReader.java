package com.selreto.data;

/**
 * A forward only reader of rows; between calls to {@link #read()} it is the record of the current
 * row.
 */
public interface DataReader extends DataRecord {

    /**
     * Moves to the next row.
     *
     * @return false when there are no more rows.
     */
    boolean read();

    /**
     * Returns true when the value of a column in the current row is missing.
     *
     * @param ordinal The ordinal of the column.
     * @return true when the value is null.
     */
    boolean isNull(int ordinal);

    /**
     * Gets the ordinal of a column.
     *
     * @param name The column name.
     * @return The ordinal, or -1 when there is no such column.
     */
    int getColumnIndex(String name);

    /**
     * Releases the reader.
     */
    void close();
}
