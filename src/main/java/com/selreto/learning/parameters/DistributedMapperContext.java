package com.selreto.learning.parameters;

import com.selreto.Network;

/**
 * The context with which a mapper of distributed parameter learning creates its partition's
 * evidence reader.
 */
public final class DistributedMapperContext {

    private Network network;

    /**
     * Gets the network the mapper learns, which the evidence must be read for.
     */
    public final Network getNetwork() {
        return network;
    }

    public final void setNetwork(Network value) {
        network = value;
    }
}
