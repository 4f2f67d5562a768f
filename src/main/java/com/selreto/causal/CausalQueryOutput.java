package com.selreto.causal;

import com.selreto.inference.QueryOutput;

/**
 * Represents how query results can be populated.
 */
public interface CausalQueryOutput extends QueryOutput
{
	
}
