package com.selreto.analysis;

import java.util.AbstractList;
import java.util.List;

/**
 * Represents a collection of d-separation test results.
 */
public final class DSeparationTestResultCollection extends AbstractList<DSeparationTestResult> {

    /**
     * Holds the list by reference. Only get and size are overridden, so add and set throw
     * UnsupportedOperationException.
     */
    DSeparationTestResultCollection(final List<DSeparationTestResult> results) {
        this.results = results;
    }

    private List<DSeparationTestResult> results;

    /**
     * Gets a <see cref="DSeparationTestResult"/> by index.
     */
    public DSeparationTestResult get(final int index) {
        return results.get(index);
    }

    /**
     * Gets the number of <see cref="DSeparationTestResult"/> elements.
     */
    public int size() {
        return results.size();
    }
}
