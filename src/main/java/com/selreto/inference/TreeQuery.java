/*
 * Answers a tree query over a network. TreeQuery.query checks its arguments, rejects networks with
 * noisy nodes, optionally swaps the supplied evidence for propagated implied evidence, and gathers
 * each distinct node and time pair named by the enabled query distributions. Those pairs are
 * propagated to collect absorbed distributions, which become index maps, state counts and
 * elimination status arrays for Triangulator.runInference driven by a TreeQueryVisitor. Only the
 * QUERY_OPTIMIZED inconsistent-evidence mode does this work, and the output carries the visitor's
 * maximum weight only when tree width is requested.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.Variable;

import java.util.HashSet;
import java.util.Map;

/**
 * Runs a tree query over a network for a set of query distributions.
 */
public final class TreeQuery {
    
    /**
     * Holds only the static query method, so instances are never created.
     */
    private TreeQuery() { }
    
    public static TreeQueryOutput query(Network network, QueryDistributionCollection queryDistributions, Evidence evidence, TreeQueryOptions queryOptions) {
        
        if (network == null) {
            throw new NullPointerException("network");
        }
        
        if (queryDistributions == null) {
            throw new NullPointerException("queryDistributions");
        }
        
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        
        if (queryOptions == null) {
            throw new NullPointerException("queryOptions");
        }
        
        // ALL_EVIDENCE and every other mode throw UnsupportedOperationException, so only
        // QUERY_OPTIMIZED reaches the inference below.
        switch (queryOptions.getInconsistentEvidenceMode())
        {
            case QUERY_OPTIMIZED:
                
                // noisy nodes are not supported
                for (Node n : network.getNodes())
                {
                    Node nonNoisyNode; nonNoisyNode = n;
                    // A single node whose noisy type is not NONE fails the whole query before any
                    // evidence or propagation work starts.
                    if (nonNoisyNode.getDistributionOptions().getNoisyType() != NoisyType.NONE)
                    {
                        throw new UnsupportedOperationException("Tree query not currently supported for noisy nodes.");
                    }
                }
                
                Evidence nonNoisyEvidence = evidence;
                // When implied evidence is enabled, the propagated result feeds the evidence
                // collector and the status arrays, while propagate and the visitor further down
                // still receive the original evidence.
                if (evidence != null && queryOptions.getIsImpliedEvidenceEnabled())
                {
                    DefaultEvidence derivedEvidence; derivedEvidence = new DefaultEvidence(network);
                    
                    // The array is sized from evidence.size() and then filled by getVariables, so
                    // every evidence variable is a starting point for propagation.
                    Variable[] keys1 = new Variable[evidence.size()];
                    evidence.getVariables(keys1);
                    
                    Holder<Boolean> isInconsistent = new Holder<Boolean>(false);
                    Evidence evidence2 = CallStackScope.propagateEvidence(network,evidence,derivedEvidence,keys1,keys1.length,isInconsistent);
                    boolean inconsistent; inconsistent = isInconsistent.value;
                    
                    nonNoisyEvidence = evidence2;
                }
                
                // The cache, collector and propagation state are all sized by the network's node
                // count; the collector writes into the same cache the visitor later reads.
                AbsorbedDistributionCache cache; cache = new AbsorbedDistributionCache(network.getNodes().size());
                
                EvidenceCollector evidenceCollector; evidenceCollector = new EvidenceCollector(nonNoisyEvidence,cache,network.getNodes().size());
                
                PropagationState state; state = new PropagationState(network.getNodes().size());
                
                NodeList nodes; nodes = new NodeList(0);
                IntegerList times; times = new IntegerList(0);
                
                // Keys are the indices from getNodeIndexAtTime, so a node at one time is queued
                // once even when several query distributions share it; two distributions both over
                // X at time 0 add X once.
                HashSet<Integer> alreadyIncluded; alreadyIncluded = new HashSet<Integer>();
                
                Integer evidenceMaxTime; evidenceMaxTime = evidence.getMaxTime();
                // A Holder is used because the lambda below cannot assign a local variable; it
                // starts at the larger of the evidence maximum time and the terminal time and
                // grows with each new time seen.
                Holder<Integer> maxTime; maxTime = new Holder<Integer>(null);
                maxTime.value = CallStackScope.maxTime(evidenceMaxTime,queryOptions.getTerminalTime());
                
                for (QueryDistribution query : queryDistributions) {
                    
                    QueryDistribution queryDistribution; queryDistribution = query;
                    // Disabled query distributions contribute no nodes and do not raise the
                    // maximum time.
                    if (queryDistribution.getIsEnabled()) {
                        Distribution distribution; distribution = queryDistribution.getDistribution();
                        
                        CallStackScope.forEachNodeTime(distribution.getSortedVariables(), (node,time)->
                        {
                            int i; i = CallStackScope.getNodeIndexAtTime(node,time,network.getNodes().size());
                            
                            if (!alreadyIncluded.contains(i)) {
                                alreadyIncluded.add(i);
                                
                                maxTime.value = CallStackScope.maxTime(maxTime.value,time);
                                nodes.add(node);
                                times.add(time);
                            }
                        });
                    }
                }
                
                // Propagation starts from the collected nodes and runs up to maxTime; every node
                // reached is passed through the callback into evidenceCollector, which is what
                // fills distributions below.
                state.propagate(nodes.values,times.values,nodes.size,maxTime.value,evidence,false,(node,time,flag)->evidenceCollector.addNode(node,time,flag),false,queryOptions.getTerminalTime() /* may be null */,queryOptions.getPropagation());
                
                Distribution[] distributions; distributions = new Distribution[evidenceCollector.getSize()];
                evidenceCollector.copyTo(distributions);
                
                int n; n = distributions.length;
                
                // buildIndexMaps fills the four empty slots in place, and the results are read
                // back out of indexMaps.
                IndexMaps<int[][], Map<Integer, Integer>, NodeList, IntegerList> indexMaps; indexMaps = new IndexMaps<>(null, null, null, null);
                CallStackScope.buildIndexMaps(network,distributions,n,indexMaps);
                
                int[][] marks; marks = indexMaps.first;
                Map map; map = indexMaps.second;
                NodeList nodeList; nodeList = indexMaps.third;
                IntegerList intArrayList; intArrayList = indexMaps.fourth;
                
                int[] stateCounts; stateCounts = CallStackScope.getNodeStateCounts(nodeList.size,nodeList.values);
                
                // Any CLGaussian among the collected distributions sets the flag passed to
                // computeStatusArrays.
                boolean containsGaussianVariable; containsGaussianVariable = false;
                for (int i = 0; i < n; ++i) {
                    if (distributions[i] instanceof CLGaussian) {
                        containsGaussianVariable = true;
                        break;
                    }
                }
                
                // computeStatusArrays fills this Pair with the elimination decisions and the
                // ordering passed to runInference.
                Pair<Decision[], int[]> statusArrays; statusArrays = new Pair<>(null, null);
                
                CallStackScope.computeStatusArrays(nodeList.size,distributions,containsGaussianVariable,network.getNodes().size(),map,nonNoisyEvidence,statusArrays);
                
                Decision[] decisions; decisions = statusArrays.first;
                int[] ordering; ordering = statusArrays.second;
                
                TreeQueryVisitor treeQueryVisitor; treeQueryVisitor = new TreeQueryVisitor(network,queryOptions,distributions,cache,nodeList.values,intArrayList.values,nodeList.size,evidence,decisions,map);
                
                Triangulator.runInference(marks, nodeList.size, decisions, ordering, stateCounts, treeQueryVisitor, false);
                
                // Both branches are cast to Double so the conditional stays a reference type and a
                // null result is not unboxed.
                return new TreeQueryOutput((queryOptions.getTreeWidth() ? (Double) treeQueryVisitor.getMaxWeight() : (Double) null));
            case ALL_EVIDENCE:
                throw new UnsupportedOperationException(InconsistentEvidenceMode.ALL_EVIDENCE.toString() + " not supported for this algorithm");
            default:
                throw new UnsupportedOperationException();
        }
    }

}
