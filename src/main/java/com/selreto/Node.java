package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 A node within a <see cref="Network"/>.
 <para>
 A node has one or more variables associated with it, and a local distribution that can
 be null if it has not been set.
 </para>
 <para>
 A node can have zero or more groups and zero or more custom properties.
 </para>
 <para>
 The local distribution associated with a node is either a <see cref="Table"/> or, when continuous
 variables are involved, a <see cref="CLGaussian"/>. Its scope is the node variables and those of any connected parents.
 </para>
 <para>
 The names of the node variables depend on <see cref="P:com.selreto.Network.SyncNodeVariableName"/>.
 </para>
 <seealso cref="Link"/>
 <seealso cref="Network"/>
 <seealso cref="Variable"/>
 */
public final class Node implements Cloneable {

    /**
     Creates a copy of this node.

     @return a copy of this node.
     */
    public final Node copy(){
        // clone() copies fields shallowly, so the copy starts out sharing every collection with
        // this node; init(null) below replaces them with fresh ones before anything is added, so
        // filling the copy never changes the original.
        final Node retValue;
        try {
            retValue = (Node) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
        // The copy belongs to no network, so it gets no index and no network until it is added to
        // one.
        retValue.index = -1;
        retValue.network = null;
        retValue.init(null);
        // init already gave the copy new default options; they are replaced by a copy of this
        // node's options, which must then point at the copy rather than at this node.
        retValue.distributionOptions = this.distributionOptions.copy();
        retValue.distributionOptions.setNode(retValue);
        retValue.getDistributions().reset();
        // Variables are copied, not shared, so the copy holds its own Variable instances.
        for(Variable variable: this.variables ){
            retValue.getVariables().add(variable.copy());
        }
        // init just created this collection, so it must be empty; a non-empty one would mean the
        // copy still shares the original's collection.
        if (retValue.customProperties.size() != 0) {
            throw new IllegalStateException();
        }
        for(CustomProperty property: this.customProperties){
            final CustomProperty copy = property.copy();
            retValue.customProperties.add(copy);
        }
        if (retValue.groups.size() != 0) {
            throw new IllegalStateException();
        }
        for(String group:this.groups){
            String copy = group; // strings are immutable
            retValue.getGroups().add(copy);
        }

        return retValue;
    }

    private int index = -1;
    private String name;
    private String description;
    private Network network;
    private NodeLinkCollection links;
    private NodeLinkCollection linksIn;
    private NodeLinkCollection linksOut;
    private NodeVariableCollection variables;
    private NodeDistributions distributions;
    private NodeDistributionOptions distributionOptions;
    private NodeGroupCollection groups;
    private Bounds bounds =new Bounds(0,0,0,0);
    private CustomPropertyCollection customProperties;
    /**
     * New nodes are contemporal and observable until set otherwise.
     */
    private TemporalType temporalType = TemporalType.CONTEMPORAL;
    private CausalObservability causalObservability = CausalObservability.OBSERVABLE;

    /**
     Constructs a node with no variables. The <see cref="Name"/> property will be null.
     */
    public Node(){
        init(null);
    }

    /**
     Constructs a node with a single variable, and the same name.
     <param name="variable">A <see cref="Variable"/>.</param>
     */
    public Node(Variable variable){
        init(Arrays.asList(variable));
        setName(variable.getName());
    }

    /**
     Constructs a node with a single contained variable.
     <param name="name">The name of the node, and variable.</param>
     <param name="valueType">The variable value type.</param>
     <param name="kind">The variable kind.</param>
     */
    public Node(String name,VariableValueType valueType,VariableKind kind){
        init(Arrays.asList(new Variable(name, valueType, kind)));
        setName(name);
    }

    /**
     Constructs a node with a single contained variable of the specified value type.
     <param name="name">The name of the node, and variable.</param>
     <param name="valueType">The variable value type.</param>
     */
    public Node(String name,VariableValueType valueType){
        init(Arrays.asList(new Variable(name, valueType)));
        setName(name);
    }

    /**
     Constructs a node with a single contained discrete variable having a specified
     number of states.
     <param name="name">The name of the node, and variable.</param>
     <param name="states">The number of states.</param>
     */
    public Node(String name,int states){
        // Zero states is accepted; only a negative count is rejected.
        if (states<0) {
            throw new IllegalArgumentException("states");
        }

        init(Arrays.asList(new Variable(name, states)));
        setName(name);
    }

    /**
     Constructs a node with a single contained discrete variable with the specified state names.
     <param name="name">The name of the node, and variable.</param>
     <param name="states">The state names.</param>
     */
    public Node(String name,String[] states){
        if (states==null) {
            throw new NullPointerException("states");
        }

        init(Arrays.asList(new Variable(name, states)));
        setName(name);
    }

    /**
     Constructs a node with a single contained discrete variable from the specified array of <see cref="State"/>s.
     <param name="name">The name of the node, and variable.</param>
     <param name="states">The states.</param>
     */

    public Node(String name,State... states){
        if (states==null) {
            throw new NullPointerException("states");
        }

        init(Arrays.asList(new Variable(name, states)));
        setName(name);
    }

    /**
     Constructs a node with an array of variables.
     <param name="variables">A variable array.</param>
     */
    public Node(String name, Variable... variables){
        if (variables==null) {
            throw new NullPointerException("variables");
        }
        init(Arrays.asList(variables));
        setName(name);
    }

    /**
     Constructs a node with a list of variables.
     <param name="variables">A list of variables.</param>
     */
    public Node(String name, List<Variable> variables){
        if (variables==null) {
            throw new NullPointerException("variables");
        }
        init(variables);
        setName(name);
    }

    /**
     Zero or more custom properties associated with this node.
     */
    public final CustomPropertyCollection getCustomProperties(){
        return this.customProperties;
    }

    /**
     Zero or more groups associated with this node.
     */
    public final NodeGroupCollection getGroups(){
        return this.groups;
    }

    /**
     The temporal type associated with the node.
     */
    public final TemporalType getTemporalType() {
        return temporalType;
    }

    /**
     The temporal type associated with the node.
     */
    public final void setTemporalType(TemporalType value) {
        // Setting the current value returns here, so it succeeds even while the node belongs to a
        // network.
        if (value==this.temporalType) {
            return;
        }
        // only change the TemporalType if the node does not yet belong to a network
        if (this.network!=null){
            throw new IllegalStateException("TemporalType cannot be changed if a node belongs to a network.");
        }
        // A node with any function variable cannot take part in temporal types, whatever value is
        // being set.
        for (Variable v : this.variables){
            if (v.getKind() == VariableKind.FUNCTION){
                throw new UnsupportedOperationException("Temporal function nodes not supported.");
            }
        }

        this.temporalType = value;
    }

    /**
     * UNOBSERVED is allowed only on probability variables; every other combination passes.
     */
    static void validateCausalObservability(Variable v, CausalObservability causalObservability) {
        if (causalObservability == CausalObservability.UNOBSERVED && v.getKind() != VariableKind.PROBABILITY) {
            throw new UnsupportedOperationException(
                "Unobserved causal observability not supported on node with [" + v.getKind() + "] variables.");
        }
    }

    /**
     Whether the node variables should be treated as being observed.
     */
    public final CausalObservability getCausalObservability() {
        return causalObservability;
    }

    /**
     Whether the node variables should be treated as being observed.
     */
    public final void setCausalObservability(CausalObservability value) {
        // Setting the current value returns without validating or notifying the network.
        if (value == this.causalObservability) {
            return;
        }
        // perform validation
        for (Variable v : this.variables) {
            validateCausalObservability(v, value);
        }
        CausalObservability old = this.causalObservability;
        this.causalObservability = value;
        Network network = getNetwork();
        if (network != null) {
            // The network receives the previous value, because the field already holds the new
            // one.
            network.onCausalObservabilityChanged(this, old);
        }
    }

    /**
     Distribution options associated with this node.
     */
    public final NodeDistributionOptions getDistributionOptions() {
        return distributionOptions;
    }

    /**
     The bounds of the node in a graphical representation.
     */
    public final Bounds getBounds() {
        return bounds;
    }

    /**
     The bounds of the node in a graphical representation.
     */
    public final void setBounds(Bounds value) {
        // Zero coordinates and sizes are allowed; only negative values are rejected.
        if (value==null) {
            throw new NullPointerException();
        }
        if(value.getX()<0 || value.getY()<0 || value.getHeight()<0 || value.getWidth()<0){
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        this.bounds = value;
    }

    /**
     Name of the node.
     */
    @Override
    public final String toString()
    {
        // A node built with no name prints as an empty string rather than null.
        if(this.name == null){
            return "";
        }
        return this.name;
    }

    /**
     * Both copy() and every constructor run this, so it must rebuild all owned collections. The
     * variables are built before distributions, so if that step calls back into clearDistributions
     * it finds distributions still null and returns early.
     */
    private void init(List<Variable> variables) {
        this.distributionOptions = new NodeDistributionOptions(this);
        this.links = new NodeLinkCollection(this, new ArrayList<Link>());
        this.linksIn = new NodeLinkCollection(this, new ArrayList<Link>());
        this.linksOut = new NodeLinkCollection(this, new ArrayList<Link>());
        this.variables = new NodeVariableCollection(this, variables);
        this.distributions = new NodeDistributions(this);
        this.groups = new NodeGroupCollection(this, null);
        this.customProperties = new CustomPropertyCollection(this);
    }

    final void onStatesCollectionChanged(StateCollection sender, int index, State oldState, State newState, CollectionAction action, boolean isEndOfDelta) {
        // Within a batch of state changes, distributions are cleared only once, at the end, but
        // the network is told about every change.
        if (isEndOfDelta){
            // clear old distributions
            clearDistributions(false);
        }
        if (network!=null){
            network.onStatesCollectionChanged(sender, index, oldState, newState, action, isEndOfDelta);
        }
    }

    final void clearDistributions(boolean undoable) {
        if (this.distributions == null){
            return; // constructing
        }
        // remove this node distribution
        this.distributions.clearDistributions(0,undoable);
        // remove connecting distributions
        for(int i=0, size = linksOut.size();i<size;++i){
            Link link = linksOut.get(i);
            NodeDistributions distributions = link.getTo().getDistributions();
            distributions.clearDistributions(link.getTemporalOrder(),undoable);
        }
    }

    /**
     Creates a new probability distribution for the node for the specified temporal order, without setting it into the node.
     */

    public final Distribution newDistribution(int temporalOrder){
        return newDistribution(new NodeDistributionKey(temporalOrder, null));
    }

    /**
     Creates a new probability distribution for the node for the specified key, without setting it into the node.
     */
    public final Distribution newDistribution(NodeDistributionKey key){
        return newDistribution(key, NodeDistributionKind.PROBABILITY);
    }

    /**
     Creates a new distribution of the specified kind for the node without setting it into the node.
     */
    public final Distribution newDistribution(NodeDistributionKind kind){
        return newDistribution(NodeDistributionKey.getDefault(), kind);
    }

    /**
     Creates a new distribution of the specified kind for the node and key, without setting it into the node.
     */
    public final Distribution newDistribution(NodeDistributionKey key, NodeDistributionKind kind){
        return newDistribution(key, kind, null);
    }

    /**
     Creates a new distribution for the node without setting it into the node.
     If an expression is given, the distribution is generated from that expression.
     */
    public final Distribution newDistribution(final NodeDistributionKey key, final NodeDistributionKind kind, final DistributionExpression expression)
    {
        return generateDistribution(key, kind, expression,
                variables ->  new Table(variables),
                variables -> new CLGaussian(variables)
        );
    }

    /**
     Generates a distribution for the node, using the supplied factories for discrete and continuous distributions.
     */
    final Distribution generateDistribution(final NodeDistributionKey key, final NodeDistributionKind kind, final DistributionExpression expression, ContextFunction<List<VariableContext>, Table> tableFactory, ContextFunction<List<VariableContext>, CLGaussian> gaussianFactory){

        // Capacity is grown for the key's order before validation, so it grows even when the
        // request then throws.
        this.distributions.ensureCapacity(key.getOrder());
        // Only a node whose single variable is a function is rejected here.
        if (this.variables.size() == 1 && this.variables.get(0).getKind() == VariableKind.FUNCTION) {
            throw new UnsupportedOperationException("Distributions are not applicable for function nodes.");
        }
        if (key.getRelatedNode() != null){
            // This also passes when neither this node nor the related node belongs to a network.
            if (this.network != key.getRelatedNode().getNetwork()){
                throw new IllegalArgumentException(String.format("Related node [%s] does not belong to the same network.", key.getRelatedNode().getName()));
            }
        }
        // Noisy nodes need a related node (a parent, or this node for the leak); every other node
        // must leave it null.
        if (this.distributionOptions.getNoisyType() != NoisyType.NONE){
            // noisy nodes use one distribution per parent plus a leak distribution
            if (key.getRelatedNode() == null){
                throw new IllegalArgumentException("A noisy node is specified using multiple distributions.  One for each parent and a leak distribution.  Set the related node property to a parent, or set it to the current node to set the leak distribution.");
            }
        }else{
            if (key.getRelatedNode()!=null){
                throw new IllegalArgumentException("The related node should only be used when setting distributions on a noisy node.");
            }
        }

        if (expression != null)
        {

            final TableExpression te = expression instanceof TableExpression ? (TableExpression)expression : null;
            if (te == null) {
                throw new IllegalArgumentException("Expressions of type [" + expression + "] not supported.");
            }

            return DistributionGenerator.fromExpression(this.getNetwork(), this, key, kind, te);
        }

        // In experience distributions the parent variables are heads; in every other kind they are
        // tails.
        HeadTail headTail = HeadTail.TAIL;
        if (kind == NodeDistributionKind.EXPERIENCE){
            headTail = HeadTail.HEAD;
        }

        if (this.distributionOptions.getNoisyType() != NoisyType.NONE){
            // Noisy nodes support order 0 only.
            if (key.getOrder()>0){
                throw new UnsupportedOperationException("Temporal orders greater than 0 are not supported for noisy nodes.");
            }
            if (key.getRelatedNode() == this){
                // leak distribution over this node's variables
                final List<VariableContext> variables = new ArrayList<>();
                boolean continuous = false;
                // For any kind other than probability the leak distribution gets no variables, so
                // it is always a table.
                if (kind == NodeDistributionKind.PROBABILITY){
                    for(Variable v:this.variables){
                        if (v.getValueType() == VariableValueType.CONTINUOUS){
                            continuous = true;
                        }
                        variables.add(new VariableContext(v));
                    }
                }
                Distribution distribution;
                if (continuous){
                    distribution = gaussianFactory.invoke(variables);
                }else{
                    distribution = tableFactory.invoke(variables);
                }
                return distribution;
            }else{
                // parent distribution
                final List<VariableContext> variables = new ArrayList<>();
                // for the parent variable
                boolean continuous = false;
                // Parent variables come first, then, for probability only, this node's variables
                // as heads.
                for(Variable v:key.getRelatedNode().getVariables()){
                    if (v.getValueType() == VariableValueType.CONTINUOUS){
                        continuous = true;
                    }
                    variables.add(new VariableContext(v, headTail));
                }
                if (kind == NodeDistributionKind.PROBABILITY){
                    // plus this node
                    for(Variable v:this.variables){
                        if (v.getValueType() == VariableValueType.CONTINUOUS){
                            continuous = true;
                        }
                        variables.add(new VariableContext(v, HeadTail.HEAD));
                    }
                }
                Distribution distribution;
                if (continuous){
                    distribution = gaussianFactory.invoke(variables);
                }else{
                    distribution = tableFactory.invoke(variables);
                }
                // A factory may return null, in which case null is returned unchanged.
                if (distribution != null){
                    if (distribution instanceof CLGaussian){
                        normalizeGaussian((CLGaussian)distribution);
                    }else{
                        if (kind == NodeDistributionKind.PROBABILITY){
                            // Only noisy probability tables get special initial values; experience
                            // starts at 0 and fading at 1.
                            NoisyTableHelper.initialize(distribution.getTable(), this, variables);
                        }
                        if (kind == NodeDistributionKind.EXPERIENCE){
                            distribution.getTable().setAll(0d);
                        }else if (kind == NodeDistributionKind.FADING){
                            distribution.getTable().setAll(1d);
                        }
                    }
                }
                return distribution;
            }
        }

        // Only incoming links whose temporal order does not exceed the requested order contribute.
        // For order 2, links of order 0, 1 and 2 count, and a link of order 1 passes its parent
        // with -1.
        int order = key.getOrder();

        final int count = this.linksIn.size();
        final List<VariableContext> variables = new ArrayList<VariableContext>();
        boolean continuous = false;
        for (int i = 0; i<count;++i){
            Link link = this.linksIn.get(i);
            if (link.getTemporalOrder()<=order){
                final Node cause = link.getFrom();
                // initial nodes only contribute at order 0
                if (cause.getTemporalType() != TemporalType.INITIAL || order == 0 ){

                    final NodeVariableCollection vars = cause.getVariables();
                    for(int k=0,size2=vars.size();k<size2;++k){
                        final Variable v = vars.get(k);
                        if (v.getValueType() == VariableValueType.CONTINUOUS){
                            continuous = true;
                        }
                        final Integer causeOrder = NetworkHelper.getOrder(v, -link.getTemporalOrder());
                        variables.add(new VariableContext(v, causeOrder, headTail));
                    }
                }
            }
        }
        // This node's own variables are heads and appear only in probability distributions; other
        // kinds hold parent variables alone.
        if (kind == NodeDistributionKind.PROBABILITY) {
            for (int k = 0, size2 = this.variables.size(); k < size2; ++k) {
                final Variable v = this.variables.get(k);
                final Integer causeOrder = NetworkHelper.getOrder(v);
                if (v.getValueType() == VariableValueType.CONTINUOUS) {
                    continuous = true;
                }
                variables.add(new VariableContext(v,causeOrder, HeadTail.HEAD));
            }
        }
        Distribution distribution;
        if (continuous){
            // Any continuous variable makes the result a CLGaussian, which is supported only for
            // probability.
            if (kind != NodeDistributionKind.PROBABILITY){
                throw new UnsupportedOperationException(String.format("The kind requested [%s] is not currently supported for distributions with continuous variables.", kind));
            }
            final CLGaussian g = gaussianFactory.invoke(variables);
            normalizeGaussian(g);
            distribution = g;
        }else{
            final Table table = tableFactory.invoke(variables);
            // The table factory may return null; a probability table keeps whatever values the
            // factory gave it.
            if (table != null){
                if (kind == NodeDistributionKind.EXPERIENCE){
                    table.setAll(0d);
                }
                else if (kind == NodeDistributionKind.FADING){
                    table.setAll(1d);
                }
            }
            distribution = table;
        }
        return distribution;
    }

    /**
     * A factory may return null, so null is tolerated.
     */
    private static void normalizeGaussian(CLGaussian distribution){
        if (distribution == null) {
            return;
        }

        // All-tail variables arise, for example, in a noisy FADING parent distribution over a
        // continuous parent; filling with 1 matches the 1-filled fading tables.
        boolean copyOnly = true;
        final VariableContextCollection variables = distribution.getTable().getSortedVariables();
        for(int i=0;i<variables.size();++i){
            VariableContext vc = variables.get(i);
            if (vc.isHead()){
                copyOnly = false;
                break;
            }
        }
        if (copyOnly){
            // no head variables, so set every entry to 1
            distribution.getTable().setAll(1d);
        }
    }

    /**
     Creates a new probability distribution for the node at temporal order zero, without setting it into the node.
     */

    public final Distribution newDistribution()
    {
        return newDistribution(0);
    }

    /**
     The zero temporal order distribution stored.
     */
    public final Distribution getDistribution()
    {
        // Noisy nodes store one distribution per parent plus a leak, so there is no single full
        // distribution to return.
        if (this.distributionOptions.getNoisyType()!= NoisyType.NONE){
            throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
        }
        return this.distributions.get(0);
    }

    /**
     The zero temporal order distribution stored.
     */

    public final void setDistribution(Distribution value)
    {
        if (this.distributionOptions.getNoisyType()!= NoisyType.NONE){
            throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
        }else {
            final Distribution existing = distributions.get(0);
            // Setting the same instance that is already stored does nothing.
            if (existing == value) {
                return;
            }

            distributions.set(new NodeDistributionKey(0, null), value);
        }
    }

    /**
     Distributions associated with this node.
     <para>
     During construction, the NodeDistributions property may be null.
     </para>
     */
    public final NodeDistributions getDistributions(){
        return this.distributions;
    }

    /**
     The name of the node. If <see cref="P:com.selreto.Network.SyncNodeVariableName"/> is true, the node contains only one variable
     and that variable has the node's name, then renaming the node also renames the variable.
     */
    public final String getName(){
        return this.name;
    }

    /**
     The name of the node. If <see cref="P:com.selreto.Network.SyncNodeVariableName"/> is true, the node contains only one variable
     and that variable has the node's name, then renaming the node also renames the variable.
     */

    public final void setName(String value){
        // Null-safe comparison; setting the current name, including null, does nothing.
        if (this.name == null ? value == null : (this.name.equals(value))){
            return;
        }
        boolean setSingleVariableName = false;
        // The variable follows the node only when the node has exactly one variable and that
        // variable's name currently equals the node's name, both null included.
        if (Network.getSyncNodeVariableName() && this.variables.size() == 1){
            setSingleVariableName = this.variables.get(0).getName() == null ? this.name == null : this.variables.get(0).getName().equals(this.name);
        }
        // Both names are validated before anything changes, so a rejected name leaves the node and
        // its variable unchanged.
        if(this.network != null){
            this.network.getNodes().validateName(value);
            if (setSingleVariableName){
                this.network.getVariables().validateName(value);
            }
        }
        if (this.network != null){
            // The network is told before the field changes, so it still sees the old name beside
            // the new one.
            this.network.getNodes().onNodeNameChanged(this, this.name, value);
        }
        this.name = value;
        // The variable is renamed after the node, using the name already checked against the
        // network's variables.
        if (setSingleVariableName){
            this.variables.get(0).setName(value);
        }
    }

    /**
     A description the node.
     */
    public final String getDescription(){
        return this.description;
    }

    /**
     A description the node.
     */

    public final void setDescription(String value){
        if(this.description == null ? value == null : (this.description.equals(value))){
            return;
        }
        this.description = value;
    }

    /**
     The <see cref="Network"/> this node is part of, or null if not part of a network.
     */
    public final Network getNetwork(){

        return this.network;
    }

    /**
     * Package-private: only code in this package attaches or detaches the node, and it does so
     * without any checks.
     */
    final void setNetwork(Network value){
        this.network = value;
    }

    /**
     Returns links associated with this node.
     */
    public final NodeLinkCollection getLinks(){
        return this.links;
    }

    /**
     The variables contained in this node.
     */
    public final NodeVariableCollection getVariables(){
        return this.variables;
    }

    /**
     Returns links from other nodes into this node.
     <seealso cref="Link.getFrom()"/>
     */
    public final NodeLinkCollection getLinksIn(){
        return this.linksIn;
    }

    /**
     Returns links from this node to other nodes.
     <seealso cref="Link.getTo()"/>
     */
    public final NodeLinkCollection getLinksOut(){
        return this.linksOut;
    }

    /**
     * -1 while the node belongs to no network.
     */
    public final int getIndex(){
        return this.index;
    }

    final void setIndex(int value){
        this.index = value;
    }
}
