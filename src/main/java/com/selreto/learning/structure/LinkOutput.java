package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Information about one link that structural learning has added to the network.
 */
public interface LinkOutput {
    /**
     * Gets the link, as added to the network.
     */
    Link getLink();
}
