/*
 * Empty marker type exposing one shared, non-final static instance.
 */
package com.selreto.causal;

final class SharedEmptyState {

    /**
     * A shared instance.
     */
    public static SharedEmptyState instance = new SharedEmptyState();
    
}
