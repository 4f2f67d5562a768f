package com.selreto.data;

/**
 * Options for {@link EvidenceReader#read}.
 */
public interface ReadOptions {

    /**
     * Gets whether the caller has already cleared the evidence, so the reader need not clear it.
     *
     * @return true when the evidence is already cleared.
     */
    boolean getCleared();
}
