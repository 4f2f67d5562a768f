package com.selreto.inference;

/**
 * Query options of a sampling engine.
 */
public interface QuerySamplingOptions {

    /**
     * Gets the number of samples; null for the engine's default.
     */
    Integer getSampleCount();

    void setSampleCount(Integer value);
}
