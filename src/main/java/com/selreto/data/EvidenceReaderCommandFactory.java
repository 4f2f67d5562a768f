package com.selreto.data;

import com.selreto.Network;

/**
 * Creates evidence reader commands bound to a network, optionally restricted to a data partition.
 */
public interface EvidenceReaderCommandFactory {

    /**
     * Creates an evidence reader command over all the data.
     *
     * @param network The network whose variables the evidence refers to.
     * @return The evidence reader command.
     */
    EvidenceReaderCommand create(Network network);

    /**
     * Creates an evidence reader command over the rows a partitioning selects.
     *
     * @param network The network whose variables the evidence refers to.
     * @param dataPartitioning The partitioning, or null for all the data.
     * @param partitionCount The number of partitions, or -1 when there is no partitioning.
     * @return The evidence reader command.
     */
    EvidenceReaderCommand createPartitioned(Network network, DataPartitioning dataPartitioning, int partitionCount);
}
