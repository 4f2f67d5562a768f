/*
 * Reads and writes named model entries through NameValuesReader and NameValuesWriter, and as an
 * instance holds a grid of ParameterSamplers built from a workspace's learned distributions. Each
 * static writer registers a callback with the writer that serializes one object into the supplied
 * stream. Each reader opens the named stream, loads it into a freshly constructed object and
 * closes it in finally. Checked XMLStreamException and IOException are rethrown as
 * RuntimeException throughout, so callers only see unchecked failures.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

class ModelFiles {
    /**
     * Stores value as UTF-8 bytes and flushes; DistributedParameterLearner uses it for its Phase
     * marker.
     */
    public static void writeString(String name, final String value, NameValuesWriter writer) {
        writer.write(name, stream -> {
            try {
                stream.write(value.getBytes("UTF-8"));
                stream.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    
    public static void writeModel(String name, NameValuesWriter writer, GlobalStatistics model) {
        
        writer.write(name, stream -> {
            try {
                model.write(stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Returns null where a parent configuration's distribution was null; for a node with no
     * learned distributions the row itself is null, so indexing it throws NullPointerException.
     */
    public ParameterSampler getCell(int nodeIndex, int parentConfiguration) {
        return cells[nodeIndex][parentConfiguration];
    }
    
    /**
     * A null list writes nothing at all, so no entry is created; otherwise the entry name is
     * always DistributionSpecifications.
     */
    public static void writeDistributionSpecifications(final List<DistributionSpecification> specifications, NameValuesWriter writer) {
        if (specifications == null) return;
        
        writer.write("DistributionSpecifications", stream -> {
            try {

                DistributionSpecification.write(specifications, stream);

            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        });
    }    
    
    public static Network readNetwork(final String name, NameValuesReader reader) {
        Network network = new Network();        
        // Starting from null lets the finally block tell whether read returned a stream before
        // closing it.
        InputStream stream = null;
        try {
            stream = reader.read(name);
            network.load(stream);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return network;
    }
    
    public static GlobalStatistics readModel(String name, final Network network, final DistributionSpecifications specifications, NameValuesReader reader) {
        GlobalStatistics model;        
        InputStream stream = null;
        try {
            stream = reader.read(name);
            // The model is constructed with a learnability test that asks
            // ParameterLearning.isLearnable, using the given specifications, about each node and
            // parent configuration; it is supplied before read is called.
            model = new GlobalStatistics(network,new DistributionCache(network),
                    (node, parentConfiguration) -> ParameterLearning.isLearnable(specifications,node,parentConfiguration.intValue()));
            
            model.read(stream);
            
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return model;
    }
    
    public static ParameterLearningOptions readOptions(String name, NameValuesReader reader) {
        // Starts from default-constructed options and loads the named stream into them.
        ParameterLearningOptions options = new ParameterLearningOptions();        
        InputStream stream = null;
        try {
            stream = reader.read(name);
            options.load(stream);
            
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return options;
    }
    
    public static void writeNetwork(String name, final Network network, NameValuesWriter writer) {
        
        writer.write(name, stream -> {
            try {
                
                network.save(stream);
                
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        });
        
    }

    public static void writeOptions(String name, final ParameterLearningOptions options, NameValuesWriter writer) {
        
        writer.write(name, stream -> {
            try {
                
                options.save(stream);
                
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        });
        
    }
    
    /**
     * The outer length is the network's node count; inner arrays exist only for nodes with learned
     * distributions.
     */
    private ParameterSampler[][] cells;
    
    // One sampler per learned distribution, indexed by node and then by parent configuration.
    public ModelFiles(final Network network, DistributionWorkspace workspace) {
        cells = new ParameterSampler[network.getNodes().size()][];
        
        // learnedDistributions needs at least one row per network node, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        final Distribution[][] dists = workspace.learnedDistributions;
        

        for (int i = 0; i < cells.length; i++) {
            if (dists[i] == null) continue;
            
            cells[i] = new ParameterSampler[dists[i].length];
            
            for (int j = 0; j < dists[i].length; j++) {
                Distribution distribution = dists[i][j];
                // A null distribution leaves its cell null instead of getting a sampler.
                if (distribution == null) continue;    
                cells[i][j] = new ParameterSampler(distribution);
            }
        }
    }
}
