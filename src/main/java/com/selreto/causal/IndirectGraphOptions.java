package com.selreto.causal;

/**
 * Indirect graph options.
 *
 */
public final class IndirectGraphOptions {

}
