package com.selreto.data;

/**
 * Creates evidence readers. Each call to {@link #executeReader()} starts again from the first case,
 * so algorithms that pass over the data several times call it once per pass.
 */
public interface EvidenceReaderCommand {

    /**
     * Creates a new evidence reader.
     *
     * @return The evidence reader.
     */
    EvidenceReader executeReader();
}
