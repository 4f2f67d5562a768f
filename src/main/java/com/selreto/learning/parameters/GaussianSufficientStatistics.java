package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.VariableMap;
import com.selreto.analysis.DistributionStats;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Weighted means, variances and covariances of a vector of continuous values: the sufficient
 * statistics of a Gaussian. Variances and covariances are divided by the total weight.
 */
public final class GaussianSufficientStatistics implements DistributionStats {

    private int size;

    private double weight;

    private WeightedMean[] means;

    /**
     * The lower triangle: column i holds the moments of value i with values 0 to i.
     */
    private WeightedMoments[][] moments;

    /**
     * @param size the number of values.
     */
    public GaussianSufficientStatistics(int size) {
        this.size = size;
        reset();
    }

    /**
     * Removes everything added.
     */
    public final void reset() {
        weight = 0.0;
        means = new WeightedMean[size];
        moments = new WeightedMoments[size][];
        for (int i = 0; i < size; i++) {
            means[i] = new WeightedMean();
            moments[i] = new WeightedMoments[i + 1];
            for (int j = 0; j <= i; j++) {
                moments[i][j] = new WeightedMoments();
            }
        }
    }

    /**
     * Adds one vector of values with a weight.
     */
    public final void add(double[] x, double w) {
        weight += w;
        for (int i = 0; i < size; i++) {
            means[i].add(x[i], w);
            for (int j = 0; j <= i; j++) {
                moments[i][j].add(x[i], x[j], w);
            }
        }
    }

    /**
     * Adds one vector of values whose missing values have been replaced by their expected values
     * from a query. Besides the products of the values, the query's covariances between those
     * values, times the weight, are added.
     *
     * @param x the values, with expected values in place of missing ones.
     * @param query the posterior of the missing values.
     * @param missingHeads the index in x of each continuous head of the query, in its order.
     * @param cell the query's row.
     * @param w the weight.
     */
    public final void addWithMissing(double[] x, CLGaussian query, int[] missingHeads, int cell, double w) {
        // The query head of each value, or -1.
        int[] queryHeads = new int[size];
        java.util.Arrays.fill(queryHeads, -1);
        for (int k = 0; k < missingHeads.length; k++) {
            queryHeads[missingHeads[k]] = k;
        }

        weight += w;
        WeightedMoments point = new WeightedMoments();
        for (int i = 0; i < size; i++) {
            means[i].add(x[i], w);
            for (int j = 0; j <= i; j++) {
                double covariance = 0.0;
                if (queryHeads[i] >= 0 && queryHeads[j] >= 0) {
                    covariance = query.getCovariance(cell, queryHeads[i], queryHeads[j]);
                }
                point.set(w, x[i], x[j], covariance);
                moments[i][j].merge(point);
            }
        }
    }

    /**
     * Adds another's statistics, of the same size, to these.
     */
    public final void add(GaussianSufficientStatistics other) {
        weight += other.weight;
        for (int i = 0; i < size; i++) {
            means[i].merge(other.means[i]);
            for (int j = 0; j <= i; j++) {
                moments[i][j].merge(other.moments[i][j]);
            }
        }
    }

    /**
     * Returns whether any weight has been added.
     */
    public final boolean hasData() {
        return weight > 0.0;
    }

    /**
     * Gets the weighted variance of value i.
     */
    public final double getVariance(int i) {
        return moments[i][i].getComoment();
    }

    /**
     * Gets the weighted covariance of values i and j, in either order.
     */
    public final double getCovariance(int i, int j) {
        return i >= j ? moments[i][j].getComoment() : moments[j][i].getComoment();
    }

    @Override
    public final int size2() {
        return size;
    }

    @Override
    public final boolean isValid() {
        return hasData();
    }

    @Override
    public final double total() {
        return Math.log(weight);
    }

    /**
     * The mean of value i.
     */
    @Override
    public final double density(int i) {
        return means[i].getMean();
    }

    /**
     * The variance of value i.
     */
    @Override
    public final double logDensity(int i) {
        return getVariance(i);
    }

    /**
     * The covariance of values i and j.
     */
    @Override
    public final double jointDensity(int i, int j) {
        return getCovariance(i, j);
    }

    /**
     * Writes an element GaussianStatistics with the weight, one Mean per value and one Moment per
     * pair of values.
     */
    final void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("GaussianStatistics");
        writer.writeAttribute("w", LearningHelpers.formatDouble(weight));
        for (int i = 0; i < size; i++) {
            writer.writeEmptyElement("Mean");
            writer.writeAttribute("i", String.valueOf(i));
            writer.writeAttribute("w", LearningHelpers.formatDouble(means[i].getWeight()));
            writer.writeAttribute("m", LearningHelpers.formatDouble(means[i].getMean()));
            for (int j = 0; j <= i; j++) {
                WeightedMoments m = moments[i][j];
                writer.writeEmptyElement("Moment");
                writer.writeAttribute("i", String.valueOf(i));
                writer.writeAttribute("j", String.valueOf(j));
                writer.writeAttribute("w", LearningHelpers.formatDouble(m.getWeight()));
                writer.writeAttribute("x", LearningHelpers.formatDouble(m.getMeanX()));
                writer.writeAttribute("y", LearningHelpers.formatDouble(m.getMeanY()));
                writer.writeAttribute("c", LearningHelpers.formatDouble(m.getComoment()));
            }
        }
        writer.writeEndElement();
    }

    /**
     * Reads what {@link #write(XMLStreamWriter)} wrote, the reader being on the start of the
     * GaussianStatistics element, up to its end.
     *
     * @param map maps the written order of the values onto this order, or null when they agree.
     */
    final void read(VariableMap map, XMLStreamReader reader) throws XMLStreamException {
        reset();
        weight = LearningHelpers.parseDouble(reader.getAttributeValue("", "w"));
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("GaussianStatistics")) {
                return;
            }
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            int i = LearningHelpers.parseInt(reader.getAttributeValue("", "i"));
            i = map == null ? i : map.get(i);
            double w = LearningHelpers.parseDouble(reader.getAttributeValue("", "w"));
            if (reader.getLocalName().equals("Mean")) {
                means[i].setValues(LearningHelpers.parseDouble(reader.getAttributeValue("", "m")), w);
            } else if (reader.getLocalName().equals("Moment")) {
                int j = LearningHelpers.parseInt(reader.getAttributeValue("", "j"));
                j = map == null ? j : map.get(j);
                double x = LearningHelpers.parseDouble(reader.getAttributeValue("", "x"));
                double y = LearningHelpers.parseDouble(reader.getAttributeValue("", "y"));
                double c = LearningHelpers.parseDouble(reader.getAttributeValue("", "c"));
                // Stored in the lower triangle, with the means swapped along with the indexes.
                if (i >= j) {
                    moments[i][j].set(w, x, y, c);
                } else {
                    moments[j][i].set(w, y, x, c);
                }
            } else {
                throw new XMLStreamException(reader.getLocalName());
            }
        }
    }
}
