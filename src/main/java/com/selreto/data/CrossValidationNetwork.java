package com.selreto.data;

import com.selreto.Network;

/**
 * The network learned on the training partitions of a fold.
 */
public interface CrossValidationNetwork {

    /**
     * Gets the learned network.
     */
    Network getNetwork();
}
