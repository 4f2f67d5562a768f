package com.selreto;

/**
 * A state of a variable at a time, or with no time.
 */
public final class StateContext {

    private final State state;

    private final Integer time;

    public StateContext(State state, Integer time) {
        this.state = state;
        this.time = time;
    }

    public final State getState() {
        return state;
    }

    /**
     * Gets the time, or null when not temporal.
     */
    public final Integer getTime() {
        return time;
    }
}
