/*
 * Computes an elimination order over a graph built from input cliques: every vertex pair that
 * shares an input clique is linked, each eliminable vertex gets a Candidate score, and a queue
 * kept sorted by those scores picks the next vertex. Eliminating a vertex adds fill-in edges
 * between its unlinked neighbours, absorbs eligible neighbours into the same clique, and updates
 * neighbour scores, which moves their queue nodes through the listener. Each step is reported to
 * the callback together with the input cliques and earlier steps it consumes. A delayed vertex
 * stays queued, locked, until a step reports it in delayedReduced and its decision turns to YES.
 * Separately, an instance keeps a stack of CallStackScope values.
 */
package com.selreto.inference;

import com.selreto.IndexCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

class Triangulator
{
    /**
     * Instance state used only by push, pop, peek and size; the static inference code never
     * touches it.
     */
    private Stack<CallStackScope> stack = new Stack<>();

    /**
     * Runs the whole elimination. edgeArray lists input cliques as arrays of vertex indices below
     * vertexCount; decision and rank may be null, which makes every vertex eliminable at rank 0;
     * cost needs one entry per vertex. The callback gets one onStep per queue iteration and, at
     * the end, one onEliminate for each input clique that no step consumed.
     */
    public static void runInference(int[][] edgeArray,
                                    int vertexCount,
                                    Decision[] decision,
                                    int[] rank,
                                    int[] cost,
                                    EliminationCallback callback,
                                    boolean debug)
    {
        // Fails fast, before any array is sized from it.
        if (edgeArray == null) throw new NullPointerException();

        // We will probably be modifying the decision array so need a local copy.
        Decision[] localDecision = decision;
        // The copy matters because DELAYED entries are rewritten to YES inside the loop, and
        // processVariable reads these entries in later steps.
        if (localDecision != null)
        {   // copy the array
            localDecision = new Decision[localDecision.length];
            System.arraycopy(decision, 0, localDecision, 0, decision.length);
        }

        AdjacencyMatrix adjacency = new AdjacencyMatrix(vertexCount);
        NeighbourLink[] neighbourLinks = new NeighbourLink[vertexCount];
        // Besides counting the input cliques, this value offsets the step levels stored in
        // inputCliques: entries below it are input cliques, and entries at or above it are earlier
        // steps.
        int inputClique = edgeArray.length;  // number of input cliques
        // For each vertex, the input cliques that contain it, later extended with the levels of
        // steps that recorded it; null for a vertex in no clique.
        IntList[] inputCliques = new IntList[vertexCount];

        /*
         *
         * Build the adjacency and neighbour links from the input cliques
         *
         */
        buildEdges(edgeArray, adjacency, neighbourLinks, inputCliques);

        // Set once an input clique has been handed to a step through peerVariables, so each one is
        // reported at most once.
        boolean[] done = new boolean[inputClique];
        // One flag per completed step, set when a later step consumes that step's clique.
        BooleanList used = new BooleanList(10);

        /*
         *
         * Candidates => scoring for each variable that can be eliminated
         *
         */

        Candidate[] candidates = createCandidates(vertexCount, localDecision, rank, adjacency, neighbourLinks, cost);
        // Out-parameter: buildQueue fills both halves.
        Pair<IntrusiveLinkedList<Candidate>, List<LinkedListNode<Candidate>>> queue = new Pair<>(null, null);
        buildQueue(vertexCount, candidates, queue);
        IntrusiveLinkedList<Candidate> queueList = queue.first;
        // Indexed by vertex, holding that vertex's queue node or null when it has no candidate;
        // entries stay even after a node leaves the queue.
        List<LinkedListNode<Candidate>> queueNode = queue.second;


        /*
         *
         * moves a candidate's node within the queue whenever its score changes
         *
         */
        IndexCallback<Integer> updateQueuePosition = i ->
        {
            LinkedListNode<Candidate> current = queueNode.get(i);

            // First try to move forward, skipping every following node that this one compares
            // lower than and stopping at the first one it does not.
            if (current.getNext() != null)
            {
                LinkedListNode<Candidate> next = current.getNext();
                int result;
                do
                {
                    if ((result = Candidate.compare(current.value, next.value)) < 0)
                    {   // a < b... keep moving towards next
                        next = next.getNext();
                    }
                    else
                    {
                        break;  // this is our desired position
                    }
                }
                while (next != null);

                // Relocates only when the scan passed at least one node; after a forward move the
                // backward check is skipped.
                if (next != current.getNext())
                {   // other than the immediate next.. then shift it...
                    IntrusiveLinkedList<Candidate> list = current.list;
                    list.remove(current);
                    // The scan ran off the end, so the node goes last.
                    if (next == null)
                    {
                        list.addLast(current);
                    }
                    else
                    {
                        list.insertAfter(next, current);
                    }

                    return;
                }
            }
            // Otherwise the scan is mirrored backward, skipping every preceding node that this one
            // compares higher than.
            if (current.getPrevious() != null)
            {
                LinkedListNode<Candidate> previous = current.getPrevious();
                int result;
                do
                {
                    if ((result = Candidate.compare(current.value, previous.value)) > 0)
                    {   // a > b... keep moving towards previous
                        previous = previous.getPrevious();
                    }
                    else
                    {
                        break;  // this is our desired position
                    }
                }
                while (previous != null);

                if (previous != current.getPrevious())
                {
                    // other than the immediate previous... then shift it...
                    IntrusiveLinkedList<Candidate> list = current.list;
                    list.remove(current);
                    // The scan passed every preceding node, so the node goes first.
                    if (previous == null)
                    {
                        list.addFirst(current);
                    }
                    else
                    {
                        list.insertBefore(previous, current);
                    }
                }
            }
        };

        // Listeners are attached only after buildQueue, because createCandidates changed scores
        // while no queue nodes existed; with a null listener those changes were not reported.
        for (Candidate candidate : candidates)
        {
            if (candidate != null)
            {
                candidate.setListener(updateQueuePosition);
            }
        }

        /*
         *
         * pick each variable until processed...
         *
         *
         */
        IndexList clique = new IndexList(10);
        IndexList variables = new IndexList(10);
        IndexList peerClique = new IndexList(10);
        IndexList peerVariables = new IndexList(10);
        IndexList peerCliqueAdded = new IndexList(10);

        // The state shows these lists to the callback under other names: pending is clique, active
        // is variables, done is peerClique, skipped is peerCliqueAdded and temp is peerVariables.
        SearchState searchState = new SearchState(clique, variables, peerClique, peerCliqueAdded, peerVariables);

        // After each callback, every index it holds must name a DELAYED variable still in the
        // queue; the loop at the end of each step turns each one to YES.
        List<Integer> delayedReduced = new ArrayList<>();

        // The callback hands indices to this combiner through the consumer passed to onStep; the
        // combiner was built over delayedReduced, whose contents are processed after the callback.
        FactorCombiner rankedCombiner = new FactorCombiner(delayedReduced);

        // A node whose candidate is still delayed is never removed, so the loop ends only after
        // every delayed variable has been cleared and eliminated or absorbed.
        while (queueList.count > 0)
        {
            // Every step reuses the same lists, so they are emptied first.
            clique.clear();
            variables.clear();
            peerClique.clear();
            peerVariables.clear();
            peerCliqueAdded.clear();

            // take the variable at the head of the queue

            LinkedListNode<Candidate> first = queueList.head;

            int firstCount = first.value.getCount(); // read before the updates below change it
            boolean inferenceDelay = first.value.isDelayed();
            // A delayed head is not eliminated: lock sorts it after any unlocked delayed variable
            // of the same rank, and it stays queued with its links kept.
            if (inferenceDelay)
            {
                first.value.lock(true);
            }

            // Read through the same node even if lock has just moved it.
            int candidate = first.value.getIndex();

            // A positive count means some neighbour pairs are unlinked, and they get fill-in edges
            // first. Example: unlinked neighbours 5 and 7 give count 1 and a new edge 5-7.
            if (firstCount > 0)
            {
                updateFillIn(adjacency, neighbourLinks, candidate, candidates, cost);
            }
            // Must run before processVariable, which cuts the neighbourLinks[candidate] list that
            // this walk reads; it takes the candidate's share out of every neighbour's score.
            if (!inferenceDelay)
            {
                updateCandidates(adjacency, neighbourLinks, candidates, candidate, cost);
            }

            if (!inferenceDelay)
            {
                clique.add(candidate);
            }
            variables.add(candidate);

            if (!inferenceDelay)
            {
                // Only a non-delayed head leaves the queue; nulling its slot makes later score
                // updates skip it.
                queueList.remove(first);
                candidates[candidate] = null;
            }

            // Fills variables with every neighbour, moves neighbours that can join this clique
            // from the queue into clique, and lists the rest in peerClique.
            processVariable(localDecision,
                    rank,
                    adjacency,
                    neighbourLinks,
                    queueList,
                    candidates,
                    clique,
                    variables,
                    peerClique,
                    first,
                    candidate);

            // Vertices absorbed into clique lose their links and their share of neighbour scores
            // here; the head at index 0 was handled above.
            pruneNeighbours(adjacency, neighbourLinks, candidates, clique, cost, false);

            // A delayed head consumes only what is recorded on itself; otherwise the input cliques
            // and earlier steps recorded on every clique member are collected into peerVariables
            // and peerCliqueAdded.
            if (first.value.isDelayed())
            {
                resolveVariable(inputClique,
                        inputCliques,
                        done,
                        used,
                        peerVariables,
                        peerCliqueAdded,
                        first.value.getIndex());
            }
            else
            {
                // resolve each variable of the clique
                int count = clique.size();
                for (int index = 0; index < count; ++index)
                {
                    var next = clique.get(index);

                    resolveVariable(inputClique,
                            inputCliques,
                            done,
                            used,
                            peerVariables,
                            peerCliqueAdded,
                            next);
                }
            }
            // Emptied before onStep, so that afterwards it holds only entries added during this
            // step's callback.
            delayedReduced.clear();

            // The flag tells the callback whether this step eliminated the head (true) or only
            // visited a delayed one.
            callback.onStep(searchState,
                    !first.value.isDelayed(),
                    value -> rankedCombiner.addIndex(value.intValue()));

            // Records this step's level on the vertices that remain, which is all of variables for
            // a delayed head and otherwise the neighbours left in peerClique, so a later step that
            // eliminates them picks this step up as a dependency.
            emitDependencies(inputClique, inputCliques, used, first.value.isDelayed() ? variables : peerClique, searchState);

            // Advanced after emitDependencies, so the level recorded above is this step's own
            // index.
            searchState.setLevel(searchState.getLevel() + 1);

            // Each index must name a DELAYED variable that is still queued; anything else throws.
            for (var variable : delayedReduced)
            {
                // set to yes and make orderable again (unfreeze)

                if (localDecision == null)
                {
                    throw new IllegalStateException();
                }
                else
                {
                    if (localDecision[variable] != Decision.DELAYED)
                    {
                        throw new IllegalStateException();
                    }
                    // With the decision now YES, processVariable may absorb this variable in later
                    // steps.
                    localDecision[variable] = Decision.YES;
                }

                // Linear search from head through getPrevious, the same direction removeFromQueue
                // walks.
                LinkedListNode<Candidate> next = queueList.head;

                while (next != null)
                {
                    if (next.value.getIndex() == variable)
                    {
                        // clearDelayed fires the listener, so the node is repositioned among the
                        // non-delayed candidates.
                        next.value.clearDelayed(false);
                        break;
                    }
                    next = next.getPrevious();
                }
                if (next == null)
                {
                    throw new IllegalStateException();
                }
            }
        }

        // output any cliques that have not been reported
        for (int i = 0; i < inputClique; ++i)
        {
            // Input cliques that no step consumed are reported last, in index order.
            if (!done[i])
            {
                callback.onEliminate(i);
            }
        }


    }

    /**
     * Adds one entry to used for the current step, then appends the step's level, offset by the
     * input clique count, to the dependency list of every vertex in used2.
     */
    private static void emitDependencies(int inputCliqueCount, IntList[] inputCliques, BooleanList used, IndexList used2, SearchState searchState)
    {
        // each variable in used2 records the clique produced at the current level
        used.add(false);
        // Example: with 3 input cliques at level 2 the stored value is 5, and resolveVariable
        // subtracts 3 to get level 2 back.
        int previousCliqueLevel = searchState.getLevel() + inputCliqueCount;


        int count = used2.size();
        for (int index = 0; index < count; ++index)
        {
            var next = used2.get(index);
            // Created on demand for a vertex that was in no input clique or whose list an earlier
            // resolve cleared.
            if (inputCliques[next] == null)
            {
                inputCliques[next] = new IntList(1);
                inputCliques[next].size = 0;
            }

            inputCliques[next].add(previousCliqueLevel);
        }
    }

    /**
     * Moves the dependencies recorded on one vertex into the step's lists: input clique indices go
     * to used and are marked in done, and step levels go to used2 and are marked in UsedTable,
     * each at most once over the whole run.
     */
    private static void resolveVariable(int inputCliqueCount, IntList[] inputCliques, boolean[] done, BooleanList UsedTable, IndexList used, IndexList used2, int candidate)
    {
        IntList peerCliqueArray = inputCliques[candidate];

        if (peerCliqueArray != null)
        {
            int count = peerCliqueArray.size;
            for (int index = 0; index < count; ++index)
            {
                int peerClique = peerCliqueArray.values[index];

                // Values at or above the count are offset levels; for example, 5 with 3 input
                // cliques is level 2.
                if (peerClique >= inputCliqueCount)
                {
                    peerClique -= inputCliqueCount;
                    // The flag keeps the same earlier step from being listed twice when several
                    // vertices recorded it.
                    if (!UsedTable.values[peerClique])
                    {
                        used2.add(peerClique);
                        UsedTable.values[peerClique] = true;
                    }
                }
                else
                {
                    if (!done[peerClique])
                    {
                        used.add(peerClique);
                        done[peerClique] = true;
                    }
                }
            }

            // null this entry... it will not be revisted by anyone else
            inputCliques[candidate] = null;
        }
    }

    /**
     * For each vertex absorbed into clique, removes its share from the neighbours' scores and
     * deletes every link to and from it, taking it out of the graph.
     */
    private static void pruneNeighbours(AdjacencyMatrix adjacency, NeighbourLink[] neighbourLinks, Candidate[] candidates, IndexList clique, int[] cost, boolean debug)
    {
        // for each clique variable except the first, update its neighbours and
        // remove every link to it

        int count = clique.size();

        // When clique is not empty, index 0 is the eliminated head, which runInference and
        // processVariable already handled.
        for (int index = 1; index < count; ++index)
        {
            int variable = clique.get(index);

            // Must run before the links are cut, since it walks neighbourLinks[variable].
            updateCandidates(adjacency,
                    neighbourLinks,
                    candidates,
                    variable,
                    cost);

            // vanish edge

            NeighbourLink current = neighbourLinks[variable];

            // Detached first; current keeps the old chain for the walk below.
            neighbourLinks[variable] = null;

            while (current != null)
            {

                // Links are stored in both directions, so each neighbour's list holds one entry
                // for variable to remove, either at its head or further in.
                NeighbourLink link = neighbourLinks[current.neighbour];

                if (link != null)
                {
                    if (link.neighbour == variable)
                    {
                        // unlink the link from the beginning of the link list
                        link = link.next;
                        neighbourLinks[current.neighbour] = link;
                    }
                    else
                    {
                        // find the link in the list and unlink it
                        while (link.next != null && link.next.neighbour != variable)
                        {
                            link = link.next;
                        }

                        if (link.next != null)
                        {
                            link.next = link.next.next;
                        }
                    }
                    current = current.next;
                }
            }

        }

    }

    /**
     * Walks the neighbours of the head vertex and puts each into done; if the head is not delayed,
     * the links between head and neighbour are cut in both directions. A neighbour is absorbed
     * into clique when its decision allows it (YES, or no decision array) and every other
     * neighbour it has is adjacent to the head; a rank mismatch defers absorption to a final check
     * against the queue, and all other neighbours go to skipped.
     */
    private static void processVariable(Decision[] decisionTrack,
                                        int[] rankTrack,
                                        AdjacencyMatrix adjacency,
                                        NeighbourLink[] neighbourLinks,
                                        IntrusiveLinkedList<Candidate> candidates,
                                        Candidate[] candidateList,
                                        IndexList clique,
                                        IndexList done,
                                        IndexList skipped,
                                        LinkedListNode<Candidate> firstNode,
                                        int candidate)
    {
        // remove this node from the neighbours
        NeighbourLink current = neighbourLinks[candidate];
        // Created only when a rank mismatch defers a neighbour.
        List<Integer> considerNeighbour = null; // create on demand

        // A delayed head keeps its links, so it can still be eliminated later.
        if (!firstNode.value.isDelayed())
        {
            neighbourLinks[candidate] = null;
        }

        while (current != null)
        {
            int neighbourCandidate = current.neighbour;

            done.add(neighbourCandidate);

            // Non-null because the neighbour's list holds the reverse link to candidate.
            NeighbourLink next = neighbourLinks[neighbourCandidate];

            if (next.neighbour == candidate)
            {
                // unlink the link from the beginning of the link list
                if (!firstNode.value.isDelayed())
                {
                    neighbourLinks[neighbourCandidate] = next.next;
                }
                // next is not changed, the scan below starts from the original head
            }

            int include;

            // 1 = remove from the queue, 0 = skip, 2 = decide later by rank
            if (firstNode.value.isDelayed())
            {
                // Neighbours of a delayed head are never absorbed.
                include = 0;
            }
            else if (decisionTrack != null)
            {
                // With decisions given, only YES neighbours may join; NO and DELAYED ones stay.
                if (decisionTrack[neighbourCandidate] == Decision.YES)
                {
                    include = 1;
                }
                else
                {
                    include = 0;
                }
            }
            else
            {
                include = 1;
            }

            // Equal ranks keep include at 1, and different ranks defer the choice; for example,
            // head rank 1 and neighbour rank 2 give include 2.
            if (include == 1 && rankTrack != null)
            {
                int candidateRank = rankTrack[candidate];
                int peerRank = rankTrack[neighbourCandidate];

                if (candidateRank != peerRank)
                {
                    include = 2;    // checked later against the ranks in the queue
                }
            }

            // Any neighbour of the peer other than the head that is not adjacent to the head rules
            // the peer out; the same walk also drops a later link back to the head.
            while (next != null)
            {   // include = 0 if any neighbour of the peer is not adjacent to the candidate

                if (include != 0)
                {

                    int linkVariable = next.neighbour;

                    if (linkVariable != candidate)
                    {
                        if (!adjacency.isAdjacent(linkVariable, candidate))
                        {
                            include = 0;
                        }
                    }
                }

                if (next.next != null && next.next.neighbour == candidate)
                {
                    if (!firstNode.value.isDelayed())
                    {
                        // unlink the link from the middle of the link list
                        next.next = next.next.next;
                    }
                }

                next = next.next;

            }

            // decisions made.... act on them
            if (include == 1)
            {
                // Absorbed: added to clique, its slot nulled and its node taken off the queue.
                removeFromQueue(candidates, candidateList, clique, neighbourCandidate);

            }
            else if (include == 0)
            {
                // Stays in the graph, and is listed in skipped unless the head is delayed.
                queueIfInactive(skipped, firstNode, neighbourCandidate);
            }
            else
            {   // clear this later, once we've checked others
                // Only include 2 can reach this branch.
                if (include != 2)
                {
                    throw new IllegalStateException();
                }

                if (considerNeighbour == null)
                {
                    considerNeighbour = new ArrayList<>();
                }

                considerNeighbour.add(neighbourCandidate);
            }

            current = current.next;

        }


        // Deferred neighbours are judged after every neighbour has been handled, so the removals
        // made in this step already show in the queue.
        if (considerNeighbour != null)
        {
            for (int index = 0; index < considerNeighbour.size(); ++index)
            {
                int variable = considerNeighbour.get(index);

                int variableRank = rankTrack[variable];

                // the variable is removed only if no queued variable has a lower rank
                boolean lowestRank = true;

                // Example: a variable of rank 2 stays if any queued vertex still has rank 0 or 1.
                LinkedListNode<Candidate> next = candidates.head;
                while (next != null)
                {
                    int nextRank = rankTrack[next.value.getIndex()];
                    if (nextRank < variableRank)
                    {
                        lowestRank = false;
                        break;
                    }
                    next = next.getPrevious();
                }
                if (lowestRank)
                {
                    removeFromQueue(candidates, candidateList, clique, variable);
                }
                else
                {
                    queueIfInactive(skipped, firstNode, variable);
                }

            }
        }

    }

    /**
     * Appends neighbour to used only when the head is not delayed, so a delayed step lists nothing
     * here.
     */
    private static void queueIfInactive(IndexList used, LinkedListNode<Candidate> current, int neighbour)
    {
        // consider only if not delayed
        if (!current.value.isDelayed())
        {
            used.add(neighbour);
        }
    }

    /**
     * Adds index to used when a list is given, nulls its candidate slot so score updates skip it,
     * and removes its node from the queue; if no node carries the index, the queue is left as it
     * is.
     */
    private static void removeFromQueue(IntrusiveLinkedList<Candidate> candidates, Candidate[] candidateList, IndexList used, int index)
    {
        if (used != null)
        {
            used.add(index);
        }

        candidateList[index] = null;

        // find the node in the queue and remove it
        LinkedListNode<Candidate> current = candidates.head;
        while (current != null)
        {
            if (current.value.getIndex() == index)
            {
                candidates.remove(current);
                break;
            }
            current = current.getPrevious();
        }
    }

    /**
     * Builds a Candidate for each vertex whose decision is not NO; other slots stay null. logSum
     * starts as the log of the product of the vertex cost and its neighbours' costs, count as the
     * number of unlinked neighbour pairs, and sum as their summed cost products. Example: cost 4
     * with unlinked neighbours of cost 2 and 3 gives logSum ln 24, count 1 and sum 6.
     */
    private static Candidate[] createCandidates(int vertexCount, Decision[] permitLink, int[] rank, AdjacencyMatrix adjacency, NeighbourLink[] neighbourLinks, int[] vertexCost)
    {
        Candidate[] results = new Candidate[vertexCount];
        for (int index = 0; index < vertexCount; ++index)
        {
            // skip over any variables not meant to be eliminated.
            if (permitLink == null || permitLink[index] != Decision.NO)
            {
                int variable = index;
                // A null rank array puts every vertex at rank 0.
                int variableRank = rank == null ? 0 : rank[variable];
                boolean variableDelayed = permitLink != null && permitLink[index] == Decision.DELAYED;

                NeighbourLink current = neighbourLinks[index];

                Candidate tracker = new Candidate(variable, variableRank, variableDelayed);
                tracker.addLog(vertexCost[variable]);

                while (current != null)
                {
                    int neighbourCost = vertexCost[current.neighbour];
                    tracker.addLog(neighbourCost);

                    // every pair of non-adjacent neighbours would need a fill-in
                    NeighbourLink peer = current.next;

                    // Each unordered pair is visited once, because peer starts after current.
                    while (peer != null)
                    {
                        if (!adjacency.isAdjacent(current.neighbour, peer.neighbour))
                        {
                            tracker.add(neighbourCost * vertexCost[peer.neighbour]);
                        }
                        peer = peer.next;
                    }
                    current = current.next;
                }
                results[variable] = tracker;
            }
        }
        return results;
    }

    /**
     * Creates the queue and the per-vertex node list, then writes both back into the pair in the
     * finally block, which is how the caller receives them.
     */
    private static void buildQueue(int vertexCount, Candidate[] candidateList, Pair<IntrusiveLinkedList<Candidate>, List<LinkedListNode<Candidate>>> synchronizedQueue)
    {
        IntrusiveLinkedList<Candidate> mainQueue = synchronizedQueue.first;
        List<LinkedListNode<Candidate>> mainNodes = synchronizedQueue.second;
        try
        {
            // sort by Candidate.compare
            ArrayList<LinkedListNode<Candidate>> entries = new ArrayList<>(vertexCount);
            // One slot per vertex, null for a vertex without a candidate, so positions match
            // vertex indices.
            mainNodes = new ArrayList<>(vertexCount);
            // Convert
            for (int i = 0; i < vertexCount; ++i)
            {
                Candidate candidate = candidateList[i];

                if (candidate == null)
                {
                    mainNodes.add(null);
                }
                else
                {
                    LinkedListNode<Candidate> node = new LinkedListNode<>(candidate);
                    entries.add(node);
                    mainNodes.add(node);
                }
            }

            // A raw Comparator with casts, ordering nodes by their candidates.
            Collections.sort(entries, new Comparator()
            {
                @Override
                public final int compare(Object o1, Object o2)
                {
                    return Candidate.compare(((LinkedListNode<Candidate>) o1).value, ((LinkedListNode<Candidate>) o2).value);
                }
            });

            // store in queue in order of sorting

            mainQueue = new IntrusiveLinkedList<>();

            // Entries are inserted in ascending order, each one through addFirst.
            for (LinkedListNode<Candidate> entry : entries)
            {
                mainQueue.addFirst(entry);
            }
        }
        finally
        {
            // Runs even if sorting throws, so the pair holds whatever was built.
            synchronizedQueue.first = mainQueue;
            synchronizedQueue.second = mainNodes;
        }
    }

    /**
     * Removes vertex candidate's share from the score of each neighbour still queued: the log of
     * its cost, plus one cost product for every other neighbour of that neighbour that is not
     * adjacent to candidate.
     */
    private static void updateCandidates(AdjacencyMatrix adjacency, NeighbourLink[] neighbourLinks, Candidate[] candidateList, int candidate, int[] cost)
    {

        NeighbourLink outer = neighbourLinks[candidate];

        while (outer != null)
        {   // remove the eliminated candidate's contribution from each neighbour's score

            int neighbour = outer.neighbour;

            Candidate neighbourItem = candidateList[neighbour];

            if (neighbourItem != null)
            {
                neighbourItem.removeLog(cost[candidate]);

                NeighbourLink inner = neighbourLinks[neighbour];

                while (inner != null)
                {
                    int t = inner.neighbour;
                    if (t != candidate)
                    {
                        if (!adjacency.isAdjacent(t, candidate))
                        {
                            // Example: cost 2 for candidate and 5 for t removes 10 from sum and
                            // one from count.
                            neighbourItem.remove(cost[candidate] * cost[t]);
                        }
                    }

                    inner = inner.next;
                }
            }

            outer = outer.next;
        }
    }

    /**
     * For each unlinked pair of the vertex's neighbours, adjusts the scores that joining the pair
     * affects, then adds the edge in both link lists and in the matrix, and adds each end's cost
     * to the other end's logSum.
     */
    private static void updateFillIn(AdjacencyMatrix adjacency, NeighbourLink[] neighbourLinks, int variable, Candidate[] candidateList, int[] cost)
    {

        // Every pair of neighbours of the eliminated variable that is not yet
        // adjacent gets a fill-in edge; the scores of the affected candidates are updated.
        NeighbourLink outer = neighbourLinks[variable];

        while (outer != null)
        {
            int outerVariable = outer.neighbour;

            NeighbourLink inner = outer.next;

            while (inner != null)
            {

                int innerVariable = inner.neighbour;

                // Score changes are made before the edge exists, because the adjacency tests below
                // must see the graph without it.
                if (!adjacency.isAdjacent(outerVariable, innerVariable))
                {
                    NeighbourLink link = neighbourLinks[outerVariable];
                    while (link != null)
                    {
                        int neighbour = link.neighbour;
                        // A neighbour of outerVariable that is already adjacent to innerVariable
                        // had this pair unlinked in its neighbourhood; the new edge ends that, so
                        // its score drops by the pair's cost product.
                        if (adjacency.isAdjacent(neighbour, innerVariable))
                        {
                            Candidate candidate = candidateList[neighbour];
                            if (candidate != null)
                            {
                                candidate.remove(cost[outerVariable] * cost[innerVariable]);
                            }
                        }
                        else
                        {
                            // Otherwise innerVariable becomes a neighbour of outerVariable that is
                            // not adjacent to this neighbour, which is a new unlinked pair for
                            // outerVariable.
                            Candidate candidate = candidateList[outerVariable];
                            if (candidate != null)
                            {
                                candidate.add(cost[neighbour] * cost[innerVariable]);
                            }
                        }

                        link = link.next;
                    }

                    // The same from innerVariable's side: each of its neighbours that is not
                    // adjacent to outerVariable forms a new unlinked pair for it.
                    link = neighbourLinks[innerVariable];
                    while (link != null)
                    {
                        Candidate candidate;
                        if (!adjacency.isAdjacent(link.neighbour, outerVariable) && (candidate = candidateList[innerVariable]) != null)
                        {
                            candidate.add(cost[outerVariable] * cost[link.neighbour]);
                        }

                        link = link.next;
                    }

                    // now add the fill-in
                    link = neighbourLinks[outerVariable];
                    // New links go to the heads of the two lists; the outer loop walks the list of
                    // variable, so it is not disturbed.
                    neighbourLinks[outerVariable] = new NeighbourLink(innerVariable, link);
                    link = neighbourLinks[innerVariable];
                    neighbourLinks[innerVariable] = new NeighbourLink(outerVariable, link);
                    // Marked adjacent so that later pairs in this call see the edge.
                    adjacency.setAdjacent(outerVariable, innerVariable, true);

                    Candidate candidate1 = candidateList[outerVariable];
                    if (candidate1 != null)
                    {
                        candidate1.addLog(cost[innerVariable]);
                    }
                    Candidate candidate2 = candidateList[innerVariable];
                    if (candidate2 != null)
                    {
                        candidate2.addLog(cost[outerVariable]);
                    }
                }

                inner = inner.next;
            }

            outer = outer.next;
        }
    }

    /**
     * Links every vertex pair that shares an input clique, once per pair however many cliques
     * share it, records for each vertex the cliques that contain it, and returns the number of
     * distinct edges added. Example: cliques {0,1,2} and {1,2,3} give 5 edges, with 1-2 added
     * once.
     */
    private static int buildEdges(int[][] cliques,
                                  AdjacencyMatrix possibleEdges,
                                  NeighbourLink[] neighbourLinks,
                                  IntList[] cliquesOfVertex)
    {
        // link every pair of variables that share a clique
        int actualAdjacencies = 0;
        int allCliqueCount = cliques.length;
        for (int cliqueIndex = 0; cliqueIndex < allCliqueCount; cliqueIndex++)
        {
            int[] clique = cliques[cliqueIndex];

            for (int left = 0; left < clique.length; ++left)
            {
                int cliqueLeft = clique[left];
                // The list is created the first time a vertex is seen.
                if (cliquesOfVertex[cliqueLeft] == null)
                {
                    cliquesOfVertex[cliqueLeft] = new IntList(1);
                }
                cliquesOfVertex[cliqueLeft].add(cliqueIndex);

                for (int right = left + 1; right < clique.length; ++right)
                {
                    int cliqueRight = clique[right];
                    // if the link does not exist
                    if (!possibleEdges.isAdjacent(cliqueLeft, cliqueRight))
                    {

                        // add link

                        NeighbourLink leftLink = neighbourLinks[cliqueLeft];
                        NeighbourLink rightLink = neighbourLinks[cliqueRight];

                        // Both directions are pushed onto the list heads, so either endpoint can
                        // find the other.
                        neighbourLinks[cliqueLeft] = new NeighbourLink(cliqueRight, leftLink);
                        neighbourLinks[cliqueRight] = new NeighbourLink(cliqueLeft, rightLink);

                        ++actualAdjacencies;

                        // Setting the matrix entry is what stops a later clique from linking the
                        // same pair again.
                        possibleEdges.setAdjacent(cliqueLeft, cliqueRight, true);
                    }
                }
            }
        }
        return actualAdjacencies;

    }

    /**
     * Pushes onto the instance stack that these four methods share.
     */
    public void push(CallStackScope scope)
    {
        stack.push(scope);
    }

    public int size()
    {
        return stack.size();
    }

    public CallStackScope pop()
    {
        // pop and peek throw EmptyStackException when the stack is empty, as java.util.Stack does.
        return stack.pop();
    }

    public CallStackScope peek()
    {
        return stack.peek();
    }

}
