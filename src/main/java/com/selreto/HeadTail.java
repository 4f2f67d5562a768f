package com.selreto;

/**
 * The role of a variable in a distribution: a head is a variable the distribution is over, a tail
 * is a variable it is conditioned on.
 */
public enum HeadTail {
    /**
     * A variable the distribution is over.
     */
    HEAD,

    /**
     * A conditioning variable.
     */
    TAIL
}
