package com.selreto.causal;

import java.util.UUID;

final class NameGenerator 
{
    private int counter;
    private String prefix;

    /**
     * The random UUID prefix keeps names from separate generators apart. The first call to next
     * returns prefix + "_1".
     */
    public NameGenerator()
    {
        prefix = UUID.randomUUID().toString();        
    }

    public final String next()
    {
        counter++;
        return prefix + "_" + counter;
    }
}
