package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;

/**
 * The step {@link InSampleAnomalyDetection} leaves to the caller: learning a fold's network.
 */
public interface InSampleAnomalyDetectionActions {

    /**
     * Learns the parameters of a network from the data a command reads.
     *
     * @param network The copy of the network for one fold.
     * @param evidenceReaderCommand The fold's training data.
     */
    void learn(Network network, EvidenceReaderCommand evidenceReaderCommand);
}
