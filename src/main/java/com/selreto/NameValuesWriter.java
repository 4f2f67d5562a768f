package com.selreto;

import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * Writes named binary entries, such as the inputs and outputs of a distributed phase.
 */
public interface NameValuesWriter {

    /**
     * Writes the named entry, replacing any entry of that name.
     *
     * @param name the entry's name.
     * @param writer writes the entry's content to the stream it is given.
     */
    void write(String name, Consumer<OutputStream> writer);
}
