/*
 * Lets evidence records be enumerated with for-each, producing one log-likelihood and weight per
 * record. It keeps only the network, reader command and engine factory, deferring all reading to
 * iteration.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.discovery.WeightedValue;
import com.selreto.inference.InferenceFactory;

import java.util.Iterator;

final class WeightedEvidenceIterable implements Iterable<WeightedValue> {
    private Network network;
    private EvidenceReaderCommand readerCommand;
    private InferenceFactory factory;

    public WeightedEvidenceIterable(Network network, EvidenceReaderCommand readerCommand, InferenceFactory factory) {
        this.network = network;
        this.readerCommand = readerCommand;
        this.factory = factory;
    }

    @Override
    public final Iterator<WeightedValue> iterator() {
        // Each call executes the reader command again and builds a new engine, so separate
        // iterations do not share reader or inference state.
        return new WeightedEvidenceIterator(network, readerCommand.executeReader(), factory);
    }
}
