package com.selreto.data;

import com.selreto.Network;

/**
 * The default {@link CrossValidationNetwork}: a network alone.
 */
public final class DefaultCrossValidationNetwork implements CrossValidationNetwork {

    private final Network network;

    /**
     * Initializes an instance holding the specified network.
     */
    public DefaultCrossValidationNetwork(Network network) {
        this.network = network;
    }

    @Override
    public final Network getNetwork() {
        return network;
    }
}
