package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReaderCommand;

/**
 * The steps {@link ClusterCount} leaves to the caller: reading the data and learning parameters.
 */
public interface ClusterCountActions {

    /**
     * Creates a command that reads the cases of a partition as evidence on a network.
     *
     * @param network The network the evidence is for.
     * @param partitioning The partition to read.
     */
    EvidenceReaderCommand createEvidenceReaderCommand(Network network, DataPartitioning partitioning);

    /**
     * Learns the parameters of a network from the data a command reads.
     *
     * @param network The network to learn.
     * @param evidenceReaderCommand The training data.
     */
    void learn(Network network, EvidenceReaderCommand evidenceReaderCommand);
}
