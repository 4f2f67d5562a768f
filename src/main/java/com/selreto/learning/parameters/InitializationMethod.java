package com.selreto.learning.parameters;

/**
 * How distributions are initialized before the first iteration of parameter learning.
 */
public enum InitializationMethod {
    /**
     * Missing states are sampled at random.
     */
    SAMPLING,
    /**
     * Latent discrete parents take the cluster of their observed children's values.
     */
    CLUSTERING,
    /**
     * The default: clustering where there are latent parents to cluster, and sampling otherwise.
     */
    AUTO
}
