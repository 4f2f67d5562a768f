package com.selreto.learning.structure;

/**
 * Object to store the current candidate
 * score lower/upper bound for an edge
 */
class ScoredItem implements Comparable {
	/**
	 * The item
	 */
	private Edge item;
	/**
	 * The score
	 */
	private Double lower;
	private Double upper;

    public ScoredItem(Edge item, Double lower, Double upper) {
        this.item = item;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * An item without a lower bound always passes. The comparison is inclusive, so a bound equal
     * to the minimum also passes.
     */
    public final boolean meetsLower(double minimumMutualInformation) {
        return lower != null ? isAtLeast(lower, minimumMutualInformation) : true;
    }

    public static boolean isAtLeast(double mi, double lower) {
        return mi >= lower;
    }

    public final Edge getItem() {
		return item;
	}

    public final Double getLower() {
        return lower;
    }

    public final Double getUpper() {
        return upper;
    }

	@Override
	public String toString() {
		if (item == null) {
			return "(null)";
		}
		// Only the lower bound is printed, not the upper.
		return item.toString() + ", " + lower;
	}
	
	// Descending order of the lower bound; items without a lower bound come first
	@Override
	public int compareTo(Object o) {
		ScoredItem other = (ScoredItem) o;

        ScoredItem a = this;
        ScoredItem b = other;

        if(a.lower != null && b.lower != null) {
            return -Double.compare(a.lower, b.lower);
        }

        if(a.lower == null && b.lower == null) {
            return 0;
        }

        if (a.lower != null) {
            return 1;
        }

        return -1;
	}
}
