package com.selreto.data;

/**
 * A record of column values, read by column ordinal.
 */
public interface DataRecord {

    /**
     * Gets the value of a column, or null when the value is missing.
     *
     * @param ordinal The ordinal of the column.
     * @return The value.
     */
    Object getObject(int ordinal);
}
