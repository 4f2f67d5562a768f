/*
 * Streams evidence records from a reader, runs an inference query on each with log-likelihood
 * enabled, and yields the log-likelihood paired with the record's weight. It reads one item ahead:
 * the constructor and each next call run advance, which loads the following record into current,
 * so hasNext only checks whether current is set. Once the reader is exhausted it is closed and
 * cleared, and later advance calls return false without touching it.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.discovery.WeightedValue;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Iterator;

final class WeightedEvidenceIterator implements Iterator<WeightedValue> {
    private EvidenceReader reader;
    private DefaultReadOptions readOptions = new DefaultReadOptions();
    private Inference inference;
    private QueryOptions queryOptions;
    private QueryOutput queryOutput;
    private WeightedValue current;

    public WeightedEvidenceIterator(Network network, EvidenceReader reader, InferenceFactory factory) {
        this.reader = reader;

        inference = factory.createInferenceEngine(network);

        queryOptions = factory.createQueryOptions();
        queryOutput = factory.createQueryOutput();
        queryOptions.setLogLikelihood(true);

        // Prefetching here lets hasNext answer correctly before the first next call.
        advance();
    }

    private boolean advance() {
        // Each read overwrites the engine's own evidence, so every query sees only the current
        // record.
        if (reader != null && reader.read(inference.getEvidence(), readOptions)) {
            try {
                inference.query(queryOptions, queryOutput);
            } catch (InconsistentEvidenceException e) {
                throw new RuntimeException(e);
            }
            WeightedValue item = new WeightedValue();
            item.setValue(queryOutput.getLogLikelihood());
            item.setWeight(inference.getEvidence().getWeight());
            current = item;
            return true;
        } else {
            current = null;
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
        return false;
    }

    @Override
    public final boolean hasNext() {
        return (this.current != null);
    }

    @Override
    public final void remove() {
        throw new IllegalStateException();
    }

    @Override
    public final WeightedValue next() {
        // The value is saved before advance replaces current; after the end it is null rather than
        // an exception.
        WeightedValue current = this.current;
        advance();
        return current;
    }

}
