package com.selreto.data;

import com.selreto.inference.Evidence;

/**
 * Reads cases, one at a time, as evidence.
 */
public interface EvidenceReader {

    /**
     * Reads the next case into the evidence.
     *
     * @param evidence The evidence to fill.
     * @param options Read options, such as whether the evidence has already been cleared.
     * @return false when there are no more cases.
     */
    boolean read(Evidence evidence, ReadOptions options);

    /**
     * Releases the reader and the data readers it uses.
     */
    void close();
}
