package com.selreto.data.distributed;

import com.selreto.data.EvidenceReader;

/**
 * One partition of the data of a distributed run, read as evidence. The caller that spreads the
 * work over machines implements it.
 *
 * @param <C> the type of context the reader is created with.
 */
public interface EvidencePartition<C> {

    /**
     * Creates a reader of the partition's cases.
     *
     * @param context the context, which gives the network the evidence is for.
     * @return a new reader; the caller closes it.
     */
    EvidenceReader createEvidenceReader(C context);
}
