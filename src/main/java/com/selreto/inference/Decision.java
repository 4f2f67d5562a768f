package com.selreto.inference;

/** Decide whether to create link... YES/NO/DELAYED */
enum Decision
{
    YES,
    /**
     * NO variables get no candidate and are never eliminated.
     */
    NO,
    /**
     * DELAYED variables are switched to YES once a step reports them.
     */
    DELAYED
}
