package com.selreto;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 Distribution expressions associated with a node.
 */

public final class NodeDistributionExpressions extends AbstractMap<NodeDistributionKey, DistributionExpression> {
    private TreeMap<NodeDistributionKey, NodeFlags> lookup;
    private EntryView entries;
    private Node node;
    private NodeDistributions nodeDistributions;
    private DistributionExpression defaultExpression;

    /**
     * The lookup map is stored as given, not copied, so keys added to or removed from it elsewhere
     * show up here.
     */
    NodeDistributionExpressions(NodeDistributions  nodeDistributions, TreeMap<NodeDistributionKey, NodeFlags> lookup){
        this.nodeDistributions = nodeDistributions;
        this.node = nodeDistributions.getNode();
        this.lookup = lookup;
        // The entry view exposes only probability expressions.
        this.entries = new EntryView(this, this.lookup, NodeDistributionKind.PROBABILITY);
    }

    /**
     Validates the expression, throwing an exception if it is not valid.

     @param expression
     @param key
     @param kind
     */

    public final void validateExpression(DistributionExpression expression, NodeDistributionKey key, NodeDistributionKind kind) {
        // The generated distribution is thrown away; a null expression passes, and a non-table
        // expression throws.
        createDistribution(expression, key, kind);
    }

    private Distribution createDistribution(DistributionExpression expression, NodeDistributionKey key, NodeDistributionKind kind) {
        if (expression == null){
            return null;
        }

        final TableExpression te = expression instanceof TableExpression ? (TableExpression)expression : null;
        if (te != null){

            // The distribution is built from the expression first and then validated for its key
            // and kind, so either step can reject it.
            final Distribution distribution = this.node.newDistribution(key, kind, te);
            this.nodeDistributions.validateDistribution(distribution, key, kind);
            return distribution;
        }
        throw new UnsupportedOperationException("Distribution expression of type [" + expression + "] not supported.");
    }

    /**
     A key value pair composed of a temporal order and an expression.
     */
    public final static class DistributionExpressionOrder {
        private DistributionExpression expression;
        private int temporalOrder;

        DistributionExpressionOrder(DistributionExpression expression, int temporalOrder){
            this.expression = expression;
            this.temporalOrder = temporalOrder;
        }

        /**
         The distribution expression.
         */
        public final DistributionExpression getExpression(){
            return this.expression;
        }

        /**
         The temporal order.
         */
        public final int getTemporalOrder(){
            return this.temporalOrder;
        }
    }

    /**
     Finds the probability expression that applies at the specified time, i.e. the one with the highest order not greater than <c>time</c>, together with that order.
     @param time 
     @return 
     */

    public final DistributionExpressionOrder findForTimeWithOrder(int time){
        return findForTimeWithOrder(time, NodeDistributionKind.PROBABILITY);
    }

    /**
     Finds the expression of the specified kind that applies at the specified time.
     @param time 
     @param kind 
     @return 
     */
    public final DistributionExpression findForTime(int time, NodeDistributionKind kind){
        final DistributionExpressionOrder order = findForTimeWithOrder(time, kind);
        return order.getExpression();
    }

    /**
     Finds the probability expression that applies at the specified time.
     @param time 
     @return 
     */
    public final DistributionExpression findForTime(int time){
        return findForTime(time, NodeDistributionKind.PROBABILITY);
    }

    /**
     Finds the expression of the specified kind that applies at the specified time, i.e. the one with the highest order not greater than <c>time</c>, together with that order.
     @param time 
     @param kind 
     @return 
     */

    public final DistributionExpressionOrder findForTimeWithOrder(int time, NodeDistributionKind kind){
        // Noisy nodes are keyed by related node, not by time, so this lookup is not supported for
        // them.
        if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE){

            throw new UnsupportedOperationException("This method is not supported for noisy nodes.");
        }

        // Probability at time 0 comes straight from the default expression, without searching the
        // lookup.
        if (time == 0 && kind == NodeDistributionKind.PROBABILITY){
            return new DistributionExpressionOrder(this.defaultExpression, 0);
        }

        int order = 0;
        boolean hasExpression = false;
        DistributionExpression expression = null;

        // The scan assumes keys iterate by ascending order; the last key not after time wins. With
        // keys of orders 0, 2 and 5, time 3 gives order 2. The chosen entry may have no expression
        // of this kind, which yields null.
        for(Map.Entry<NodeDistributionKey, NodeFlags> entry:this.lookup.entrySet()){
            final int order2 = entry.getKey().getOrder();
            if (order2>time){
                break;
            }
            hasExpression = true;
            final NodeFlags flags = entry.getValue();
            expression = flags.expressions.get(kind);
            order = order2;
        }
        // No key has an order at or before time, for example a negative time.
        if (! hasExpression){
            throw new IllegalStateException(String.format("Temporal distribution expression could not be determined for time = %d.", time));
        }
        final DistributionExpressionOrder retValue = new DistributionExpressionOrder(expression, order);
        return retValue;
    }

    /**
     The node this expression collection belongs to.
     */
    public final Node getNode(){
        return this.node;
    }

    /**
     The keys associated with this instance.
     */
    public final Collection<NodeDistributionKey> getKeys(){
        return this.lookup.keySet();
    }

    /**
     The order of the last key associated with this instance.
     */
    public final int getMaxTemporalOrder(){
        // The order of the last key in iteration, or 0 when there are no keys.
        int retValue = 0;
        for(NodeDistributionKey n:this.lookup.keySet()){
            final int order = n.getOrder();
            retValue = order;
        }
        return retValue;
    }

    /**
     Sets an expression, generating a distribution from it only when requested.
*/

    final void setExpression(NodeDistributionKey key, NodeDistributionKind kind, DistributionExpression expression, boolean undoable){
        // Undoable sets generate a distribution from the expression, which also validates it;
        // other sets skip that step.
        setExpression(key, expression, kind, undoable ? ExpressionDistribution.GENERATE :  ExpressionDistribution.NONE);
    }

    private void setExpression(NodeDistributionKey key, DistributionExpression expression, NodeDistributionKind kind, ExpressionDistribution routing){
        final int order = key.getOrder();
        final Node relatedNode = key.getRelatedNode();

        // Keys are never added here; the key must already be in the lookup.
        if (! this.lookup.containsKey(key)){
            throw new IllegalArgumentException("Either the order or related node specified in the node distribution expression properties are invalid for the current set of incoming links.");
        }

        final DistributionExpression distributionExpression = this.get(key, kind);

        // Setting null over null, or an equal expression, does nothing.
        if ( distributionExpression== null){
            if (expression == null) {
                return;
            }
        }else if (distributionExpression.equals(expression)) {
            return;
        }

        Distribution distribution = null;
        // Optionally create a distribution from the expression, which also validates it.
        switch(routing){
            case GENERATE:
                distribution = createDistribution(expression, key, kind);
                break;
            case NONE:
                break;
            case GENERATE_IF_VALID:
                // A failed generation leaves the distribution null, and the expression is still
                // stored.
                try{
                    distribution = createDistribution(expression, key, kind);
                }catch(Exception ex){
                    // ignore
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // The old expression is detached from the node before the new one is attached.
        if (distributionExpression != null){
            detachNode(distributionExpression);
        }

        NodeFlags nf = this.lookup.get(key);
        nf.expressions.put(kind, expression);
        // The default expression mirrors the lookup entry for the default probability key, so that
        // later reads can skip the map.
        if (order == 0 && relatedNode == null && kind == NodeDistributionKind.PROBABILITY){
            this.defaultExpression = expression;
        }

        attachNode(expression);
        // The distribution passed on is null when generation was skipped or failed.
        this.nodeDistributions.onExpressionChanged(key, distribution, kind, false);
    }

    private void attachNode(DistributionExpression expression){
        if (expression != null){
            final TableExpression te = expression instanceof TableExpression ? (TableExpression)expression : null;
            if (te != null){
                te.setNode(this.node);
            }else{
                throw new UnsupportedOperationException("Distribution type not supported");
            }
        }
    }

    private static void detachNode(DistributionExpression expression){

        final TableExpression te = expression instanceof TableExpression ? (TableExpression)expression : null;
        if (te != null){
            te.setNode(null);
        }else{
            throw new UnsupportedOperationException("Expression type not supported");
        }
    }

    /**
     Gets the probability expression associated with a temporal order.

     @param order   A temporal order.
     */
    public final DistributionExpression get(int order){
        return get(new NodeDistributionKey(order, null));
    }

    /**
     Sets the probability expression associated with a temporal order.
     */

    public final void set(int order, DistributionExpression value){
        set(new NodeDistributionKey(order,null), value);
    }

    /**
     Gets the probability expression associated with a key.
     */

    public final DistributionExpression get(NodeDistributionKey key){
        return get(key, NodeDistributionKind.PROBABILITY);
    }

    /**
     Sets the probability expression associated with a key.
     */

    public final void set(NodeDistributionKey key, DistributionExpression value){
        set(key, NodeDistributionKind.PROBABILITY, value);
    }

    /**
     Gets the expression of the specified kind associated with the default key.
     */

    public final DistributionExpression get(NodeDistributionKind kind){
        return get(NodeDistributionKey.getDefault(), kind);
    }

    /**
     Sets the expression of the specified kind associated with the default key.
     */

    public final void set(NodeDistributionKind kind, DistributionExpression value){
        set(NodeDistributionKey.getDefault(), kind, value);
    }

    /**
     Gets the expression of the specified kind associated with a key.
     */

    public final DistributionExpression get(NodeDistributionKey key, NodeDistributionKind kind, ExpressionDistribution expressionDistribution){
        int order = key.getOrder();
        Node relatedNode = key.getRelatedNode();

        // The default probability key is answered from the mirrored field, and only this key is
        // rejected for noisy nodes.
        if (order == 0 && relatedNode == null && kind == NodeDistributionKind.PROBABILITY){
            if (this.node.getDistributionOptions().getNoisyType() != NoisyType.NONE){
                throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
            }
            return this.defaultExpression;
        }
        // Only reached for non-default keys, so a negative order is rejected here.
        if (order < 0){
            throw new IllegalArgumentException("order" + ": Value must be non negative");
        }

        DistributionExpression table = null;

        // A key that is not in the lookup gives null rather than an error.
        NodeFlags nf = this.lookup.get(key);
        if (nf != null){
            return nf.expressions.get(kind);
        }
        return table;
    }

    /**
     Sets the expression of the specified kind associated with a key.
     */
    public final void set(NodeDistributionKey key, NodeDistributionKind kind, ExpressionDistribution expressionDistribution, DistributionExpression value){

        setExpression(key, value, kind, expressionDistribution);
    }

    /**
     Gets the expression of the specified kind associated with a key.

     @param key A <see cref="NodeDistributionKey"/> key.
     @param kind
     */
    public final DistributionExpression get(NodeDistributionKey key, NodeDistributionKind kind){

        return get(key, kind, ExpressionDistribution.GENERATE);
    }

    /**
     Sets the expression of the specified kind associated with a key, generating a distribution from it.
     @param key
     @param kind
     */

    public final void set(NodeDistributionKey key, NodeDistributionKind kind, DistributionExpression value){
        set(key, kind, ExpressionDistribution.GENERATE, value);
    }

    /**
     Number of elements contained in the collection.
     */

    @Override
    public final int size()
    {
        // This counts keys, including those with no expression set.
        return this.lookup.size();
    }

    /**
     Returns an unmodifiable view of the mappings contained in this map.
     */

    @Override
    public final Set<Map.Entry<NodeDistributionKey, DistributionExpression>> entrySet() {
        // The set is read-only; expressions are changed only through the set methods.
        return Collections.unmodifiableSet(this.entries.entrySet());
    }
}
