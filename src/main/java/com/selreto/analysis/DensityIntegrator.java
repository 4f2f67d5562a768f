/*
 * Computes the area under a piecewise-linear curve given as points sorted by x, using the
 * trapezoid rule; Point is the immutable-by-convention pair it consumes.
 */
package com.selreto.analysis;

import com.selreto.Network;

class DensityIntegrator {
    public Network network;

    public HistogramDensity density;

    /**
     * Each step adds width times mean height, so points (0,1) and (2,3) give 2 * 2 = 4; equal
     * successive x values add nothing.
     */
    static double integrate(Iterable<Point> values) {
        double result = 0.0;
        Double lastX = null;
        Double lastY = null;
        int count = 0;
        for (Point item : values) {
            final double x = item.x;
            final double y = item.y;
            if (lastX != null) {
                // Only a decreasing x is rejected; the check needs a previous point, so it starts
                // from the second item.
                if (x < lastX) {
                    throw new IllegalArgumentException("Values must be sorted by x");
                }
                result += (x - lastX) * ((y + lastY) / 2.0);
            }
            lastX = x;
            lastY = y;
            count++;
        }
        // A single point or an empty input has no interval to integrate, so it throws rather than
        // returning 0.
        if (count < 2) {
            throw new IllegalStateException();
        }
        return result;
    }

    static final class Point {
        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double x;
        public double y;

        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof Point)) {
                return false;
            }
            Point point = (Point)obj;
            if (x == point.x && y == point.y) {
                return true;
            }
            return false;
        }
        @Override
        public final int hashCode() {
            // Hashing x + y keeps hashCode consistent with equals, since equal points give equal
            // sums; adding 0.0 turns -0.0 into 0.0, which equals compares as equal.
            long hash = Double.doubleToLongBits(x + y + 0.0);
            return (int)(hash ^ (hash >>> 32));
        }
    }
}
