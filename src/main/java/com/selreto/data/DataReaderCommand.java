package com.selreto.data;

/**
 * Creates data readers over a source of rows.
 */
public interface DataReaderCommand {

    /**
     * Creates a reader positioned before the first row. Each call returns a new reader.
     *
     * @return The data reader.
     */
    DataReader executeReader();
}
