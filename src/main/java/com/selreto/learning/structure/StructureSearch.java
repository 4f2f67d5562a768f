/*
 * Defines one search operation that takes a node batch, an evidence reader command, independence
 * options, prior counts and a cancellation handle, and returns scored items.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.data.EvidenceReaderCommand;

interface StructureSearch
{
    public ScoredItem[] search(
            NodeBatch batch,
            EvidenceReaderCommand command,
            IndependenceOptions options,
            PriorCounts priorCounts,
            Cancellation cancellation);
}
