/*
 * Combines tail distributions into a head distribution and reports the resulting log-likelihood
 * through a holder. With no tails the head table is filled with ones, and with one tail that tail
 * is marginalised straight into the head. With several tails, index maps and status arrays are
 * built, Triangulator drives an InferenceRun, and the distributions the run yields are multiplied
 * pairwise by multiplyFactors before being marginalised into the head. Conditional linear Gaussian
 * results take a separate step that instantiates evidence on them and adds their log-likelihood.
 * The instance part only wraps an index list and appends to it.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class FactorCombiner
{

//	Marginalise the tail distributions into the head distribution, updating the log-likelihood.
	static void runInference(
					Network network, 
					QueryOptions options,
              	    Distribution[] tailsArray,
              	    Distribution headsDistribution,
                    Evidence evidence,
                    AbsorbedDistributionCache cache,
                    JointResultCache jointResults,
                    boolean tailsLocked,
                    Holder<Double> result_logLikelihood)
    {

        // Starts from the caller's value; the finally block writes logLikelihood back even when an
        // exception escapes, so the holder ends with the last value computed.
        double logLikelihood = result_logLikelihood.value.doubleValue();

        try
        {
	        int tailsCount;

	        // Zero tails: the head becomes all ones, and the incoming log-likelihood is returned
	        // unchanged through the finally block.
	        if ((tailsCount = tailsArray.length ) == 0)
	        {
	            // nothing to marginalize
	            headsDistribution.getTable().setAll(1d);
	            return;
	        }

	        // result3 is non-null only when the head is itself a CLGaussian, which decides whether
	        // marginalisation happens on the distribution or on its table.
	        CLGaussian result3 = headsDistribution instanceof CLGaussian ? (CLGaussian)headsDistribution : null;
	        CLGaussian result2;
	        Distribution dist;

	        // Single tail: it is marginalised directly, with no triangulation, and the
	        // log-likelihood is reset to zero.
	        if (tailsCount == 1)
	        {
	        	dist = tailsArray[0];
	        	if ((result2 = dist instanceof CLGaussian ? (CLGaussian)dist : null) != null)
	            {
	                if (result3 != null)
	                {
	                    result3.marginalize(result2, options.getPropagation());
	                }
	                else
	                {
	                    headsDistribution.getTable().marginalize(result2.getTable(), options.getPropagation());
	                }
	            }
	            else
	            {
	                headsDistribution.getTable().marginalize(dist.getTable(), true, options.getPropagation());
	            }
	            logLikelihood = 0d;
	        }
	        else
	        {
	            // One Gaussian tail is enough to set the flag passed into computeStatusArrays, so
	            // the loop stops at the first one.
	            boolean hasGaussian = false;
	            for (int i = 0; i < tailsCount; i++)
	            {
	                if (tailsArray[i] instanceof CLGaussian)
	                {
	                    hasGaussian = true;
	                    break;
	                }
	            }

	            // IndexMaps is an out-parameter filled by buildIndexMaps; its four slots are read
	            // back with casts below, so their types must match what buildIndexMaps stores.
	            IndexMaps query_algorithm = new IndexMaps(null,null,null,null);
	            
	            CallStackScope.buildIndexMaps(
	            	network,
	                tailsArray,
	                tailsCount,
	                query_algorithm);

	            int[][] adjacencyMatrix2 = (int[][]) query_algorithm.first;
	            Map<Integer, Integer> map = (Map<Integer, Integer>)query_algorithm.second;
	            NodeList nodeList = (NodeList) query_algorithm.third;
	            IntegerList integerList = (IntegerList) query_algorithm.fourth;

	            // Per-node state counts, in nodeList order, are fed to the triangulation.
	            int[] statesByNode2 = CallStackScope.getNodeStateCounts(nodeList.size, nodeList.values);

	            // Pair is a second out-parameter: first receives the initial per-node decisions
	            // and second the case indexes.
	            Pair status_pair = new Pair(null,null);
	            CallStackScope.computeStatusArrays(
	                nodeList.size,
	                tailsArray,
                    hasGaussian,
                    network.getNodes().size(),
                    map,
                    evidence,
                    status_pair);

	            Decision[] treeStatusInitial2 = (Decision[])status_pair.first;
	            int[] treeStatusCaseIndex2 = (int[])status_pair.second;

	            // tail label cannot be observed - only heads
	            VariableContextCollection headVariables;
	            headVariables = headsDistribution.getSortedVariables();
	            int count = headVariables.size();
	            // Each head variable is set to NO in the initial status. A non-temporal key is the
	            // node index, while a temporal key adds time times the node count; for example
	            // node 3 at time 2 in a 10-node network gives 23.
	            for (int i = 0; i < count; i++)
	            {
	                VariableContext valueTuple = headVariables.get(i);
	                Variable node2 = valueTuple.getVariable();
	                Node node = node2.getNode();
	                Integer time = valueTuple.getTime();

	            	// none of our heads are observed
	            	int key = time == null ? node.getIndex() : node.getIndex() + time * network.getNodes().size();
	            	// The key must be present in the map, because unboxing a missing entry throws
	            	// a NullPointerException.
	            	treeStatusInitial2[map.get( key)] = Decision.NO;
	            }

	            Distribution[] safeDistributionArray = new Distribution[tailsCount];
	            System.arraycopy(tailsArray, 0, safeDistributionArray, 0, tailsArray.length);

	            // The run bundles the network, tails, node lists, evidence, cache and initial
	            // decisions; after Triangulator drives it, it supplies the log-likelihood and the
	            // resulting distributions.
	            InferenceRun inferenceRun = new InferenceRun(
	                network,
	                options,
	                tailsArray,
	                nodeList.values,
	                integerList.values,
	                nodeList.size,
	                evidence,
	                cache,
	                map,
	                treeStatusInitial2,
	                tailsLocked);

	            // This must finish before getLogLikelihood and forEachDistribution read the run's
	            // results.
	            Triangulator.runInference(
	                adjacencyMatrix2,
	                nodeList.size,
	                treeStatusInitial2,
	                treeStatusCaseIndex2,
	                statesByNode2,
	                inferenceRun,
	                false);

	            // This replaces, rather than adds to, the incoming log-likelihood.
	            logLikelihood = inferenceRun.getLogLikelihood();

				// now we want to multiply all of the lambda factors together
				DistributionHolder dws = new DistributionHolder();
				List<Table> factors2 = new ArrayList<Table>();

				// Null entries are skipped; the first non-null distribution starts the running
				// product and each later one is multiplied into it. The holder lets the lambda
				// update state captured from the method.
				inferenceRun.forEachDistribution(x->
				{
					if (x == null) 
					{
						return;
					}
					if (dws.distribution == null)
					{
						// first item, don't multiply
						dws.distribution = x;
					}
					else
					{
						dws.distribution = multiplyFactors(dws.distribution, x, factors2);
					}
				});
					
				// When tables were gathered and the running product is not Gaussian, that product
				// joins them and all of them are marginalised into the head in one low-memory
				// pass.
				if (factors2.size() > 0)
				{
					if (dws.distribution instanceof CLGaussian ==false)
					{
						factors2.add(dws.distribution.getTable());
	                    // Cleared so the block below does not marginalise the same product a
	                    // second time.
	                    dws.distribution = null;

						// marginalize all factors together
						Table.MarginalizeLowMemoryOptions options_ = new Table.MarginalizeLowMemoryOptions();
						options_.setCancellation(options.getCancellation());
						options_.setPropagation(options.getPropagation());

						headsDistribution.getTable().marginalizeLowMemory(factors2.toArray(new Table[factors2.size()]), options_);
					}
					else
					{
						// multiply the remaining tables into the Gaussian one by one
						for (Table f : factors2)
						{
							// The Gaussian stays the first operand, so when it has a continuous
							// head multiplyFactors converts each table to a CLGaussian before
							// multiplying.
							dws.distribution = multiplyFactors(dws.distribution, f, null);
						}
					}
				}

				// Null when the run produced no non-null distribution or the tables were already
				// marginalised above; the head is then left as it is.
				if (dws.distribution != null)
				{
					result3 = dws.distribution instanceof CLGaussian ? (CLGaussian)dws.distribution : null;

					if (result3 != null)
					{
						// instantiate the evidence on the Gaussian result
						Holder<Double> headLogLikelihood = new Holder<Double>(0d);
						// Evidence on the head variables is applied to the Gaussian, and its
						// log-likelihood contribution is added to the run's total.
						Distribution result4 = CallStackScope.instantiateEvidenceHeads(result3, evidence, headLogLikelihood);
						double logLikelihood2 = headLogLikelihood.value.doubleValue();
		
						dws.distribution = result4;
	        			result3 = (CLGaussian)dws.distribution;
	
						logLikelihood += logLikelihood2;

						// After instantiation no continuous tail variables may remain, and any
						// that do are treated as an internal error.
						if (result3.getSortedContinuousTail().size() > 0)
		                    throw new IllegalStateException("Unexpected error");
					}

					// Only products over more than one variable are reported as joint results, and
					// only when a collector was supplied.
					if (jointResults != null && dws.distribution.getSortedVariables().size() > 1)
		                jointResults.onDistribution(dws.distribution);

					// Final step: the combined product is marginalised into the caller's head
					// distribution.
					marginalize2(headsDistribution, dws.distribution, options.getPropagation());
				}

	        }
        } finally {
    		result_logLikelihood.value = logLikelihood;
        }

    }

	/**
	 * Multiplies two factors in one of three ways: as a Gaussian product when either side is a
	 * CLGaussian with a continuous head, as an in-place multiply into whichever table already
	 * covers the other's variables, or into a new tail table over the union of their variables.
	 */
	private static Distribution multiplyFactors(Distribution first, Distribution second, List<Table> tables)
	{
        CLGaussian firstGaussian = first instanceof CLGaussian ? (CLGaussian)first : null;
        CLGaussian secondGaussian = second instanceof CLGaussian ? (CLGaussian)second : null;

        // With a continuous-head Gaussian on the left, a discrete right side is copied into a new
        // CLGaussian over the same variables so that both operands are Gaussian.
        if (firstGaussian != null && firstGaussian.getSortedContinuousHead().size() > 0)
        {
        	if (secondGaussian == null)
            {
        		// copy the distribution into a Gaussian
                secondGaussian = new CLGaussian(second.getSortedVariables());
                second.getTable().copyTo(secondGaussian.getTable());
            }

            return firstGaussian.multiply(secondGaussian);
        }

        // The mirror case converts the left side instead and keeps first as the left operand of
        // multiply.
        if (secondGaussian != null && secondGaussian.getSortedContinuousHead().size() > 0)
        {
        	if (firstGaussian == null)
            {
                // copy the distribution into a Gaussian
                firstGaussian = new CLGaussian(first.getSortedVariables());
                first.getTable().copyTo(firstGaussian.getTable());
            }

            return firstGaussian.multiply(secondGaussian);
        }

        // When first's variables include all of second's, for example first over X,Y and second
        // over X, the result keeps first's shape.
        if ( first.getTable().getSortedVariables().containsAll(second.getTable().getSortedVariables(), true) )
        {
	        // A distribution with an owner or a lock is copied first, so these branches never
	        // alter a shared or locked distribution in place.
	        if ( isFreeToModify(first) == false )
	        {
	            first = first.copy();
	        }

	        first.getTable().multiplyInPlace(second.getTable());
	        return first;
        }

        if ( second.getTable().getSortedVariables().containsAll(first.getTable().getSortedVariables(), true) )
        {
        	// first:      X,0
        	// second:     Y,X,0
        	// result:     Y,X,0

	        if ( isFreeToModify(second) == false )
	        {
	            second = second.copy();
	        }

	        second.getTable().multiplyInPlace(first.getTable());
	        return second;
        }

        VariableContextList result3;

		// The union lists all of first's variables, then second's variables that first lacks; for
		// example A,B and B,C give A,B,C.
		VariableContextCollection list1 = first.getTable().getSortedVariables();
		VariableContextCollection list2 = second.getTable().getSortedVariables();

		// get all variables in one array
		result3 = new VariableContextList(list1.size() + list2.size());
		list1.toArray(result3.values);
		result3.size = list1.size();
		int count = list2.size();
		for (int i = 0; i < count; i++)
		{
			VariableContext rightValue = list2.get(i);
			Variable rightNode = rightValue.getVariable();
			Integer rightTime = rightValue.getTime();

			// skip duplicates
			if (!first.getSortedVariables().contains(rightNode, rightTime))
			{
	        	result3.add(rightValue);
			}
		}

		// A new TAIL table is allocated over the union and both inputs are multiplied into it,
		// leaving the inputs unchanged.
		Table result4 = new Table(result3.values, result3.size, HeadTail.TAIL);

        result4.multiplyInPlace(first.getTable(), true);
        result4.multiplyInPlace(second.getTable(), false);

        return result4;
    }

	/**
	 * True only for a distribution that has no owner and is not locked; otherwise callers multiply
	 * into a copy.
	 */
	private static boolean isFreeToModify(Distribution distribution)
	{
		if (distribution.getOwner() != null)
		{
			return false;
		}
		if (distribution.getLocked())
		{
			return false;
		}
		return true;
	}

	/**
	 * Delegates to the head distribution's own marginalize with the given propagation method.
	 */
	static void marginalize2(
				Distribution headDistribution,
				Distribution source,
                PropagationMethod propagationMethod)
    {
		headDistribution.marginalize(source, propagationMethod);
    }    
	
	/**
	 * Held by reference, so addIndex appends directly to the list the caller passed in.
	 */
	private List<Integer> indexes;

	public FactorCombiner(List<Integer> indexes)
	{
		this.indexes = indexes;
	}

	public void addIndex(int value)
	{
		indexes.add(value);
	}

	/**
	 * equals and hashCode both throw, so instances cannot be compared or used as hash keys.
	 */
	@Override
	public boolean equals(Object obj)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode()
	{
		throw new UnsupportedOperationException();
	}


}
