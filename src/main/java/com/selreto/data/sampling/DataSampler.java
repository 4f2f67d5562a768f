package com.selreto.data.sampling;

import com.selreto.Network;
import com.selreto.RandomNumberGenerator;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;

/**
 * Samples data from a {@link Network}.
 */
public final class DataSampler
{
/**
 * Constructs a data sampler from <code>network</code>.
 * 
 * @param network
 *            the network to sample
 */
public DataSampler( Network network)
{
    // A null fixed data means sampling starts with no fixed state.
    this(network,null);
}

/**
 * Constructs a data sampler from <code>network</code>, using <code>fixedData</code>.
 * 
 * @param network
 *            the network to sample
 * @param fixedData
 *           any fixed state prior to sampling or <code>null</code>
 */
public DataSampler( Network network, Evidence fixedData ) 
{     
    // Checked here so a null network fails with a named exception instead of inside the engine.
    if (network == null) throw new NullPointerException("network");
    engine = new DataSamplingEngine(network,fixedData);
}

private DataSamplingEngine engine;

/**
 * Gets the {@link Network} object that this data sampler is bound to
 * 
 * @return the network object that this data sampler is bound to
 */
public final Network getNetwork( )
{
    return engine.getNetwork( );
}

/**
 * Takes a sample into <code>sampleData</code>.
 * 
 * @param sampleData The object to hold the sample
 * @param random the random number generator to use
 * @param options the sampling options
 * @throws InconsistentEvidenceException
 *             if the fixed data is inconsistent.
 */
public final void takeSample( Evidence sampleData,RandomNumberGenerator random,DataSamplingOptions options)  throws InconsistentEvidenceException 
{
    // The options are converted on every call, so a null options argument throws
    // NullPointerException before any sampling.
    engine.sample(sampleData,random,options.toInternalOptions());
}

/**
 * Updates the fixed data associated with this data sampler.
 * 
 * @param value the new fixed data
 */
public final void setFixedData( Evidence value)
{
    // Replaces the fixed data used by all later samples; earlier samples are not affected.
    engine.setEvidence(value);
}
}
