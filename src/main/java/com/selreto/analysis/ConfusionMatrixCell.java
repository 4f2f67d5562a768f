package com.selreto.analysis;

/**
 * One cell of a {@link ConfusionMatrix}: the cases with a given actual and predicted value.
 */
public final class ConfusionMatrixCell {

    ConfusionMatrixCell() {
    }

    private double count;

    /**
     * Gets the (weighted) number of cases with the cell's actual and predicted value.
     */
    public final double getCount() {
        return count;
    }

    final void setCount(final double value) {
        this.count = value;
    }

    private double totalProportion;

    /**
     * Gets the count as a proportion of all cases.
     */
    public final double getTotalProportion() {
        return totalProportion;
    }

    final void setTotalProportion(final double value) {
        this.totalProportion = value;
    }

    private Double actualProportion;

    /**
     * Gets the count as a proportion of the cases with the same actual value; null when there
     * are none.
     */
    public final Double getActualProportion() {
        return actualProportion;
    }

    final void setActualProportion(final Double value) {
        this.actualProportion = value;
    }

    private Double predictedProportion;

    /**
     * Gets the count as a proportion of the cases with the same predicted value; null when there
     * are none.
     */
    public final Double getPredictedProportion() {
        return predictedProportion;
    }

    final void setPredictedProportion(final Double value) {
        this.predictedProportion = value;
    }
}
