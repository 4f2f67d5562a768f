package com.selreto.analysis;

import java.util.List;

/**
 * The output returned from D-separation testing.
 */
public final class DSeparationOutput {

    /**
     * Holds the given list by reference without copying, so later changes to it show through.
     */
    DSeparationOutput(final List<DSeparationTestResult> testResults) {
        this.testResults =
                new DSeparationTestResultCollection(testResults);
    }

    private DSeparationTestResultCollection testResults;

    /**
     * The d-separation test results, if any.
     */
    public DSeparationTestResultCollection getTestResults() {
        return testResults;
    }
}
