/*
 * Caches instantiated tables per tail table and per state offset: tryAdd stores one under an
 * offset, and tryFindTable computes the offset from a full state assignment and looks it up.
 * Offsets given to tryAdd must be computed the same way for lookups to hit.
 */
package com.selreto.data.sampling;

import com.selreto.HeadTail;
import com.selreto.Table;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.Map;

final class TableLookup 
{
	/**
	 * Outer key is the tail table, inner key the state offset.
	 */
	private final Map<Table,Map<Integer,Table>> tables = new HashMap<Table,Map<Integer,Table>>();

	/**
	 * Stores the instantiation of tail for the tail states at index, where tryFindTable finds it.
	 *
	 * @return false if a table was already stored there (it is kept).
	 */
	public final boolean tryAdd(final Table tail,final int index,final Table instantiated)
	{
		// putIfAbsent returns null only when the offset was empty, so true means this call stored
		// instantiated.
		return tables.computeIfAbsent(tail, k -> new HashMap<Integer,Table>()).putIfAbsent(index, instantiated) == null;
	}

	/**
	 * parentStates needs one entry per sorted variable of tail, null at head positions and a state
	 * elsewhere, else IllegalStateException. values.second gets the sum of stateRepeat(i) × state
	 * even on a miss, values.first the table or null; repeats 1 and 3 with states 2 and 1 give
	 * offset 5.
	 */
	public final boolean tryFindTable(final Table tail,final Integer[] parentStates,final ValuePair<Table, Integer> values)
	{
		Table logTable;
    	int index;
    	
    	logTable = values.first;
    	index = values.second;
    	
    	try
    	{
	    	final Table target = tail;
	    	
	    	if (target.getSortedVariables().size()!=parentStates.length)
	    	{
	    		throw new IllegalStateException();
	    	}
	    	
	    	int i;
	    	
		    // check arguments and adjust offset
		
		    int offset = 0;
		
		    for (i=0; i<parentStates.length; i++)
		    {
		        final Integer parentState = parentStates[i];
                
                final VariableContext vc = target.getSortedVariables().get(i);
                
                if (vc.getHeadTail()==HeadTail.HEAD)
                {
                	if (parentState != null)
                	{
                    	throw new IllegalStateException();
                	}
                }
                else
                {
                	if (parentState == null)
                	{
                    	throw new IllegalStateException();
                	}
		        
               		offset += target.stateRepeat(i) * parentState;
                }
		    }
		    
		    index = offset;
		    
		    logTable = null;
	    	        
	        Map<Table,Map<Integer,Table>> tmp = this.tables;
	        
	        Map<Integer,Table> tables = tmp.get(tail);
	        
	        if (tables == null)
	        {
	        	return false;
	        }
	        
	        return (logTable = tables.get(index)) != null;

    	}
    	finally
    	{
    	  values.first = logTable;    
    	  values.second = index;
    	}

	}
}
