/*
 * Gathers the evidence-absorbed distributions of the nodes passed to addNode, and keeps a running
 * scale factor and its log. Each addNode call checks the node and fetches or builds its absorbed
 * distribution, reusing the shared AbsorbedDistributionCache when one is given. A distribution
 * with no variables left is folded into the totals. Any other distribution is merged into the
 * previous one when either is completely observed and one covers the other's variables; otherwise
 * it is appended. copyTo, getDistribution and getSize then read the resulting list.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Node;
import com.selreto.NodeDistributions;
import com.selreto.NodeVariableCollection;
import com.selreto.TemporalType;
import com.selreto.Variable;

final class EvidenceCollector
{
    /**
     * cache may be null; then every call builds a fresh distribution and nothing is stored. offset
     * is passed on when a node and time are mapped to an index.
     */
    public EvidenceCollector(
        Evidence evidence,
        AbsorbedDistributionCache cache,
        int offset)
    {
        this.cache = cache;
        this.evidence = evidence;
        this.offset = offset;
    }

    private Evidence evidence;
    private int offset;

    /**
     * Running product of the absorption, normalisation and scalar-table factors, kept alongside
     * logTotal.
     */
    private double factor = 1d;

    public final double getLogTotal()
    {
        return this.logTotal;
    }
    private double logTotal = 0d;

    /**
     * Distributions that still have variables, in the order added; the last entry can be replaced
     * by a merged product.
     */
    private DistributionList distributions = new DistributionList(2);
    private AbsorbedDistributionCache cache;


    /**
     * values needs at least getSize() slots; only references are copied, so the entries are shared
     * with this collector.
     */
    public final void copyTo(Distribution[] values)
    {
        for(int i = 0; i < this.distributions.size; i++)
        {
            values[i] = this.distributions.values[i];
        }
    }

    public final Distribution getDistribution(int index)
    {
        return this.distributions.values[index];
    }

    public final int getSize()
    {
        return this.distributions.size;
    }

    public final void addNode(Node node, Integer time, boolean validate)
    {
        if(!validate)
        {
            return;
        }

        // These checks run before any cache access, so a node without a distribution or with a
        // zero-state variable fails before any state changes.
        if(node.getDistribution() == null)
        {
            throw new InvalidNetworkException(String.format("Distribution for node [%s] unspecified.", node.getName()));
        }

        NodeVariableCollection variables=node.getVariables();
        int size=variables.size();
        for(int i = 0; i < size; i++) 
        {
            Variable variable = variables.get(i);
            if(variable.getStates().size() == 0)
            {
                throw new InvalidNetworkException(String.format("Node [%s] has a variable with zero states.", node.getName()) );
            }
        }

        int index = CallStackScope.getNodeIndexAtTime(node, time, this.offset);

        CachedDistribution cached = null;
        if(this.cache != null)
        {
            // The lookup mirrors the store below: terminal nodes and times null or 0 use the
            // entries array, and later times use the temporalEntries map.
            if(node.getTemporalType() == TemporalType.TERMINAL)
            {
                cached = this.cache.entries[node.getIndex()];
            }
            else
            {
                if(time == null || time == 0)
                {
                    cached = this.cache.entries[index];
                }
                else
                {
                    if(this.cache.temporalEntries.size() > 0)
                    {
                        cached = this.cache.temporalEntries.get(index);
                    }
                }
            }
        }

        if(cached == null)
        {
            cached = new CachedDistribution();
            // A null time uses the node's single distribution; otherwise the distribution for that
            // time is chosen, absorbed and then time-shifted.
            if(time == null)
            {
                Pair result = new Pair(0d,0d);
                Distribution cpt = CallStackScope.absorbEvidence(
                    node,
                    node.getDistribution(),
                    this.evidence,
                    time,
                    true,
                    result);

                // absorbEvidence reports the scale factor in first and its log in second; both
                // stay on the cache entry, so later cache hits add them again.
                double factor = (Double) result.first;
                double lt = (Double) result.second;

                cached.distribution = cpt;
                cached.factor *= factor;
                cached.logFactor += lt;
            }
            else
            {
                NodeDistributions.DistributionOrder distributionWithOrder = node.getDistributions().findForTimeWithOrder(time);

                Distribution d = distributionWithOrder.getDistribution();
                int temporalOrder = distributionWithOrder.getTemporalOrder();
                if(d == null)
                {
                    throw new IllegalStateException(
                        String.format("A temporal distribution was not specified for node [name: %s, Index: %s] at t=%s",
                            node.getName(),
                            node.getIndex(),
                            temporalOrder));
                }

                Pair result = new Pair(0d,0d);

                d = CallStackScope.absorbEvidence(
                    node,
                    d,
                    this.evidence,
                    time,
                    false,
                    result);

                double factor = (Double) result.first;
                double lt = (Double) result.second;

                cached.distribution = d;
                cached.factor *= factor;
                cached.logFactor += lt;

                // Shift into place
                if(cached.distribution.isReadOnly())
                {
                    // A read-only distribution is copied and the copy shifted, so the original is
                    // left as it is; a writable one is shifted in place.
                    cached.distribution = cached.distribution.copy();
                    cached.distribution.timeShift(time);
                }
                else
                {
                    cached.distribution.timeShift(time);
                }
            }

            if(this.cache != null)
            {
                // An entry stored without an owner is locked unless the cache is unlocked, because
                // later calls get the same object back.
                if(cached.distribution.getOwner() == null && !this.cache.unlocked)
                {
                    // lock down
                    cached.distribution.setLocked(true);
                }

                if(node.getTemporalType()==TemporalType.TERMINAL)
                {
                    this.cache.entries[node.getIndex()] = cached;
                }
                else if(time == null || time == 0)
                {
                    this.cache.entries[index] = cached;
                }
                else
                {
                    this.cache.temporalEntries.put(index, cached);
                }
            }
        }

        // Totals grow on every call, hit or miss, so a node added twice counts its factors twice.
        this.logTotal += cached.logFactor;
        this.factor *= cached.factor;

        // With no variables left, the table holds one value, which is folded into the totals. For
        // example, 0.2 multiplies factor by 0.2 and adds ln 0.2 (about -1.609) to logTotal, and
        // nothing is listed.
        if(cached.distribution.getSortedVariables().size() == 0)
        {
            double factor = cached.distribution.getTable().get(0);
            this.factor *= factor;
            this.logTotal += Math.log(factor);
            return;
        }

        Distribution c = cached.distribution;

        if(this.distributions.size > 0)
        {
            Distribution last = this.distributions.values[this.distributions.size - 1];
            Distribution cpt = c;

            // Completely observed here means the table's sorted variables are as many as the
            // distribution's own.
            boolean cptCompletelyObserved =
                cpt.getTable().getSortedVariables().size() == cpt.getSortedVariables().size();
            boolean lastCompletelyObserved =
                last.getTable().getSortedVariables().size() == last.getSortedVariables().size();

            Distribution multiplied = null;
            if(cptCompletelyObserved || lastCompletelyObserved)
            {
                Distribution i = null;
                Distribution j = null;

                // i becomes the distribution whose table variables contain all of the other's, so
                // that j's table can be multiplied into i's; if neither contains the other, no
                // merge happens.
                if(cpt.getTable().getSortedVariables().containsAll(last.getSortedVariables(), true))
                {
                    i = cpt;
                    j = last;
                }
                else if(last.getTable().getSortedVariables().containsAll(cpt.getSortedVariables(), true))
                {
                    i = last;
                    j = cpt;
                }
                if(i!=null && j != null)
                {
                    if(i.getSortedVariables().size() == j.getSortedVariables().size() && i.isReadOnly() && !j.isReadOnly())
                    {
                        // prefer multiplying into the writable distribution
                        Distribution temp = i;
                        i = j;
                        j = temp;
                    }

                    // multiplyInPlace writes into i's table, so a read-only i is copied first and
                    // the original, which may be a cache entry, is left as is.
                    if(i.isReadOnly())
                    {
                        i=i.copy();
                    }

                    i.getTable().multiplyInPlace(j.getTable());
                    multiplied = i;
                }
            }

            if (multiplied != null)
            {
                Pair result = new Pair(0d,0d);
                // The product is renormalised, and its factor and log join the totals before it
                // replaces the last list entry.
                CallStackScope.normalizeDistribution(multiplied.getTable(), result);
                double factor = (Double) result.first;
                double lt = (Double) result.second;

                this.factor *= factor;
                this.logTotal += lt;

                 // keep multiplied distribution
                this.distributions.values[this.distributions.size - 1] = multiplied;
                c = null;
            }
        }

        // c is still set when the list was empty or no merge applied, so the distribution becomes
        // a new entry.
        if (c != null)
        {
            this.distributions.add(c);
        }
    }
}
