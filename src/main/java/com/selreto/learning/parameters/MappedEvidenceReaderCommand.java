/*
 * Creates MappedEvidenceReader instances. Each reads through the wrapped command's reader into a
 * fresh DefaultEvidence for the network and copies the values to the mapped variables.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class MappedEvidenceReaderCommand implements EvidenceReaderCommand {

    private Map<Variable,Variable> variableMap;
    private List<Variable> variables;
    private EvidenceReaderCommand command;
    private Network network;
    private HashSet<Variable> stateVariables;

    public MappedEvidenceReaderCommand(EvidenceReaderCommand command, Network network, List<Variable> variables, Map<Variable,Variable> variableMap, HashSet<Variable> stateVariables){
        this.command = command;
        this.variableMap = variableMap;
        this.variables = variables;
        this.network = network;

        // the given state variables are not used
        this.stateVariables = null;

    }

    /**
     * Each call opens a new wrapped reader and a new source evidence. The state-variable set
     * passed here is null, so the reader never takes its state-mapping branches.
     */
    @Override
    public final EvidenceReader executeReader() {
        return new MappedEvidenceReader(command.executeReader(), new DefaultEvidence(network), variables, variableMap, stateVariables);
    }
}
