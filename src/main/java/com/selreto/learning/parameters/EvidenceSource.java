/*
 * Reads the records of an evidence reader command as per-family count vectors for parameter
 * learning. Each call to open runs the command again, so each pass starts from the first record.
 * The four ParameterLearner methods forward unchanged to a ParameterSampler.SourceAdapter that is
 * given this source.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.RandomNumberGenerator;
import com.selreto.data.EvidenceReaderCommand;

/**
 * The records of a reader command as family vectors, read again from the start for each pass.
 */
final class EvidenceSource implements CursorSource<Counts[][]>, ParameterLearner {

    private Network network;

    private EvidenceReaderCommand command;

    private TableSpec[] specifications;

    /**
     * Created by the field initializer, which runs before the constructor body assigns network,
     * command and specifications.
     */
    private ParameterLearner learner = new ParameterSampler.SourceAdapter(this);

    EvidenceSource(Network network, EvidenceReaderCommand command, TableSpec[] specifications) {
        this.network = network;
        this.command = command;
        this.specifications = specifications;
    }

    /**
     * Opens an EvidenceMatrixReader on a new reader of the command.
     */
    @Override
    public final Cursor<Counts[][]> open() {
        // The returned cursor reads from a newly executed reader, and the caller closes it as
        // CursorSource requires.
        return new EvidenceMatrixReader(network, command.executeReader(), specifications);
    }

    @Override
    public final Double[][][] initialTables(RandomNumberGenerator rng) {
        return learner.initialTables(rng);
    }

    @Override
    public final double[] accumulateWeights(int[] sampleSizes, Double[][][] samples) {
        return learner.accumulateWeights(sampleSizes, samples);
    }

    @Override
    public final Double[][][] sampleCounts(int[] sampleSizes, RandomNumberGenerator rng, Double[][][] samples, double[] totals) {
        return learner.sampleCounts(sampleSizes, rng, samples, totals);
    }

    @Override
    public final Counts[][] buildTables(Double[][][] means) {
        return learner.buildTables(means);
    }
}
