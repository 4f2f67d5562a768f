/*
 * Accumulates weighted points (x, y), or merges whole accumulators, keeping the total weight, both
 * means and the comoment, which is already divided by the total weight.
 */
package com.selreto.learning.parameters;

// Running weighted means of two variables and their weighted covariance, updated incrementally.
class WeightedMoments {
    private double weight;
    private double meanX;
    private double meanY;
    private double comoment;
    
    public void set(double weight, double meanX, double meanY, double comoment) {
        this.weight = weight;
        this.meanX = meanX;
        this.meanY = meanY;
        this.comoment = comoment;
    }

    /**
     * Combines two accumulators as if all their points were added to this one: with shares p and q
     * of the new weight, the comoment becomes p*c + q*cOther + p*q*dx*dy. An empty other changes
     * nothing, and an empty this takes the other's means and comoment.
     */
    public void merge(WeightedMoments other) {
        final double otherWeight = other.weight;
        if (otherWeight == 0) return;

        final double newWeight = weight + otherWeight;
        final double otherProportion = otherWeight / newWeight;
        final double proportion = weight / newWeight;
        final double otherMeanDelta1 = other.meanX - meanX;
        final double otherMeanDelta2 = other.meanY - meanY;

        meanX += otherProportion * otherMeanDelta1;
        meanY += otherProportion * otherMeanDelta2;
        comoment = proportion * (comoment + otherProportion * otherMeanDelta1 * otherMeanDelta2) + otherProportion * other.comoment;
        weight = newWeight;
    }
    
    /**
     * Each point pulls the means by w/(weight+w) and rescales the comoment, so adding (1,2) and
     * then (3,6) with weight 1 each gives means 2 and 4 and comoment 2, their population
     * covariance. Negative weights are rejected and zero weights ignored.
     */
    public void add(double x, double y, double w) {
        
        if (w < 0) {
            throw new IllegalArgumentException("weight cannot be negative");
        }
        if (w == 0) return;
        
        double currentProportion = w / (weight + w);
        double prevProportion = weight / (weight + w);

        double currentXDelta = x - meanX;
        meanX += currentProportion * currentXDelta;

        double currentYDelta = y - meanY;
        meanY += currentProportion * currentYDelta;

        comoment = prevProportion * (comoment + currentProportion * currentXDelta * currentYDelta);    
        
        weight += w;
    }

    public double getWeight() {
        return weight;
    }

    public double getMeanX() {
        return meanX;
    }

    public double getMeanY() {
        return meanY;
    }

    public double getComoment() {
        return comoment;
    }

    /**
     * Null marks an accumulator with no weight, whose comoment carries no covariance.
     */
    public Double getCovariance() {
        if (weight == 0) return null;
        return comoment;
    }    
}
