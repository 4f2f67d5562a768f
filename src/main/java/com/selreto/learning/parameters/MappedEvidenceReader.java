/*
 * Reads one record from a wrapped EvidenceReader into a private Evidence over the source
 * variables, then copies it into the caller's Evidence under the mapped destination variables.
 * Only variables in the given list are copied, and the record weight is passed across unchanged.
 * Hard values, per-time hard values and soft state vectors are carried over, and variables with no
 * evidence are skipped. When a destination is in the state-variable set, hard values are set as
 * the state found by value, and soft evidence is refused.
 */
package com.selreto.learning.parameters;

import com.selreto.Variable;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class MappedEvidenceReader implements EvidenceReader {

    private EvidenceReader reader;
    private Evidence evidence;
    private Map<Variable,Variable> variableMap;
    private List<Variable> variables;
    private HashSet<Variable> stateVariables;

    public MappedEvidenceReader(EvidenceReader reader, Evidence evidence, List<Variable> variables, Map<Variable,Variable> variableMap, HashSet<Variable> stateVariables){
        this.reader = reader;
        this.variables = variables;
        this.evidence = evidence;
        this.variableMap = variableMap;
        this.stateVariables = stateVariables;
    }

    @Override
    public final boolean read(Evidence evidence, ReadOptions options) {

        // If the options do not mark the evidence as cleared, the caller's evidence is cleared
        // here. Otherwise the private evidence is cleared before the wrapped read.
        if(options.getCleared() == false ){
            evidence.clear();
        }

        if(options.getCleared() == true ){
            this.evidence.clear();
        }

        // Values are copied only when the wrapped reader returns true, and that same flag is
        // returned to the caller.
        boolean eof = reader.read(this.evidence, options);

        if(eof){
            Evidence e = this.evidence;
            List<Variable> variables = this.variables;
            Map<Variable,Variable> map = this.variableMap;
            HashSet<Variable> stateVariables = this.stateVariables;

            // The caller's evidence is cleared again so that it holds only the mapped values from
            // this record.
            evidence.clear();
            evidence.setWeight(e.getWeight());

            for(Variable source : variables){

                Variable dest = map.get(source);

                EvidenceTypes types = e.getEvidenceTypes(source);

                switch (types.getEvidenceType()){
                    case HARD:
                        // Hard values are read as a Double and written to dest without a time.
                        Double value = e.get(source);
                        if(stateVariables != null && stateVariables.contains(dest) ){
                            evidence.setState(
                                    dest.findStateByValue(value),
                                    null, types.getInterventionType());
                        }else{
                            evidence.set(dest, value, null, types.getInterventionType());
                        }
                        break;
                    case TEMPORAL:
                        // Each time step from 0 up to the source's max time is checked; a max time
                        // of 2 visits 0, 1 and 2, and only non-null hard values are copied.
                        int maxTime = e.getMaxTime(source);
                        for(int time = 0; time <= maxTime; time++ ){

                            EvidenceTypes temporalTypes = e.getEvidenceTypes(source, time);

                            if( temporalTypes.getEvidenceType() ==  EvidenceType.HARD ){
                                value = e.get(source, time);
                                if(value != null) {
                                    if(stateVariables != null && stateVariables.contains(dest) ) {
                                        evidence.setState(
                                                dest.findStateByValue(value),
                                                null, temporalTypes.getInterventionType());
                                    }else{
                                        evidence.set(dest, value, time, temporalTypes.getInterventionType());
                                    }
                                }
                            }else if( temporalTypes.getEvidenceType() ==  EvidenceType.SOFT ){
                                // Soft evidence with a DO intervention is not copied; it throws
                                // IllegalStateException here and in the non-temporal case.
                                if(temporalTypes.getInterventionType() == InterventionType.DO ){
                                    throw new IllegalStateException("Copy temporal soft evidence with interventions not implemented.");
                                }

                                if(stateVariables != null && stateVariables.contains(dest)){
                                    throw new UnsupportedOperationException();
                                }else{
                                    // The state vector is sized to the source's state count and
                                    // written to dest at the same time step.
                                    double[] values = new double[source.getStates().size()];
                                    e.getStates(source, values, time);
                                    evidence.setStates(dest, values, time);
                                }
                            }else{
                                throw new IllegalStateException();
                            }
                        }
                        break;
                    case SOFT:
                        if(stateVariables != null && stateVariables.contains(dest)){
                            throw new UnsupportedOperationException();
                        }else{
                            if(types.getInterventionType() == InterventionType.DO ){
                                throw new IllegalStateException("Copy soft evidence with interventions not implemented.");
                            }
                            double[] values = new double[source.getStates().size()];
                            e.getStates(source, values );
                            evidence.setStates(dest, values );
                        }
                        break;
                    case NONE:
                        // ignore
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }

            }
        }


        return eof;
    }

    /**
     * Closing the mapped reader closes the wrapped reader.
     */
    @Override
    public final void close() {
        reader.close();
    }
}
