package com.selreto.analysis;

/**
 * A point of a {@link LiftChart}: x is the share of the case weight taken, from the highest
 * predicted probability down, and y the share of the positive cases among them.
 */
public final class LiftChartPoint {

    /**
     * Creates a point at the origin.
     */
    public LiftChartPoint() {
    }

    private double x;

    /**
     * Gets the share of the case weight taken.
     */
    public final double getX() {
        return x;
    }

    public final void setX(final double value) {
        this.x = value;
    }

    private double y;

    /**
     * Gets the share of the positive cases captured.
     */
    public final double getY() {
        return y;
    }

    public final void setY(final double value) {
        this.y = value;
    }
}
