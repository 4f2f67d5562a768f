package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Options for {@link ParameterLearning}.
 */
public final class ParameterLearningOptions {

    /**
     * The tolerance used when none is set.
     */
    static final double DEFAULT_TOLERANCE = 1e-4;

    private InitializationOptions initialization = new InitializationOptions();

    private Priors priors = new Priors();

    private Cancellation cancellation = new DefaultCancellation();

    private Stop stopping = new StopControl();

    private ParameterLearningProgress progress;

    private boolean saveHyperparameters;

    private boolean monitorLogLikelihood;

    private boolean calculateStatistics = true;

    private ConvergenceMethod convergenceMethod = ConvergenceMethod.MAXIMUM_CHANGE;

    private Double tolerance;

    private TimeSeriesMode timeSeriesMode = TimeSeriesMode.NONE;

    private DecisionPostProcessingMethod decisionPostProcessing = DecisionPostProcessingMethod.NOT_APPLICABLE;

    private Integer maximumConcurrency;

    private Integer seed;

    private int maximumIterations = 1000;

    /**
     * Gets the initialization options.
     */
    public final InitializationOptions getInitialization() {
        return initialization;
    }

    public final void setInitialization(InitializationOptions value) {
        initialization = value;
    }

    /**
     * Gets the prior counts.
     */
    public final Priors getPriors() {
        return priors;
    }

    public final void setPriors(Priors value) {
        priors = value;
    }

    /**
     * Gets the cancellation; cancelling makes learning throw a CancellationException.
     */
    public final Cancellation getCancellation() {
        return cancellation;
    }

    public final void setCancellation(Cancellation value) {
        cancellation = value;
    }

    /**
     * Gets the stop control; a stop ends learning after the current iteration, keeping the
     * distributions learned so far.
     */
    public final Stop getStopping() {
        return stopping;
    }

    public final void setStopping(Stop value) {
        stopping = value;
    }

    /**
     * Gets the receiver of progress reports, or null.
     */
    public final ParameterLearningProgress getProgress() {
        return progress;
    }

    public final void setProgress(ParameterLearningProgress value) {
        progress = value;
    }

    /**
     * Gets whether the learned counts are saved as EXPERIENCE tables; the default is false.
     */
    public final boolean getSaveHyperparameters() {
        return saveHyperparameters;
    }

    public final void setSaveHyperparameters(boolean value) {
        saveHyperparameters = value;
    }

    /**
     * Gets whether the log-likelihood is computed in each iteration and reported as progress; the
     * default is false.
     */
    public final boolean getMonitorLogLikelihood() {
        return monitorLogLikelihood;
    }

    public final void setMonitorLogLikelihood(boolean value) {
        monitorLogLikelihood = value;
    }

    /**
     * Gets whether the final log-likelihood and BIC are computed; the default is true.
     */
    public final boolean getCalculateStatistics() {
        return calculateStatistics;
    }

    public final void setCalculateStatistics(boolean value) {
        calculateStatistics = value;
    }

    /**
     * Gets how convergence is decided; the default is MAXIMUM_CHANGE.
     */
    public final ConvergenceMethod getConvergenceMethod() {
        return convergenceMethod;
    }

    public final void setConvergenceMethod(ConvergenceMethod value) {
        convergenceMethod = value;
    }

    /**
     * Gets the convergence tolerance, or null for the default.
     */
    public final Double getTolerance() {
        return tolerance;
    }

    public final void setTolerance(Double value) {
        tolerance = value;
    }

    /**
     * Gets the tolerance, or 1e-4 when none is set.
     */
    public final double getToleranceOrDefault() {
        return tolerance != null ? tolerance : DEFAULT_TOLERANCE;
    }

    /**
     * Gets how time series are learned; the default is NONE.
     */
    public final TimeSeriesMode getTimeSeriesMode() {
        return timeSeriesMode;
    }

    public final void setTimeSeriesMode(TimeSeriesMode value) {
        timeSeriesMode = value;
    }

    /**
     * Gets what is done with decision distributions; the default is NOT_APPLICABLE.
     */
    public final DecisionPostProcessingMethod getDecisionPostProcessing() {
        return decisionPostProcessing;
    }

    public final void setDecisionPostProcessing(DecisionPostProcessingMethod value) {
        decisionPostProcessing = value;
    }

    /**
     * Gets the number of threads, or null for one per processor.
     */
    public final Integer getMaximumConcurrency() {
        return maximumConcurrency;
    }

    public final void setMaximumConcurrency(Integer value) {
        maximumConcurrency = value;
    }

    /**
     * Gets the seed of random numbers, or null for a new seed each run.
     */
    public final Integer getSeed() {
        return seed;
    }

    public final void setSeed(Integer value) {
        seed = value;
    }

    /**
     * Gets the largest number of iterations; the default is 1000.
     */
    public final int getMaximumIterations() {
        return maximumIterations;
    }

    public final void setMaximumIterations(int value) {
        maximumIterations = value;
    }

    /**
     * Returns a copy with copied initialization options and priors. The copy has its own
     * cancellation and stop control and no progress.
     */
    public final ParameterLearningOptions copy() {
        ParameterLearningOptions result = new ParameterLearningOptions();
        result.initialization = initialization.copy();
        result.priors = priors.copy();
        result.saveHyperparameters = saveHyperparameters;
        result.monitorLogLikelihood = monitorLogLikelihood;
        result.calculateStatistics = calculateStatistics;
        result.convergenceMethod = convergenceMethod;
        result.tolerance = tolerance;
        result.timeSeriesMode = timeSeriesMode;
        result.decisionPostProcessing = decisionPostProcessing;
        result.maximumConcurrency = maximumConcurrency;
        result.seed = seed;
        result.maximumIterations = maximumIterations;
        return result;
    }

    /**
     * Writes the options as XML, all but the cancellation, stop control and progress.
     */
    public final void save(OutputStream stream) throws XMLStreamException {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("ParameterLearningOptions");
        writer.writeAttribute("saveHyperparameters", String.valueOf(saveHyperparameters));
        writer.writeAttribute("monitorLogLikelihood", String.valueOf(monitorLogLikelihood));
        writer.writeAttribute("calculateStatistics", String.valueOf(calculateStatistics));
        writer.writeAttribute("convergenceMethod", convergenceMethod.name());
        if (tolerance != null) {
            writer.writeAttribute("tolerance", LearningHelpers.formatDouble(tolerance));
        }
        writer.writeAttribute("timeSeriesMode", timeSeriesMode.name());
        writer.writeAttribute("decisionPostProcessing", decisionPostProcessing.name());
        if (maximumConcurrency != null) {
            writer.writeAttribute("maximumConcurrency", String.valueOf(maximumConcurrency));
        }
        if (seed != null) {
            writer.writeAttribute("seed", String.valueOf(seed));
        }
        writer.writeAttribute("maximumIterations", String.valueOf(maximumIterations));

        writer.writeEmptyElement("Initialization");
        writer.writeAttribute("method", initialization.getMethod().name());
        writer.writeAttribute("initializeDistributions", String.valueOf(initialization.getInitializeDistributions()));
        writer.writeAttribute("samplingProbability", LearningHelpers.formatDouble(initialization.getSamplingProbability()));
        writer.writeAttribute("maximumSupport", String.valueOf(initialization.getMaximumSupport()));

        writer.writeEmptyElement("Priors");
        writer.writeAttribute("discrete", LearningHelpers.formatDouble(priors.getDiscrete()));
        writer.writeAttribute("continuous", LearningHelpers.formatDouble(priors.getContinuous()));
        writer.writeAttribute("simpleVariance", LearningHelpers.formatDouble(priors.getSimpleVariance()));
        writer.writeAttribute("includeGlobalCovariance", String.valueOf(priors.getIncludeGlobalCovariance()));
        writer.writeAttribute("discretePriorMethod", priors.getDiscretePriorMethod().name());

        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    /**
     * Reads options written by {@link #save(OutputStream)}; the cancellation, stop control and
     * progress are left as they are.
     */
    public final void load(InputStream stream) throws XMLStreamException {
        XMLStreamReader reader = LearningHelpers.createXmlReader(stream);
        while (reader.hasNext()) {
            if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (reader.getLocalName()) {
                case "ParameterLearningOptions":
                    saveHyperparameters = Boolean.parseBoolean(reader.getAttributeValue("", "saveHyperparameters"));
                    monitorLogLikelihood = Boolean.parseBoolean(reader.getAttributeValue("", "monitorLogLikelihood"));
                    calculateStatistics = Boolean.parseBoolean(reader.getAttributeValue("", "calculateStatistics"));
                    convergenceMethod = ConvergenceMethod.valueOf(reader.getAttributeValue("", "convergenceMethod"));
                    String value = reader.getAttributeValue("", "tolerance");
                    tolerance = LearningHelpers.isNullOrEmpty(value) ? null : LearningHelpers.parseDouble(value);
                    timeSeriesMode = TimeSeriesMode.valueOf(reader.getAttributeValue("", "timeSeriesMode"));
                    decisionPostProcessing = DecisionPostProcessingMethod.valueOf(reader.getAttributeValue("", "decisionPostProcessing"));
                    value = reader.getAttributeValue("", "maximumConcurrency");
                    maximumConcurrency = LearningHelpers.isNullOrEmpty(value) ? null : LearningHelpers.parseInt(value);
                    value = reader.getAttributeValue("", "seed");
                    seed = LearningHelpers.isNullOrEmpty(value) ? null : LearningHelpers.parseInt(value);
                    maximumIterations = LearningHelpers.parseInt(reader.getAttributeValue("", "maximumIterations"));
                    break;
                case "Initialization":
                    initialization = new InitializationOptions();
                    initialization.setMethod(InitializationMethod.valueOf(reader.getAttributeValue("", "method")));
                    initialization.setInitializeDistributions(Boolean.parseBoolean(reader.getAttributeValue("", "initializeDistributions")));
                    initialization.setSamplingProbability(LearningHelpers.parseDouble(reader.getAttributeValue("", "samplingProbability")));
                    initialization.setMaximumSupport(LearningHelpers.parseInt(reader.getAttributeValue("", "maximumSupport")));
                    break;
                case "Priors":
                    priors = new Priors();
                    priors.setDiscrete(LearningHelpers.parseDouble(reader.getAttributeValue("", "discrete")));
                    priors.setContinuous(LearningHelpers.parseDouble(reader.getAttributeValue("", "continuous")));
                    priors.setSimpleVariance(LearningHelpers.parseDouble(reader.getAttributeValue("", "simpleVariance")));
                    priors.setIncludeGlobalCovariance(Boolean.parseBoolean(reader.getAttributeValue("", "includeGlobalCovariance")));
                    priors.setDiscretePriorMethod(DiscretePriorMethod.valueOf(reader.getAttributeValue("", "discretePriorMethod")));
                    break;
                default:
                    throw new XMLStreamException(String.format("Unexpected element [%s]", reader.getLocalName()));
            }
        }
    }
}
