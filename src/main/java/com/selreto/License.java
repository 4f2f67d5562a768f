package com.selreto;

/**
 * The licence state of this process. No licence can be installed, so the library always runs as a
 * trial, limited by {@link Network#validateTrialSession()}.
 */
final class License {

    private License() {
    }

    /**
     * Gets whether a valid licence is installed: never.
     */
    static boolean getIsValid() {
        return false;
    }
}
