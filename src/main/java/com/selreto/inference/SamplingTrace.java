/*
 * Records one sampling pass: sampled values go into evidence and log weights are summed until
 * recordTime ends recording. After that, each recording call throws. replay hands the evidence to
 * an empty Evidence through copy and returns the summed log weight, or returns 0 without copying
 * when no weight was recorded.
 */
package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Variable;

public final class SamplingTrace
{
	public SamplingTrace(Network network)
	{
		this.evidence=new DefaultEvidence(network);
	}
	
	private boolean finished;
	
	public final boolean isRecorded()
	{
		return finished;
	}
	
	public final void recordTime(Integer time)
	{
		if(finished)
		{
			throw new IllegalStateException();
		}
		else
		{
			finished=true;
		}
		if(this.time != null)
		{
			throw new IllegalStateException();
		}
		this.time=time;
	}
	
	private Evidence evidence;
	
	public final double replay(Evidence e)
	{
		if(e.size() != 0)
		{
			throw new IllegalStateException();
		}
		if(total != null)
		{
			e.copy(this.evidence);
			return total;
		}
		else
		{
			return 0d;
		}
	}
	
	private Double total;
	
    public final void recordValue(Variable variable, Integer time, Double value) 
    {
        if(finished) 
        {
            throw new IllegalStateException();
        }
        this.evidence.set(variable, value, time);
    }	

	
	public final Integer getNextTime()
	{
		return time;
	}
	private Integer time;
	
	public final void recordLogWeight(double p)
	{
		if(finished)
		{
			throw new IllegalStateException();
		}
		// total stays null until the first weight arrives, which lets replay tell "no weights"
		// apart from a zero sum.
		if(this.total != null)
		{
			this.total = this.total + p;
		}
		else
		{
			this.total = p;
		}
	}
}
