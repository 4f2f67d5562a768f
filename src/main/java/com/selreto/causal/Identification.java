package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.inference.Evidence;

import java.util.List;

/**
 * Identifies intervention queries.
 *
 */
public interface Identification {

    /**
     * Returns the network for this identifier.
     *
     * @return network for this identifier
     */
    Network getNetwork();

    /**
     * Identifies the intervention query.
     *
     * @param treatments treatments
     * @param outcomes outcomes
     * @param conditioning adjustment
     * @param options identification options
     * @return identification result
     */
    IdentificationOutput identify(List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> conditioning, IdentificationOptions options);

    /**
     * Identifies the intervention query.
     *
     * @param evidence evidence and interventions
     * @param query query
     * @param options identification options
     * @return identification result
     */
    IdentificationOutput identify(Evidence evidence, Distribution query, IdentificationOptions options);
}
