package com.selreto.learning.structure;

import java.util.List;

/**
 * The parent sets of one search step: all of them, scored together, and grouped by the move
 * they belong to.
 */
final class CandidateBatch {
    public List<StructureSearchState> candidates;
    public List<List<StructureSearchState>> groups;
}
