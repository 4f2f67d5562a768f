package com.selreto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * <b>Network</b> represents a complete Bayesian network model and exposes methods and properties used for creation, editing, saving, and loading.
 */
public final class Network implements Cloneable
{
    /**
     * Captured when the class is initialized, so the trial period runs from that moment, not from
     * each network's creation.
     */
    static final private Date startTime = new Date();

    /**
     * Static, so this setting is shared by every network in the process.
     */
    private static boolean syncNodeVariableName = false;
    
    /**
     * Throws if the session is not licensed and the trial session has expired.
     */
    public static void validateTrialSession() {
        // A valid license skips the time check entirely.
        if (License.getIsValid()) {
            return;
        }
        
        Date now = new Date();
        
        long elapsed = now.getTime() - startTime.getTime();
        
        double elapsedSeconds = (double)elapsed / 1000;
        
        double elapsedMinutes = elapsedSeconds / 60;
        
        final double maxMinutes = 120.0;
        
        // Only strictly more than 120 minutes fails. For example, 7,260,000 ms elapsed is 121
        // minutes and throws.
        if (elapsedMinutes > maxMinutes) {
            throw new IllegalStateException("This trial session has expired." + System.getProperty("line.separator") + "Each trial session is limited to 120" + " minutes.");
        }
    }

    private String name;
    private String description;
    
    private boolean isInternal = false;
    
    /**
     * Gets whether the network is marked as internal.
     */
    public final boolean getIsInternal() {
        return isInternal;
    }

    public final void setIsInternal(boolean value) {
        this.isInternal = value;
    }
    
    private NetworkNodeCollection nodes;
    private NetworkLinkCollection links;
    private NetworkVariableCollection variables;
    
    /**
     * Weak keys let monitors be garbage collected. WeakReference compares by identity, so adding
     * the same monitor twice stores two entries and it is notified twice. ConcurrentHashMap allows
     * entries to be removed while iterating.
     */
    private ConcurrentHashMap<WeakReference<NetworkMonitor>,Object> monitors = new ConcurrentHashMap<WeakReference<NetworkMonitor>,Object>();
    
    /**
     * null means not yet computed. An empty network starts as both a DAG and a tree, and node or
     * link changes reset both to null.
     */
    private Boolean dagCache = true;
    private Boolean treeCache = true;
    
    private CustomPropertyCollection customProperties;
    
    /**
     * Gets the custom properties.
     */
    public final CustomPropertyCollection getCustomProperties() {
        return customProperties;
    }
    
    private NetworkNodeGroupCollection nodeGroups;

    /**
     * Gets the node groups.
     */
    public final NetworkNodeGroupCollection getNodeGroups() {
        return nodeGroups;
    }

    static public boolean getSyncNodeVariableName() {
        return Network.syncNodeVariableName;
    }
    
    static public void setSyncNodeVariableName(boolean value) {
        Network.syncNodeVariableName = value;
    }
    
    /**
     * Method used to create a cloned copy of the network.
     * @return a cloned copy of the network.
     */
    public final Network copy()
    {
        Network network;
        try
        {
            // Object.clone copies fields shallowly, so every collection and the monitor map are
            // replaced below; otherwise the copy would share them with this network. The copy
            // starts with no monitors.
            network = (Network)this.clone();
        } catch (CloneNotSupportedException e)
        {
            // can not happen
            throw new UnsupportedOperationException();
        }
        
        network.monitors = new ConcurrentHashMap<WeakReference<NetworkMonitor>,Object>();
        network.nodes = new NetworkNodeCollection(network);
        network.links = new NetworkLinkCollection(network);
        network.variables = new NetworkVariableCollection(network);
        network.customProperties = new CustomPropertyCollection(network);
        network.nodeGroups = new NetworkNodeGroupCollection(network);
        
        for (CustomProperty customProperty : customProperties)
        {
            CustomProperty cloned = customProperty.copy();
            network.customProperties.add(cloned);
        }
        
        for (NodeGroup nodeGroup : nodeGroups)
        {
            NodeGroup cloned = nodeGroup.copy();
            network.nodeGroups.add(cloned);
        }
        
        // Holds both directions: original to clone and clone to original.
        Map<Variable,Variable> variableMap = new HashMap<Variable,Variable>(variables.size());
        
        // Nodes are added in their original order, so each clone sits at the same index as its
        // source. Links and distribution keys below are remapped by that index.
        for (Node node : nodes)
        {
            Node clonedNode = node.copy();
            network.getNodes().add(clonedNode);
            
            for (int i = 0; i < node.getVariables().size(); i++)
            {
                variableMap.put(node.getVariables().get(i),clonedNode.getVariables().get(i));
                variableMap.put(clonedNode.getVariables().get(i),node.getVariables().get(i));
            }
        }
        
        for (Link link : links)
        {
            Link clonedLink = link.copy(network.getNodes().get(link.getFrom().getIndex()), network.getNodes().get(link.getTo().getIndex()), link.getTemporalOrder());
            network.getLinks().add(clonedLink);
            
        }
        
        // Distributions are copied only after every link exists in the copy, so each cloned node
        // already has its links when its distributions are created.
        for (Node node : nodes)
        {
            Node clonedNode = network.getNodes().get(node.getIndex());
            
            for (Map.Entry<NodeDistributionKey, Distribution> kvp : node.getDistributions().entrySet())
            {
                NodeDistributionKey key = kvp.getKey();
                // A related node is remapped to the clone at the same index, and a null related
                // node stays null.
                NodeDistributionKey clonedKey = new NodeDistributionKey(
                    key.getOrder(),
                    key.getRelatedNode() == null ? null : network.nodes.get(key.getRelatedNode().getIndex()));
                
                // Each kind is copied independently, and a kind with neither an expression nor a
                // distribution is left unset.
                Network.copyDistribution(node, clonedNode, key, clonedKey,NodeDistributionKind.PROBABILITY,variableMap);
                Network.copyDistribution(node, clonedNode, key, clonedKey, NodeDistributionKind.EXPERIENCE,variableMap);
                Network.copyDistribution(node, clonedNode, key, clonedKey, NodeDistributionKind.FADING,variableMap);
                
            }
        }
                
        return network;
    }
    
    /**
     * An expression, when present, is copied instead of the distribution values for that key and
     * kind.
     */
    static private void copyDistribution(Node node, Node clonedNode,NodeDistributionKey key, NodeDistributionKey clonedKey, NodeDistributionKind kind, Map<Variable,Variable> variableMap)
    {
        if (!clonedNode.getDistributions().canUpdate(clonedKey)) {
            
            // distributions that cannot be updated are skipped
            return;
        }
        
        DistributionExpression expression = node.getDistributions().getExpressions().get(key,kind);
        
        if (expression != null) {
            clonedNode.getDistributions().getExpressions().set(clonedKey,kind,(DistributionExpression)expression.copy());
            return;
        }
        
        Distribution distribution = node.getDistributions().get(key,kind);
        
        if (distribution != null)
        {
            Distribution clonedDistribution = clonedNode.newDistribution(clonedKey,kind);
            NetworkHelper.copyDistributionValues(distribution, clonedDistribution,variableMap);
            clonedNode.getDistributions().set(clonedKey,kind, clonedDistribution);
        }
    }
    
    /**
     * Initializes a new unnamed instance of the <b>Network</b> class.
     */
    public Network()
    {
        this((String)null);
    }
    
    /**
     * Initializes a new named instance of the <b>Network</b> class.
     * @param name the name of the network.
     */
    public Network(String name)
    {
        this.name = name;
        
        this.nodes = new NetworkNodeCollection(this);
        
        this.links = new NetworkLinkCollection(this);
        
        this.variables = new NetworkVariableCollection(this);
        
        this.customProperties = new CustomPropertyCollection(this);
        
        this.nodeGroups = new NetworkNodeGroupCollection(this);
        
    }
    
    /**
     * Returns the collection of <b>Node</b> objects owned by the network.
     * 
     */
    public final NetworkNodeCollection getNodes()
    {
        return nodes;
    }

    /**
     * Returns the collection of <b>Variable</b> objects owned by the network.
     *
     */
    public final NetworkVariableCollection getVariables()
    {
        return variables;
    }
    
    
    /**
     * Gets the collection of <b>Link</b> objects owned by the network.
     */
    public final NetworkLinkCollection getLinks()
    {
        return links;
    }
    
    
    /**
     * Gets or sets the name of the network.
     */
    public final String getName()
    {
    	return name;
    }
    
    public final void setName(String value)
    {
        // Equal values, including both null, leave the name untouched.
        if (name == null ? value == null : name.equals(value))
        {
            return;
        }
        name = value;
    }
    
    /**
     * Gets or sets the description of the network.
     */
    public final String getDescription()
    {
    	return description;
    }
    
    public final void setDescription(String value)
    {
        if (description == null ? value == null : description.equals(value))
        {
            return;
        }
        description = value;
    }
    
    //region "Load and Save"
    
    /**
     * Returns a representation of the network as a <c>String</c>.
     * This can later be loaded using <c>LoadFromString</c>.
     */
    public final String saveToString(String charSetName) throws XMLStreamException
    {
		ByteArrayOutputStream str = new ByteArrayOutputStream();
		// save always encodes UTF-8; charSetName only controls how those bytes are decoded into
		// the returned string.
		save(str);
		
		ByteArrayInputStream str2 = new ByteArrayInputStream(str.toByteArray());
		return NetworkHelper.readString(str2, charSetName);     
    }
    
    /**
     * Returns a representation of the network as a <c>String</c>.
     * This can later be loaded using <c>LoadFromString</c>.
     */
    public final String saveToString() throws XMLStreamException
    {
    	return saveToString("UTF-8");
    }
    
    /**
     * Loads the network from a String using the given character set.
     */
    public final void loadFromString(String value, String charSetName) throws UnsupportedEncodingException, XMLStreamException
    {
        // The string is encoded with charSetName, while load parses the resulting bytes as UTF-8.
        ByteArrayInputStream str = new ByteArrayInputStream(value.getBytes(charSetName));
        
        load(str);
     
    }
    
    /**
     * Loads the network from a String.
     * Uses UTF-8.
     */
    public final void loadFromString(String value) throws UnsupportedEncodingException, XMLStreamException
    {
        loadFromString(value, "UTF-8");
    }
    

    /**
     * Saves the network to the supplied <c>OutputStream</c>.
     * Uses UTF-8 as the character set.
     * @param output the stream to write to.
     */
    public final void save(OutputStream output) throws XMLStreamException
    {
    	NetworkHelper.checkLicense();
    	
    	if (output == null) {
			throw new NullPointerException("output");
		}
    	
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        
        
        XMLStreamWriter writer = factory.createXMLStreamWriter(output,"UTF-8");
        
        NetworkHelper.writeNetwork(this, writer);
   
        // Flushing pushes the buffered XML into output. The stream is not closed here and stays
        // owned by the caller.
        writer.flush();
        
    }
    
    /**
     * Saves the network to the file path specified in <c>path</c> parameter.
     * @param path the file path.
     */
    public final void save(String path) throws IOException, XMLStreamException
    {
    	// Checked before the file is opened, so a failing check creates no file.
    	NetworkHelper.checkLicense();
    	OutputStream stream = null;
    	try {
    		stream = new BufferedOutputStream(new FileOutputStream(path));
    		save(stream);
    	} finally {
    		if (stream != null) {
    			stream.close();
    		}
    	}
    }
    
    /**
     * Loads a network from the file path specified in <c>path</c> parameter.
     */
    public final void load(String path) throws IOException, XMLStreamException
    {
    	InputStream stream = null;
    	try {
    		stream = new  BufferedInputStream(new FileInputStream(path));
    		
    		load(stream);
    		
    	} finally {
    		if (stream != null) {
				stream.close();
			}
    	}
    }
    
    /**
     * Loads a network from the <c>InputStream</c> passed to this method.
     */
    public final void load(InputStream input) throws XMLStreamException
    {
    	if (input == null) {
			throw new NullPointerException("input");
		}
    	
    	
    	// clear
    	getNodes().clear();
		
		getCustomProperties().clear();
		
		getNodeGroups().clear();
		
		// 	we will reset the network name and description
		name = null;
		description = null;
		
		// we will reset the dag cache
		dagCache = null;
		treeCache = null;
		
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // do not resolve DTDs or external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        
        XMLStreamReader reader = factory.createXMLStreamReader(input, "UTF-8");
        	
        // dagCache is recomputed below from the loaded structure, while treeCache stays null until
        // isTree is first called.
        NetworkHelper.readNetwork(this, reader);
        
        // cache the DAG result after loading
        dagCache  = isDag();
    }


	/**
     * Validates the network.
     * @param options the validation options.
     */
	public final void validate(ValidationOptions options)
    {
        int nodeCount = nodes.size();
        int linkCount = links.size();

        // A network with no nodes and no links is valid.
        if (nodeCount == 0 && linkCount == 0)
        {
            return;
        }
        for (int i = 0; i < nodeCount; i++)
        {
        	
            Node node = nodes.get(i);
            
            NodeVariableCollection variables = node.getVariables();
			int varCount = variables.size();

			if (varCount == 0)
			{
				throw new InvalidNetworkException(String.format("Node [%s] has zero variables.", node.getName()));
			}

			// The null-distribution scan runs only when isDistributionEmpty reports false for the
			// node.
			boolean nullDistribution = NetworkHelper.isDistributionEmpty(node,false);
            
			if (!options.getAllowNullDistributions() && ! nullDistribution)
			{
				for (Distribution distribution : node.getDistributions().values())
				{
					if (distribution == null)
					{
						throw new InvalidNetworkException(String.format("Node [%s] has a null distribution.", node.getName()));
					}
				}
        	}
			
			for (int v = 0; v < varCount; v++)
            {
            	Variable variable = variables.get(v);
            	
            	// States are checked before variable.validate(), so a variable without states gets
            	// this node-level message.
            	if (variable.getStates().size() == 0)
                {
                     throw new InvalidNetworkException(String.format("Node [%s] has no states defined for one or more variables.", node.getName()));
                }
            	
            	variable.validate();
            	
            	if (!options.getAllowNullFunctions() && (variable.getKind() == VariableKind.FUNCTION &&   variable.getFunction() == null))
                {
                    throw new InvalidNetworkException(String.format("Variable [%s] has a null function.", variable.getName()));
                }
            	
            	// Function text is validated whenever it is present, even when null functions are
            	// allowed.
            	if (variable.getFunction() != null) {
            		
            		NetworkHelper.validateFunction(variable.getFunction().getText());
            	}
            }
        }
        
        // The DAG check runs after all per-node checks and may use the cached result.
        if (!isDag())
        {
        	throw new InvalidNetworkException("The network is not a Directed Acyclic Graph (DAG).");
        }
    }

    /**
     * Returns <c>true</c> if the <b>Network</b> is a Directed Acyclic Graph (DAG).
     */
    public final boolean isDag()
    {
        // Computed lazily and kept until a node or link change, or a load, resets it.
        if (dagCache == null)
        {
            dagCache = Dag.isDag(this);
        	}
        
        return dagCache;
        }
    
    
    /**
     * Returns <c>true</c> if the <b>Network</b> is a Tree.
     */
    public final boolean isTree()
    {
        if (treeCache == null)
            {
            // Computed lazily and reset by node and link changes and by load.
            treeCache = NetworkHelper.isTree(nodes,nodes.size());
            }
            
            return treeCache;
        }
    
    /**
     * Adds a <b>NetworkMonitor</b> to the network.
     * The supplied monitor will receive notifications of changes to the network.
     * References to {@code monitor} are weak, i.e. the monitor can be
     * automatically garbage collected if there are no other references.
     * No exception is raised if this <b>NetworkMonitor</b> references has already been added.
     */
    public final void addMonitor(NetworkMonitor monitor)
    {
    	if (monitor == null) {
			throw new NullPointerException("monitor");
		}
        
        // clear any dead refs
        for (java.util.Map.Entry<WeakReference<NetworkMonitor>, Object> kvp : monitors.entrySet())
        {
            WeakReference<NetworkMonitor> monitorReference = kvp.getKey();
            NetworkMonitor currentMonitor = monitorReference.get();
            if (currentMonitor == null)
            {
                monitors.remove(monitorReference);
            }
        }

        // A new WeakReference never equals an existing one, so this always adds an entry.
        monitors.put(new WeakReference<NetworkMonitor>(monitor),Boolean.TRUE);

    }
    
    /**
     * Removes a <b>NetworkMonitor</b> from the network.
     * @param monitor the monitor to remove.
     */
    public final void removeMonitor(NetworkMonitor monitor)
    {
    	if (monitor == null) {
			throw new NullPointerException("monitor");
		}
    	
    	if (monitors.size() == 0)
        {
            return;
        }
        
        // Every entry for this monitor, compared by identity, is removed along with any collected
        // ones.
        for (java.util.Map.Entry<WeakReference<NetworkMonitor>, Object> kvp : monitors.entrySet())
        {
            WeakReference<NetworkMonitor> monitorReference = kvp.getKey();
            
            NetworkMonitor currentMonitor = monitorReference.get();
            
            if (currentMonitor == null)
            {
                monitors.remove(monitorReference);
            } else if (currentMonitor == monitor)
            {
                monitors.remove(monitorReference);
            }
        }

        
    }

	final void onLinkCollectionChanged(
			final int index,
			final Link newLink, final Link oldLink,
			final CollectionAction action,final boolean beforeChange)
	{
		// clear any caches
		dagCache = null;
		treeCache = null;
		
		// Caches are cleared before monitors run, so a monitor calling isDag or isTree gets a
		// recomputed result.
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				t.linkCollectionChange(index, newLink, oldLink, action, beforeChange);
			}
		});
				
	}
	
	private void notifyMonitors(IndexCallback<NetworkMonitor> callback)
	{
		if (monitors.size() == 0)
        {
            return;
        }
        
        // Dead references are pruned here too. Notification follows map iteration order, not the
        // order in which monitors were added.
        for (java.util.Map.Entry<WeakReference<NetworkMonitor>, Object> kvp : monitors.entrySet())
        {
            WeakReference<NetworkMonitor> monitorReference = kvp.getKey();
            
            NetworkMonitor currentMonitor = monitorReference.get();
            
            if (currentMonitor == null)
            {
                monitors.remove(monitorReference);
                
            } else
            {
                // there is a monitor
                
                // exceptions thrown by a monitor are ignored so that the remaining monitors are still notified
                try
                {
                	callback.invoke(currentMonitor);
                } catch (Exception e)
                {
                }
            }
        }

	}
	
	/**
	 * The node's current noisy type is read when each monitor runs and passed as the new value, so
	 * this is called once the node has stored the new type, with the old one as value.
	 */
	final void onNoisyNodeTypeChanged(final Node node, final NoisyType value) {
		
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				t.noisyNodeTypeChanged(node, node.getDistributionOptions().getNoisyType(), value);
			}
		});
		
	}
	
	/**
	 * The same ordering rule applies: call this once the node has stored the new causal
	 * observability, with the old one as value.
	 */
	final void onCausalObservabilityChanged(final Node node, final CausalObservability value) {
		
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				t.causalObservabilityChanged(node, node.getCausalObservability(), value);
			}
		});
		
	}
	
	/**
	 * The same ordering rule applies: call this once the link has stored the new noisy order, with
	 * the old one as value.
	 */
	final void onNoisyOrderChanged(final Link link, final NoisyOrder value) {
		
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				t.noisyOrderChanged(link, link.getNoisyOrder(), value);
			}
		});
		
	}
	

	final void onNodeCollectionChanged(final int index, final Node newNode,final Node oldNode, final CollectionAction action,final boolean beforeChange)
	{
		// clear any caches
		dagCache = null;
		treeCache = null;
		
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				t.nodeCollectionChange(index, newNode, oldNode, action, beforeChange);
			}
		});

	}

	final void onVariableCollectionChanged(final int index,final Variable newVariable, final Variable oldVariable, final CollectionAction action, final boolean beforeChange)
	{
		
		// Unlike node and link changes, variable changes leave the DAG and tree caches intact.
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				t.variableCollectionChange(index, newVariable, oldVariable, action, beforeChange);
			}
		});

	}

	final void onStatesCollectionChanged(final StateCollection statesCollection, final int index, final State newState, final State oldState, final CollectionAction action,final boolean beforeChange)
	{
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				// The variable is looked up from the state collection when each monitor runs.
				t.statesCollectionChange(statesCollection.getVariable(), index, newState, oldState, action, beforeChange);
			}
		});

	}
    

	final void onDistributionChanged(final Node node, final NodeDistributionKey key,final  NodeDistributionKind kind,final Distribution newDistribution, final Distribution oldDistribution) 
	{
		notifyMonitors(new IndexCallback<NetworkMonitor>() {

			@Override
			public void invoke(NetworkMonitor t) {
				t.distributionChanged(node,key,kind, newDistribution, oldDistribution);
			}
		});
		
	}
	

}
