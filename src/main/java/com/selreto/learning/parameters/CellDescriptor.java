/*
 * Bundles the query handle, layout and mode of one distribution cell; only the query must be
 * non-null, and no setter changes any of them.
 */
package com.selreto.learning.parameters;

/**
 * Describes the query, layout and mode used for a single distribution cell.
 */
final class CellDescriptor {
    public CellDescriptor(QueryHandle sourceQuery, CellLayout sourceLayout, CellMode sourceMode) {
        if (sourceQuery == null) {
            throw new NullPointerException();
        }

        query = sourceQuery;
        layout = sourceLayout;
        kind = sourceMode;

    }

    /**
     * The mode is exposed as kind, which DistributionCellMap uses as its map key.
     */
    private CellMode kind;
    public final CellMode getKind() {
        return kind;
    }

    private QueryHandle query;

    public final QueryHandle getQuery() {
        return query;
    }

    private CellLayout layout;

    public final CellLayout getLayout() {
        return layout;
    }
}
