package com.selreto.analysis;

/**
 * Optional arguments to configure d-separation tests.
 */
public final class DSeparationOptions {

    /**
     * Null means no terminal time. The value is passed to the max-time calculations and the query.
     */
    private Integer terminalTime;

    /**
     * The terminal time to use in D-separation testing, if any.
     * <p/>
     * The default is null.
     */
    public Integer getTerminalTime() {
        return terminalTime;
    }

    public void setTerminalTime(Integer terminalTime) {
        this.terminalTime = terminalTime;
    }
}
