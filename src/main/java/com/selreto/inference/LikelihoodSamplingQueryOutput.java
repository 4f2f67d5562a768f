package com.selreto.inference;

/**
 * Query output of likelihood sampling: also the seed used, so that a run can be repeated.
 */
public final class LikelihoodSamplingQueryOutput extends QueryOutputBase {

    private Integer seed;

    /**
     * Gets the seed the last query used.
     */
    public final Integer getSeed() {
        return seed;
    }

    public final void setSeed(Integer value) {
        seed = value;
    }
}
