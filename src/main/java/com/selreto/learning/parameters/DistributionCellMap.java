/*
 * Indexes one distribution's cell descriptors by their mode, and keeps that distribution and an
 * owner descriptor beside them. Because it is a HashMap keyed by CellMode, a later descriptor with
 * the same mode replaces an earlier one.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;

/**
 * Maps cell modes to cell descriptors, for a single distribution.
 */
final class DistributionCellMap extends java.util.HashMap<CellMode, CellDescriptor> {
    public DistributionCellMap(java.util.List<CellDescriptor> descriptors, CellDescriptor owner,
                               Distribution distribution) {
        if (descriptors == null) {
            throw new NullPointerException();
        }

        // A null owner fails here with IllegalStateException, before any descriptor is added.
        this.setOwner(owner);
        this.distribution = distribution;

        for (CellDescriptor dt : descriptors) {
            this.put(dt.getKind(), dt);
        }

    }

    private Distribution distribution;
    public final Distribution getDistribution() {
        return distribution;
    }

    private CellDescriptor owner;
    public final CellDescriptor getOwner() {
        return owner;
    }
    public final void setOwner(CellDescriptor value) {
        if (value == null) {
            throw new IllegalStateException();
        }

        owner = value;
    }
}
