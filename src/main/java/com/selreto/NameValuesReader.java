package com.selreto;

import java.io.InputStream;

/**
 * Reads named binary entries, such as the inputs and outputs of a distributed phase.
 */
public interface NameValuesReader {

    /**
     * Opens the named entry; the caller closes the stream.
     *
     * @param name the entry's name.
     * @return the entry's content.
     */
    InputStream read(String name);

    /**
     * Returns whether an entry of the name exists.
     */
    boolean contains(String name);
}
