package com.selreto.inference;

import com.selreto.Distribution;

/**
 * A node distribution with its evidence absorbed, and the normalizing factor the absorption took
 * out of it, both as a multiplier and as a log.
 */
final class CachedDistribution
{

    Distribution distribution;
    double factor = 1;
    double logFactor = 0;

}
