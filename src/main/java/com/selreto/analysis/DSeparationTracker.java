/*
 * Runs a depth-first reachability search in the style of Bayes ball over a network's nodes,
 * optionally unrolled over time slices, and records which nodes and time slices are reached given
 * the evidence. query pushes each start node as if influence came from a child, then pops entries
 * from three parallel stacks. Depending on the direction of arrival and the node's evidence, it
 * pushes parents through propagateToParents and children through propagateToChildren. Untimed
 * marks live in boolean arrays indexed by node index, and timed marks live in hash sets keyed by
 * index plus time times capacity. isDSeparated reads the downward marks, so query must run first.
 */
package com.selreto.analysis;

import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NodeLinkCollection;
import com.selreto.NodeVariableCollection;
import com.selreto.PropagationMethod;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.HashSet;

/**
 * Tracks which nodes can be reached via active trails given the current evidence,
 * which is used to answer d-separation queries.
*/
final class DSeparationTracker {
    /**
     * Every node index passed to query must be below capacity, since the arrays are indexed
     * directly and capacity also spaces the timed keys apart.
     */
    public DSeparationTracker(int capacity)  {
        this.capacity = capacity;
        visited = new boolean[capacity];
        upVisited = new boolean[capacity];
        downVisited = new boolean[capacity];
        hardMarked = new boolean[capacity];
        terminalMarked = new boolean[capacity];
    }

    /**
     * True once a query has left marks in the arrays, so the next query knows it has to clear them
     * first.
     */
    private boolean queried;
    private boolean[] visited;
    private boolean[] upVisited;
    private boolean[] downVisited;
    private boolean[] hardMarked;
    private boolean[] terminalMarked;

    /**
     * Serves as both the array length and the multiplier that places each time slice in its own
     * key range.
     */
    private int capacity;

    /**
     * Visit records for nodes with a time, keyed by node index plus time multiplied by the capacity.
     */
    private HashSet<Integer> timedVisited;
    /**
     * Timed counterparts of the upVisited, downVisited, hardMarked and terminalMarked arrays,
     * using the same key scheme as timedVisited.
     */
    private HashSet<Integer> timedUp;
    private HashSet<Integer> timedDown;
    private HashSet<Integer> timedHard;
    private HashSet<Integer> timedTerminal;

    /**
     * Scratch lists.
     */
    private NodeList scratchNodes = new NodeList(4);
    /**
     * Only reset to size zero by query; not otherwise read here.
     */
    private IntegerList scratchTimes = new IntegerList(4);

    /**
     * Stack used for depth first search.
     */
    private NodeList pendingNodes = new NodeList(12);
    /**
     * Kept at the same size as pendingNodes; entry i on each stack describes one pending visit, so
     * all three are pushed and popped together.
     */
    private IntegerList pendingTimes = new IntegerList(12);
    /**
     * true means the visit arrives from a child, false means from a parent.
     */
    private BooleanList pendingFlags = new BooleanList(12);

    /**
     * Flag to indicate we have been run once.
     */
    private boolean queryRun;


    /**
     * Update internal records by running query.
     * Once this method has been run the query can be interrogated using the other methods in this class.
     */
    public final void query(
        Node[] from, 
        Integer[] fromTime, 
        int fromLength, 
        Integer maxTime, 
        Evidence evidence, 
        boolean dSeparationEnabled, 
        Function2<Node, Integer, Boolean> terminalNodeReachable,
        boolean requireTerminalTime,
        Integer terminalTime,
        PropagationMethod method
    )
    {
        // Set before any work, so isDSeparated accepts calls even if this query later throws part
        // way through.
        queryRun = true;

        // The timed sets are only allocated or cleared when maxTime is given; untimed queries
        // never touch them.
        if (maxTime != null)
        {
            if (timedTerminal == null)
            {
                timedTerminal = new HashSet<Integer>();
                timedDown = new HashSet<Integer>();
                timedUp = new HashSet<Integer>();
                timedVisited = new HashSet<Integer>();
                timedHard = new HashSet<Integer>();
            }
            else
            {
                timedTerminal.clear();
                timedDown.clear();
                timedUp.clear();
                timedVisited.clear();
                timedHard.clear();
            }
        }

        // Clears only indices whose visited flag is set, which is enough because every other mark
        // is written at an index only after visited has been set there. This avoids resetting all
        // five arrays in full.
        if (queried)
        {
            for (int n = 0; n < capacity; n++)
            {
                if (visited[n])
                {
                    visited[n] = false;
                    upVisited[n] = false;
                    downVisited[n] = false;
                    hardMarked[n] = false;
                    terminalMarked[n] = false;
                }
            }
        }

        // A null evidence is treated like empty evidence, so every node then counts as having no
        // evidence.
        int evidenceSize = evidence == null ? 0 :evidence.size();

        queried = true;

        scratchNodes.size = 0;
        pendingNodes.size = 0;
        pendingFlags.size = 0;
        pendingTimes.size = 0;

        EvidenceType evType;
        InterventionType doType;
        Integer time;

        // Visit marks persist across start nodes, so a node already expanded from an earlier start
        // node is not expanded again.
        for (int i = 0; i < fromLength; i++)
        {
            Node node = from[i];
            time = fromTime == null ? null : fromTime[i];

            // Restarts the three stacks with a single entry for this start node, pushed as if
            // coming from a child so it can reach both parents and children.
            pendingNodes.size = 1;
            pendingFlags.size = 1;
            pendingTimes.size = 1;

            pendingNodes.items[0] = node;
            pendingFlags.items[0] = true; // from child
            pendingTimes.items[0] = time;

            while (pendingNodes.size > 0)
            {
                // The popped slot is nulled so the stack array does not keep a reference to the
                // node.
                Node currentNode = pendingNodes.items[--pendingNodes.size];
                pendingNodes.items[pendingNodes.size] = null;
                
                time = pendingTimes.items[--pendingTimes.size];
                int timedIndex;
                if (time == null) {
                    timedIndex = currentNode.getIndex();
                }
                else {
                    // For example, with capacity 10, node 3 at time 2 gets key 23, which cannot
                    // collide with any node at time 1 (keys 10 to 19).
                    timedIndex = currentNode.getIndex() + time * capacity;
                }

                // evidence of node
                evType = EvidenceType.NONE;
                doType = InterventionType.NONE;
                boolean fromChild;
                
                // With no evidence at all, the lookups are skipped and the node keeps NONE for
                // both the evidence type and the intervention type.
                if (evidenceSize != 0)
                {
                    // A single-variable node takes its evidence and intervention types directly. A
                    // multi-variable node gets a combined type, and its intervention type stays
                    // NONE.
                    if (currentNode.getVariables().size() == 1)
                    {
                        Variable var = currentNode.getVariables().get(0);
                        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(var, time);
                        evType = evidenceTypes.getEvidenceType();
                        doType = evidenceTypes.getInterventionType();
                    }
                    else
                    {
                        evType = combineEvidenceTypes(evidence, time, currentNode.getVariables());
                    }
                }

                // Popped after nodes and times so that all three stacks stay aligned.
                fromChild = pendingFlags.items[--pendingFlags.size]; // from child or parents
                
                if (time == null) {
                    visited[timedIndex] = true;
                }
                else {
                    timedVisited.add(timedIndex);
                }

                // Arriving from a child, a node without hard evidence passes influence up to its
                // parents and down to its children, each direction at most once per node and time.
                if (fromChild)
                {
                    //
                    //  Incoming from child.
                    // 
                    if (evType == EvidenceType.HARD)
                    {
                        // Hard evidence blocks influence coming up from a child
                    }
                    else
                    {
                        boolean upVisited0;

                        if (time == null) {
                            upVisited0 = upVisited[timedIndex];
                        }
                        else {
                            upVisited0 = timedUp.contains(timedIndex);
                        }

                        // The hard mark set here records that the node was reached in this
                        // direction, even though the node itself has no hard evidence.
                        if (!upVisited0)
                        {
                            if (time == null) {
                                upVisited[timedIndex] = true;
                                hardMarked[timedIndex] = true;
                            }
                            else {
                                timedUp.add(timedIndex);
                                timedHard.add(timedIndex);
                            }

                            markTerminalReached(terminalTime, terminalNodeReachable, currentNode, time, timedIndex, true);
                            
                            propagateToParents(terminalTime, currentNode, time, doType);
                        }

                        boolean downVisited0;

                        if (time == null) {
                            downVisited0 = downVisited[timedIndex];
                        }
                        else {
                            downVisited0 = timedDown.contains(timedIndex);
                        }

                        // The down mark is also what isDSeparated reads, so a node counts as
                        // reached only once its downward pass has been scheduled.
                        if (!downVisited0)
                        {
                            if (time == null) {
                                downVisited[timedIndex] = true;
                            }
                            else {
                                timedDown.add(timedIndex);
                            }

                            if (evidenceSize <= 0)
                            {
                                PropagationMethod childMethod = PropagationMethod.MAX;
                            }

                            // For soft evidence, propagateToChildren also re-pushes this node as
                            // from child; that second visit finds both marks set and stops.
                            propagateToChildren(maxTime, terminalTime, currentNode, time, evType, evidence);
                        }
                    }
                }
                else
                {
                    //
                    // Incoming from parents.
                    if (evType == EvidenceType.HARD)
                    {
                        // Hard evidence reached from a parent makes this node an active collider,
                        // so influence turns back up to its other parents, but it goes no further
                        // down.
                        if (time == null) {
                            hardMarked[timedIndex] = true;
                        }
                        else {
                            timedHard.add(timedIndex);
                        }

                        markTerminalReached(terminalTime, terminalNodeReachable, currentNode, time, timedIndex, true);

                        // This is collider that is active
                        boolean upVisited0;

                        if (time == null) {
                            upVisited0 = upVisited[timedIndex];
                        }
                        else {
                            upVisited0 = timedUp.contains(timedIndex);
                        }

                        if (!upVisited0)
                        {
                            if (time == null) {
                                upVisited[timedIndex] = true;
                            }
                            else {
                                timedUp.add(timedIndex);
                            }

                            propagateToParents(terminalTime, currentNode, time, doType);
                        }
                    }
                    else
                    {
                        // Without hard evidence, influence from a parent passes through to the
                        // children once per node and time.
                        boolean downVisited0;

                        if (time == null) {
                            downVisited0 = downVisited[timedIndex];
                        }
                        else {
                            downVisited0 = timedDown.contains(timedIndex);
                        }

                        if (!downVisited0)
                        {
                            if (time == null) {
                                downVisited[timedIndex] = true;
                            }
                            else {
                                timedDown.add(timedIndex);
                            }

                            // With MAX propagation, influence from a parent also flows up to the
                            // node's other parents, so more nodes are reached than in a plain
                            // d-separation pass.
                            if (method == PropagationMethod.MAX)
                            {
                                markTerminalReached(terminalTime, terminalNodeReachable, currentNode, time, timedIndex, true);
                                propagateToParents(terminalTime, currentNode, time, doType);
                            }

                            if (evidenceSize <= 0)
                            {
                                PropagationMethod childMethod = PropagationMethod.MAX;
                            }

                            propagateToChildren(maxTime, terminalTime, currentNode, time, evType, evidence);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if the node was not reached, i.e. it is d-separated given the current evidence.
     * This method can only be called after a query has been run.
     */
    public final boolean isDSeparated(int index, Integer time, boolean requireTerminalTime) 
    {
        // The IllegalStateException shows the precondition: query must have run at least once
        // before this call.
        if (!queryRun)
        {
            throw new IllegalStateException("This method can only be called if query has been called with isDSeparationEnabled = true");
        }

        // A negative time is rejected with an IllegalStateException before the key is formed;
        // otherwise the key is built as in query.
        if (time != null)
        {
            if (time < 0) {
                throw new IllegalStateException();
            }

            int timedIndex = index + time * capacity;

            if (!timedDown.contains(timedIndex)) return true;
        }
        else
        {
            // Only the downward mark is checked, so a node reached solely upward, such as a start
            // node with hard evidence, counts as d-separated.
            if (!downVisited[index]) return true;
        }

        return false;
    }

    /**
     * Records at most once per node and time that the node was reached, and only when
     * terminalNodeFunc is non-null. A terminal node then requires terminalTime, and a null
     * terminalTime raises IllegalStateException.
     */
    private void markTerminalReached(
    Integer terminalTime,
    Function2<Node, Integer, Boolean> terminalNodeFunc, 
    Node node,
    Integer time,
    int timedIndex,
    boolean reached
    ) {

        boolean terminalMarked0;
        
        if (terminalNodeFunc != null)
        {
            if (time == null) {
                terminalMarked0 = terminalMarked[timedIndex];
            }
            else {
                terminalMarked0 = timedTerminal.contains(timedIndex);
            }
            if (!terminalMarked0)
            {
                if (node.getTemporalType() == TemporalType.TERMINAL)
                {
                    requireTerminalTime(terminalTime);
                }
    
                if (time == null) {
                    terminalMarked[timedIndex] = true;
                }
                else {
                    timedTerminal.add(timedIndex);
                }
            }
        }
    }

    /**
     * Reduces the evidence on a multi-variable node to one type: NONE when no variable has
     * evidence, HARD only when every variable has hard evidence, and SOFT otherwise. For example,
     * three variables with two hard and one without evidence give SOFT.
     */
    private static EvidenceType combineEvidenceTypes(Evidence evidence, Integer time, NodeVariableCollection variables)
    {
        EvidenceType result;
        int length = variables.size();

        int cHard = 0;
        int cSoft = 0;
        for (int i = 0; i < length; i++) {
            Variable variable = variables.get(i);
            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable, time);

            // Any intervention on any of the variables aborts the whole query with an
            // UnsupportedOperationException.
            if (evidenceTypes.getInterventionType() != InterventionType.NONE)
            {
                throw new UnsupportedOperationException("Interventions (do operator) not currently allowed on multi-variable nodes.");
            }

            EvidenceType evType = evidence.getEvidenceType(variable, time);
            switch (evType)
            {
                case NONE: {
                    break;
                }
                case HARD: {
                    cHard++;
                    break;
                }
                case SOFT: {
                    cSoft++;
                    break;
                }
                default:
                    throw new UnsupportedOperationException("Evidence type not supported");
            }
        }
        if (cHard == 0 && cSoft == 0)
        {
            result = EvidenceType.NONE;
        }
        else if (cHard == length)
        {
            result = EvidenceType.HARD;
        }
        else
        {
            result = EvidenceType.SOFT;
        }

        return result;
    }

    /**
     * Shared guard for every path that involves terminal nodes; a null terminalTime fails the
     * query.
     */
    private static void requireTerminalTime(Integer terminalTime) {
        if (terminalTime == null)
        {
            throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
        }
    }

    
    /**
     * Pushes each child as a from-parent visit at the time that child lives in. Children that are
     * single FUNCTION variables, or that have a do intervention at that time, are skipped, because
     * the do cuts their incoming links.
     */
    private void propagateToChildren(Integer maxTime, Integer terminalTime, Node node, Integer time, EvidenceType evType, Evidence evidence) {
        NodeLinkCollection links = node.getLinksOut();
        int length = links.size();
        for (int i = 0; i < length; i++) {
            Link link = links.get(i);
            Node outNode = link.getTo();
            if (outNode.getVariables().size() == 1 && outNode.getVariables().get(0).getKind() == VariableKind.FUNCTION) {
                continue;
            }
            // A temporal node feeds a terminal child only from the terminal time slice, and the
            // child is pushed untimed. For example, with terminalTime 5, only the visit at time 5
            // reaches it.
            if (outNode.getTemporalType() == TemporalType.TERMINAL
                && node.getTemporalType() == TemporalType.TEMPORAL) {
                requireTerminalTime(terminalTime);
                if (time.intValue() == terminalTime.intValue()) {
                    if (evidence != null && outNode.getVariables().size() == 1) {
                        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(outNode.getVariables().get(0));
                        if (evidenceTypes.getInterventionType() == InterventionType.DO) {
                            continue;
                        }
                    }
                    pendingNodes.add(outNode);
                    pendingFlags.add(false); // from parents
                    pendingTimes.add(null);
                }
            }
            else if (node.getTemporalType() == TemporalType.INITIAL
                && outNode.getTemporalType() == TemporalType.TEMPORAL) {
                // An initial node feeds a temporal child only at time 0, and only when the query
                // is timed.
                if (maxTime != null) {
                    if (evidence != null && outNode.getVariables().size() == 1) {
                        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(outNode.getVariables().get(0), 0);
                        if (evidenceTypes.getInterventionType() == InterventionType.DO) {
                            continue;
                        }
                    }
                    pendingNodes.add(outNode);
                    pendingFlags.add(false); // from parents
                    pendingTimes.add(0);
                }
            }
            else if (node.getTemporalType() == TemporalType.CONTEMPORAL
                && outNode.getTemporalType() == TemporalType.TEMPORAL) {
                if (maxTime != null) {
                    // A contemporal node reaches a temporal child in every slice; with maxTime 2,
                    // three entries are pushed, for t = 0, 1 and 2.
                    for (int t = 0; t <= maxTime; t++) {
                        if (evidence != null && outNode.getVariables().size() == 1) {
                            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(outNode.getVariables().get(0), t);
                            if (evidenceTypes.getInterventionType() == InterventionType.DO) {
                                continue;
                            }
                        }
                        pendingNodes.add(outNode);
                        pendingFlags.add(false); // from parents
                        pendingTimes.add(t);
                    }
                }
            }
            else {
                Integer outTime = null;
                if (time == null) {
                    if (link.getTemporalOrder() != 0) {
                        throw new IllegalStateException("Internal error: zero temporal order expected.");
                    }
                }
                else {
                    // The child lives temporalOrder slices later. For example, time 3 with order 1
                    // gives 4, which is skipped when maxTime is 3.
                    outTime = time + link.getTemporalOrder();
                    if (outTime > maxTime) {
                        continue;
                    }
                }

                if (outNode.getVariables().size() == 1) {
                    if (evidence != null && outNode.getVariables().size() == 1) {
                        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(outNode.getVariables().get(0), outTime);
                        if (evidenceTypes.getInterventionType() == InterventionType.DO) {
                            continue;
                        }
                    }
                }
                pendingNodes.add(outNode);
                pendingFlags.add(false); // from parents
                pendingTimes.add(outTime);
            }
        }

        // Soft evidence lets influence that passed down also turn back up, so the node is queued
        // again as a from-child visit.
        if (evType == EvidenceType.SOFT)
        {
            pendingNodes.add(node);
            pendingFlags.add(true); // from child
            pendingTimes.add(time);
        }
    }
    /**
     * Pushes each parent as a from-child visit at the parent's time, skipping parents that are
     * single FUNCTION variables. A do intervention on this node blocks every parent, since the
     * intervention replaces their influence.
     */
    private void propagateToParents(
        Integer terminalTime,
        Node node, 
        Integer time,
        InterventionType doType
    ) 
    {
        if (doType == InterventionType.DO)
        {
            return; // stop up influence overriding the do operator
        }

        NodeLinkCollection links = node.getLinksIn();
        int length = links.size();
        for (int i = 0; i < length; i++) {
            Link link = links.get(i);
            Node inNode = link.getFrom();
            if (inNode.getVariables().size() == 1 && inNode.getVariables().get(0).getKind() == VariableKind.FUNCTION)
            {
                continue;
            }
            // A terminal node's temporal parents are visited at terminalTime, which must be set.
            if (node.getTemporalType() == TemporalType.TERMINAL
                && link.getFrom().getTemporalType() == TemporalType.TEMPORAL) {
                requireTerminalTime(terminalTime);
                pendingNodes.add(link.getFrom());
                pendingFlags.add(true); // from child
                pendingTimes.add(terminalTime);

            }
            else if (link.getFrom().getTemporalType() == TemporalType.INITIAL
                && node.getTemporalType() == TemporalType.TEMPORAL) {
                // An initial parent of a temporal node is reached only from slice 0, and it is
                // pushed untimed.
                if (time == 0) {
                    pendingNodes.add(link.getFrom());
                    pendingFlags.add(true); // from child
                    pendingTimes.add(null);
                }
            }
            else if (node.getTemporalType() == TemporalType.TEMPORAL
                && link.getFrom().getTemporalType() == TemporalType.CONTEMPORAL) {
                // A contemporal parent has no time, so it is pushed untimed from any slice.
                pendingNodes.add(link.getFrom());
                pendingFlags.add(true); // from child
                pendingTimes.add(null);
            }
            else {
                Integer parentTime = null;
                if (time == null) {
                    if (link.getTemporalOrder() != 0) {
                        throw new IllegalStateException("Internal error: zero temporal order expected");
                    }
                }
                else {
                    // The parent lives temporalOrder slices earlier. For example, time 1 with
                    // order 2 gives -1, which lies before the first slice and is skipped.
                    parentTime = time - link.getTemporalOrder();
                    if (parentTime < 0) {
                        continue;
                    }
                }
                pendingNodes.add(link.getFrom());
                pendingFlags.add(true); // from child
                pendingTimes.add(parentTime);
            }
        }
    }
}
