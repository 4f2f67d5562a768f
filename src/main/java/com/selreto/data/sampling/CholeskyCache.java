/*
 * Supports sampling continuous values from conditional linear Gaussian distributions and picking
 * discrete states. choleskyDecompose turns a head configuration's covariance into a
 * lower-triangular factor. store and find cache such factors per node, head configuration and tail
 * configuration. drawCorrelated and sampleIntoEvidence combine a factor with standard normals from
 * nextNormalPair to give mean-plus-factor samples. conditionHead fixes a head variable to a value
 * and rescales the resulting table through normalizeLogProbabilities, and most methods hand
 * results back through ValuePair or ValueHolder arguments written in finally blocks.
 */
package com.selreto.data.sampling;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Node;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Evidence;

import java.util.HashMap;
import java.util.Map;

class CholeskyCache
{
	/**
	 * Multiplier for the head configuration index in cacheKey; keys stay distinct only while every
	 * node index is below it.
	 */
	private int stride;
	
	public CholeskyCache(int stride)
	{
		this.stride = stride;
	}
	
	/**
	 * Marsaglia polar method: puts two independent standard normal values into result.first and
	 * result.second, consuming at least two uniform draws from rand.
	 */
	public static void nextNormalPair(final RandomNumberGenerator rand, final ValuePair<Double,Double> result)
	{
		double u, v, s;
		double firstValue = result.first;
		double secondValue = result.second;
		
		try
		{
			// Rejection loop keeps only points inside the unit disc and excludes the origin, since
			// s = 0 would make log(s) infinite and the division by s undefined.
			do 
			{
				u = (rand.nextDouble() * 2.0) - 1.0;
				v = (rand.nextDouble() * 2.0) - 1.0;
              
				s = (u * u) + (v * v);
			}
			while (!(s <= 1.0) || !(s > 0.0));

			double logS = Math.log(s);

			// When log(s) is negative infinity both outputs become zero rather than infinite or
			// NaN.
			if (isNegativeInfinity(logS))
			{
				// underflow
				firstValue = 0.0;
				secondValue = 0.0;
			}
			else
			{
				// Scaling by sqrt(-2 ln s / s) makes each coordinate standard normal; u = 0.6, v =
				// 0 gives s = 0.36, multiplier about 2.38 and first value about 1.43.
				double multiplier = Math.sqrt((-2.0 * logS) / s);

				firstValue = (u * multiplier);
				secondValue = (v * multiplier);
			}
			
			return;
		}
		finally
		{
			result.first=firstValue;
			result.second=secondValue;
		}
	}
	
	public static boolean isPositiveInfinity(double x) {
		
        if (Double.POSITIVE_INFINITY == x)
        {
        	return true;
        }
        
        return false;
    }
	
	public static boolean isNegativeInfinity(double x) {

        if (Double.NEGATIVE_INFINITY == x)
        {
        	return true;
        }
        
        return false;
    }
	
	/**
	 * Draws one correlated vector for the head configuration and writes each component into
	 * evidence under its head variable; returns what drawCorrelated returns.
	 */
	public static boolean sampleIntoEvidence(CLGaussian distribution, int headConfigurationIndex,double[][] choleskyFactor,Evidence evidence,Integer time,RandomNumberGenerator rand)
	{
		int d = distribution.getSortedContinuousHead().size();
		
		double[] values = new double[d];
	
		boolean valid = drawCorrelated(distribution,headConfigurationIndex,choleskyFactor,values,rand);

		for (int i=0; i<d; i++)
		{
			final VariableContext vc = distribution.getSortedContinuousHead().get(i);
			Variable v = vc.getVariable();
			
			Integer t = vc.getTime();
			
			// A context time is an offset from the sample time, so the two are added; a null time
			// is passed through unchanged.
			if (t != null)
			{
				t = t + time;
			}
			
			evidence.set(v, values[i],t);
			
		}
		
		return valid;
	}

	/**
	 * Fills values with mean + L·z, where L is the lower Cholesky factor and z a vector of
	 * independent standard normals; values needs one slot per continuous head variable, and the
	 * method always returns true.
	 */
	public static boolean drawCorrelated( final CLGaussian distribution, final int headConfigurationIndex, final double[][] choLowerTriangle,final double[] values,RandomNumberGenerator rand)
	{
		
	    
	    int d = distribution.getSortedContinuousHead().size();

	    for (int i = 0; i < d; i++) 
	    {
	    	values[i] = distribution.getMean(headConfigurationIndex,i);
	    }
	    
	    double nextNormal = Double.NaN;
	    
	    boolean haveNextNormal = false;
	    
	    for (int i=0;i<d;i++)
	    {
	    	double norm;
	    	
	    	// Normals come in pairs, so every second position reuses the second value of the
	    	// previous pair; with d = 3 two pairs are drawn and the last value is discarded.
	    	if (haveNextNormal)
	        {
	    		haveNextNormal = false;
	    		norm = nextNormal;
	        }
	        else
	        {
	            haveNextNormal = true;
	            
	            ValuePair<Double,Double> norm2 = new ValuePair<Double,Double>(0.0,nextNormal);
	            
	            nextNormalPair(rand,norm2);
	                
	            norm = norm2.first;
	            nextNormal = norm2.second;
	        }

	        // The factor is lower triangular, so normal i only affects components i to d-1 and the
	        // inner loop starts at j = i.
	        for (int j=i;j<d;j++)
	        {
	        	values[j] += norm * choLowerTriangle[j][i];
	        }
	    }
	    
		return true;
	}


	/**
	 * Row-by-row Cholesky factorisation of one head configuration's covariance into a d×d
	 * lower-triangular matrix with zeros above the diagonal. valid.value ends true only if every
	 * pivot residual was strictly positive, and the matrix is returned either way. Example:
	 * covariance [[4,2],[2,3]] gives L00 = 2, L10 = 2/2 = 1 and L11 = sqrt(3 − 1) ≈ 1.414.
	 */
	static double[][] choleskyDecompose(CLGaussian distribution,int headConfigurationIndex,ValueHolder<Boolean> valid)
	{
	 
		boolean isValid = valid.value;
		
		try
		{
		    double[][] mA;
		    int d  = distribution.getSortedContinuousHead().size();
		    mA = new double[d][];
		
		    // Allocate the rows
		    for (int i=0; i<d; i++) 
		    {
		        mA[i]= new double[d];
		    }
		
		    isValid = true;
		
		         // Get values from cov  matrix
		    for (int i=0; i<d; i++) 
		    {
		        for (int j=0; j<i; j++) 
		        {
		            double x = 0;
		            for (int k=0; k<j; k++)
		                x += mA[j][k]*mA[i][k];
		            // Off-diagonal entry: covariance minus the dot product of the already computed
		            // parts of rows i and j, divided by row j's pivot.
		            mA[i][j] = x = (distribution.getCovariance(headConfigurationIndex,i,j) - x)/mA[j][j];
		        }
		
		        double sum = 0;
		        for (int k=0; k<i; k++)
		            sum += mA[i][k]*mA[i][k];
		        sum = distribution.getCovariance(headConfigurationIndex,i,i) - sum;
		        // A residual that is not positive means the covariance is not positive definite;
		        // the flag is cleared, and a negative residual is clamped to zero before sqrt.
		        if ( !(sum > 0.0) ) // for pos semi def
		        {
		        	isValid = false;
		        }
		
		        mA[i][i] = Math.sqrt( Math.max( sum, 0 ) );
		        
		        // Put zero in upper right of matrix	        
		        for ( int j = i+1; j<d; j++ )
		        	mA[i][j] = 0.0;
		    } 
		    	    
		    return mA;
		}
	
		finally
		{
			valid.value = isValid;
		}
	}
	
    /**
     * Stores a factor under the node's cache key, creating the inner per-tail map on first use; an
     * existing entry for the same tail configuration is replaced.
     */
    public void store(Node node,int headConfigurationIndex,int tailConfigurationIndex,double[][] choleskyFactor)
    {
    	int key = cacheKey(node,headConfigurationIndex);
    	
    	Map<Integer,double[][]> vals;
    	
    	if ( ( vals = matrices.get(key)) == null)
    	{
    		vals = new HashMap<Integer,double[][]>();

    		matrices.put(key,vals);
    	}
    	
    	vals.put(tailConfigurationIndex,choleskyFactor);
    }
	
    /**
     * Flattens node and head configuration into one int; stride 10, head configuration 2 and node
     * index 3 give key 23.
     */
    private int cacheKey(final Node node,final int headConfigurationIndex)
    {
		return stride * headConfigurationIndex + node.getIndex();
    }
    
    /**
     * Outer key comes from cacheKey, inner key is the tail configuration index.
     */
    private Map<Integer,Map<Integer,double[][]>> matrices = new HashMap<Integer,Map<Integer,double[][]>>();
    
    /**
     * On a hit returns true and sets choleskyFactor.value to the stored factor; on a miss returns
     * false and sets it to null.
     */
    public boolean find(Node node,int headConfigurationIndex, int tailConfigurationIndex,ValueHolder<double[][]> choleskyFactor)
    {
    	Map<Integer,double[][]> vals;
    	
    	boolean result = false;
    	
    	double[][] temp = choleskyFactor.value;
    	
    	try
    	{
    		temp = null;
    		
    		int key = cacheKey(node,headConfigurationIndex);
    		
    		if ( ( vals = matrices.get(key)) == null)
    		{
    			result = false;
    		}
    		else
    		{
    			if ((temp=vals.get(tailConfigurationIndex)) != null)
    			{
    				result = true;
    			} 
	       		else
	       		{	
	       			result = false;
	       		}
    		}
    	}
    	finally
    	{
    		choleskyFactor.value = temp;
    	}
    	
    	return result;
    }
	
    ////////////////////////
    // condition on head variable
    ///////////////////////
	
	public static CLGaussian conditionHead(CLGaussian distribution,Variable target,Integer time,Double value,ValuePair<Double,Double> costs)
	{
        // Fixes target at time to value through instantiateHead, adds the log of each original
        // table entry to logTable, and writes the entries rescaled to sum to the tail
        // configuration count into the new table. On success costs.second gets the log normaliser
        // and costs.first its exponential; if an exception escapes, costs keeps its incoming
        // values.
        double major = costs.first;
        double minor = costs.second;
        
        try
        {
	        final double[] logTable = new double[distribution.getTable().size()];

	        final CLGaussian newCdn = distribution.instantiateHead(target,value,time,logTable);
	        
			final ValuePair<Double,Double> denominator = new ValuePair<Double,Double>(major,minor);
	        
	        final Table newT = newCdn.getTable();
	        
	        double denominatorMajor = denominator.first;
	        double denominatorMinor = denominator.second;
	        
	        try
	        {
		    	for (int t=0;t<logTable.length;t++)
				{
					// Products are taken as sums in log space, so a zero entry becomes negative
					// infinity instead of underflowing.
					logTable[t] += Math.log(distribution.getTable().get(t));
				}
		    	
		    	// normalize so the table sums to the number of tail configurations
		    	
				int count = tailConfigurationCount( newT );
	
				final ValuePair<Double,Double> normalizer2 = new ValuePair<Double,Double>(0.0,denominatorMinor);
				
				// Afterwards logTable holds plain weights, not logs, which is why they are copied
				// into newT unchanged.
				normalizeLogProbabilities(logTable,count,normalizer2);
				
				double normalizer = normalizer2.second;
				
		    	for (int i=0;i<logTable.length;i++)
				{
		    		newT.set(i,logTable[i]);
				}
		    	
		    	denominatorMinor = normalizer;
		    	denominatorMajor = Math.exp(denominatorMinor);
	        }
	        finally
	        {
	        	denominator.first = denominatorMajor;
	        	denominator.second = denominatorMinor;
	        }
	        
        	major = denominator.first;
        	minor = denominator.second;
	    	
	    	return newCdn;
        }
        finally
        {	
        	costs.first = major;
        	costs.second = minor;
        }
	}

	/** Numerically stable normalization of log probabilities (log-sum-exp). */
	public static void normalizeLogProbabilities( final double[] log_probabilities ,double requiredSum,ValuePair<Double,Double> normalizers)
	{
		// Rewrites the array in place from logs to plain weights summing to requiredSum;
		// normalizers.first gets the log-sum-exp and normalizers.second that minus
		// log(requiredSum). Example: [ln 1, ln 3] with requiredSum 2 give log-sum-exp ln 4,
		// weights 0.5 and 1.5, and second ln 2.
		double minor = normalizers.second;
		double major = normalizers.first;
		
		try 
		{
			if (log_probabilities == null)
			{
				throw new NullPointerException();
			}
			
			if (log_probabilities.length <= 0)
			{
				throw new IllegalArgumentException("Array must have at least one entry");
			}
			
			final int len = log_probabilities.length;
	        
	        
			
            // Subtracting the maximum before exponentiating keeps every exp argument at or below
            // zero, so large logs cannot overflow.
            double max_exp = log_probabilities[0];
            for (int i=1; i<len; i++)
            {
            	max_exp = Math.max(max_exp, log_probabilities[i]);
            }
            
            // some of the values in the log_probabilities array
            // are negative infinity

    		if (isNegativeInfinity(max_exp))
    		{
    			// they all are
    			for (int i=0; i<len; i++)
    			{
    				log_probabilities[i] = 0.0;
    			}
    			
    			// Every entry was negative infinity: all weights become zero and the normaliser is
    			// negative infinity with offset zero.
    			major = Double.NEGATIVE_INFINITY;
    			minor = 0;
    			
        		return;    		
    		}
    		
    		// some of the values in the log_probabilities array
    		// are positive infinity
    		
    		if (isPositiveInfinity(max_exp))
    		{
    			// count the infinite values
    			int num_infinite = 0;
    			for (int i=0; i<len; i++)
    			{
    				if (isPositiveInfinity(log_probabilities[i]))
    				{
    					num_infinite++;
    				}
    			}
    			
    			// divide RequiredSum equally among the infinite values

    			for (int i=0; i<len; i++)
    			{
    				if (isPositiveInfinity(log_probabilities[i]))
    				{
    					// Each infinite entry gets an equal share; requiredSum 4 with two infinite
    					// entries gives 2 each, and finite entries get 0.
    					log_probabilities[i] = (requiredSum/num_infinite);
    				}
    				else
    				{
    					log_probabilities[i] = 0.0;
    				}
    			}
    			
    			major = Double.POSITIVE_INFINITY;
    			minor = Double.POSITIVE_INFINITY;
    			
        		return;
    		}

    		double sum_exp = 0;

            for (int i=0; i<len; i++)
            {
                sum_exp += Math.exp(log_probabilities[i] - max_exp);
            }

            double log_sum_exp = max_exp + Math.log(sum_exp);

            double log_required_sum = Math.log(requiredSum);
            double z = log_sum_exp - log_required_sum;

            for (int i=0; i<len; i++)
            {
                // Each weight is requiredSum times the entry's share exp(l − log-sum-exp).
                log_probabilities[i] = Math.exp(log_required_sum + log_probabilities[i] - log_sum_exp);
            }
            
            major = log_sum_exp;
            minor = z;
		}
		finally
		{
			normalizers.first = major;
			normalizers.second = minor;
		}
	}
       
	// table size divided by the state counts of all head variables
	public static int tailConfigurationCount(final Distribution distribution)
	{
		// Divides the table size by each head variable's state count; a 12-entry table with one
		// 3-state head variable gives 4.
		final Table t2 = distribution.getTable();
		
		final int tableCount = t2.size();
		
		// A one-entry table returns 1 without looking at its variables.
		if (tableCount==1)
		{
			return 1;
		}	
		
		int configCount = tableCount;
		
		final VariableContextCollection vcc= t2.getSortedVariables();

		for (int hti=0,c=vcc.size();hti<c;hti++)
		{	
			VariableContext vc = vcc.get(hti);
			
			if (vc.isHead())
			{
				configCount /= vc.getVariable().getStates().size();
			}
		}
		
		return configCount;
	}

	/**
	 * Inverse-CDF draw returning the first index whose running sum exceeds a uniform draw; for
	 * [0.2, 0.5, 0.3] and draw 0.6 the sums 0.2 and 0.7 give index 1.
	 */
	public static int sampleIndex(Table table, RandomNumberGenerator rand) 
	{
		final double rnd = rand.nextDouble();
		
		int index;
		double sum = 0.0;
		
		index = 0;
		
		final int len = table.size();
		
		for (int i=0; i<len; i++)
		{
			index = i;
			
			sum += table.get(i);
		
			if (sum > rnd) 
			{
				break;
			}
		}

		// If the sum never exceeds the draw the last index is returned, and 0 for an empty table.
		return index;
    }
	
}
