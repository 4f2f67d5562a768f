package com.selreto.inference;

import com.selreto.CollectionAction;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Evidence on a network's variables. Each variable has a record at its network index; the
 * variables with evidence are linked in the order their evidence was first set. Setting evidence
 * without a time clears the variable's evidence at times, and the reverse. The evidence follows
 * the network: it moves with its variable when variables are added or removed, goes with a
 * removed variable, and is cleared when its variable's states change.
 */
public final class DefaultEvidence implements Evidence {

    private final Network network;
    private final List<EvidenceEntry> items = new ArrayList<>();
    private final IntrusiveLinkedList<Integer> evidenced = new IntrusiveLinkedList<>();
    private final LogWeight weight = new LogWeight(1.0);
    /** The network holds its monitors weakly, so the evidence keeps its own. */
    private final EvidenceMonitor monitor;

    public DefaultEvidence(Network network) {
        this.network = network;
        for (Variable variable : network.getVariables()) {
            items.add(new EvidenceEntry(variable));
        }
        monitor = new EvidenceMonitor(network, this);
    }

    /**
     * Creates a copy of the evidence, on the same network.
     */
    public DefaultEvidence(Evidence other) {
        this(other.getNetwork());
        copy(other);
    }

    @Override
    public final Network getNetwork() {
        return network;
    }

    @Override
    public final int size() {
        return evidenced.count;
    }

    @Override
    public final void getVariables(Variable[] variables) {
        int n = 0;
        for (LinkedListNode<Integer> node = first(); node != null; node = node.getNext()) {
            variables[n++] = network.getVariables().get(node.value);
        }
    }

    @Override
    public final double getWeight() {
        return weight.getWeight();
    }

    @Override
    public final void setWeight(double value) {
        weight.setWeight(value);
    }

    @Override
    public final double getLogWeight() {
        return weight.getLogWeight();
    }

    @Override
    public final void setLogWeight(double value) {
        weight.setLogWeight(value);
    }

    @Override
    public final EvidenceType getEvidenceType(Variable variable) {
        return getEvidenceType(variable, null);
    }

    @Override
    public final EvidenceType getEvidenceType(Variable variable, Integer time) {
        EvidenceEntry item = items.get(variable.getIndex());
        return time == null ? item.evidenceType : item.stateHolder.getEvidenceType(time);
    }

    @Override
    public final EvidenceTypes getEvidenceTypes(Variable variable) {
        return getEvidenceTypes(variable, null);
    }

    @Override
    public final EvidenceTypes getEvidenceTypes(Variable variable, Integer time) {
        EvidenceEntry item = items.get(variable.getIndex());
        if (time != null) {
            return item.stateHolder.getEvidenceTypes(time);
        }
        EvidenceTypes types = new EvidenceTypes();
        types.setEvidenceType(item.evidenceType);
        types.setInterventionType(item.interventionType);
        return types;
    }

    @Override
    public final Double get(Variable variable) {
        return get(variable, null);
    }

    @Override
    public final Double get(Variable variable, Integer time) {
        EvidenceEntry item = items.get(variable.getIndex());
        return time == null ? item.cachedValue : item.stateHolder.getHardEvidence(time);
    }

    /**
     * Copies the hard values at count times from time on into values from offset on.
     *
     * @throws IllegalStateException the range passes the variable's latest time with evidence.
     */
    public final void get(Variable variable, Double[] values, int offset, int time, int count) {
        items.get(variable.getIndex()).stateHolder.getHardEvidenceRange(values, offset, time, count);
    }

    @Override
    public final Integer getState(Variable variable) {
        return getState(variable, null);
    }

    @Override
    public final Integer getState(Variable variable, Integer time) {
        Double value = get(variable, time);
        return value == null ? null : value.intValue();
    }

    @Override
    public final void getStates(Variable variable, double[] values) {
        getStates(variable, values, null);
    }

    @Override
    public final void getStates(Variable variable, double[] values, Integer time) {
        EvidenceEntry item = items.get(variable.getIndex());
        if (time != null) {
            item.stateHolder.fillEvidenceDistribution(values, time);
            return;
        }
        int count = variable.getStates().size();
        if (item.evidenceType == EvidenceType.SOFT) {
            System.arraycopy(item.values, 0, values, 0, count);
            return;
        }
        for (int n = 0; n < count; n++) {
            values[n] = item.evidenceType != EvidenceType.HARD || n == item.cachedValue.intValue() ? 1.0 : 0.0;
        }
    }

    @Override
    public final Integer getMaxTime() {
        Integer max = null;
        for (LinkedListNode<Integer> node = first(); node != null; node = node.getNext()) {
            Integer time = items.get(node.value).stateHolder.getLastEvidenceIndex();
            if (time != null && (max == null || time > max)) {
                max = time;
            }
        }
        return max;
    }

    @Override
    public final Integer getMaxTime(Variable variable) {
        return items.get(variable.getIndex()).stateHolder.getLastEvidenceIndex();
    }

    @Override
    public final void set(Variable variable, Double value) {
        set(variable, value, null, InterventionType.NONE);
    }

    @Override
    public final void set(Variable variable, Double value, Integer time) {
        set(variable, value, time, InterventionType.NONE);
    }

    /**
     * @throws IllegalArgumentException the variable is discrete and the value is not one of its
     *         state indexes.
     */
    @Override
    public final void set(Variable variable, Double value, Integer time, InterventionType interventionType) {
        if (value == null) {
            clear(variable, time);
            return;
        }
        checkValue(variable, value);
        EvidenceEntry item = prepare(variable, time);
        if (time == null) {
            item.cachedValue = value;
            item.evidenceType = EvidenceType.HARD;
            item.interventionType = interventionType;
        } else {
            item.stateHolder.setHardEvidence(value, time, interventionType);
        }
    }

    @Override
    public final void setState(State state) {
        setState(state, null, InterventionType.NONE);
    }

    @Override
    public final void setState(State state, Integer time) {
        setState(state, time, InterventionType.NONE);
    }

    @Override
    public final void setState(State state, Integer time, InterventionType interventionType) {
        set(state.getVariable(), (double) state.getIndex(), time, interventionType);
    }

    @Override
    public final void setState(Variable variable, int state) {
        set(variable, (double) state, null, InterventionType.NONE);
    }

    @Override
    public final void setState(Variable variable, int state, Integer time) {
        set(variable, (double) state, time, InterventionType.NONE);
    }

    @Override
    public final void setStates(Variable variable, double[] values) {
        setStates(variable, values, null);
    }

    @Override
    public final void setStates(Variable variable, double[] values, Integer time) {
        if (values == null) {
            clear(variable, time);
            return;
        }
        EvidenceEntry item = prepare(variable, time);
        if (time == null) {
            item.values = Arrays.copyOf(values, variable.getStates().size());
            item.evidenceType = EvidenceType.SOFT;
        } else {
            item.stateHolder.setSoftEvidence(values, time);
        }
    }

    @Override
    public final void clear() {
        for (LinkedListNode<Integer> node = first(); node != null; node = node.getNext()) {
            reset(items.get(node.value), network.getVariables().get(node.value));
        }
        evidenced.clear();
        weight.setWeight(1.0);
    }

    @Override
    public final void clear(Variable variable) {
        clear(variable, null);
    }

    @Override
    public final void clear(Variable variable, Integer time) {
        EvidenceEntry item = items.get(variable.getIndex());
        if (time != null) {
            item.stateHolder.removeEvidence(time);
            // The variable keeps its evidence at other times, or its evidence without a time.
            if (item.evidenceType != EvidenceType.TEMPORAL || item.stateHolder.getEvidenceCount() != 0) {
                return;
            }
        }
        reset(item, variable);
        if (item.positionIndex.list != null) {
            evidenced.remove(item.positionIndex);
        }
    }

    /**
     * Replaces this evidence with a copy of the other's, in the same order and with the same
     * weight.
     *
     * @param other a DefaultEvidence on the same network.
     */
    @Override
    public final void copy(Evidence other) {
        DefaultEvidence source = (DefaultEvidence) other;
        clear();
        for (LinkedListNode<Integer> node = source.first(); node != null; node = node.getNext()) {
            EvidenceEntry from = source.items.get(node.value);
            EvidenceEntry to = items.get(node.value);
            to.cachedValue = from.cachedValue;
            to.values = from.values == null ? null : from.values.clone();
            to.evidenceType = from.evidenceType;
            to.interventionType = from.interventionType;
            to.stateHolder = from.stateHolder.copy();
            evidenced.addLast(to.positionIndex);
        }
        // The weight is copied in the form it was set in, linear or log, so that it stays exact.
        LogWeight linear = new LogWeight(1.0);
        double value = source.weight.getWeight();
        if (value > 0) {
            linear.setWeight(value);
        }
        if (linear.equals(source.weight)) {
            weight.setWeight(value);
        } else {
            weight.setLogWeight(source.weight.getLogWeight());
        }
    }

    /**
     * Checks that a hard value fits the variable: null, any value of a continuous variable, or a
     * state index of a discrete one.
     *
     * @throws IllegalArgumentException the value is not a state index of the discrete variable.
     */
    static void checkValue(Variable variable, Double value) {
        if (value == null || variable.getValueType() != VariableValueType.DISCRETE) {
            return;
        }
        double index = value;
        if (index != Math.rint(index) || index < 0 || index >= variable.getStates().size()) {
            throw new IllegalArgumentException(String.format("Value [%s] is not a state index of variable [%s].", value, variable.getName()));
        }
    }

    /**
     * Called by the EvidenceMonitor after a variable is added to or removed from the network.
     */
    final void onVariableCollectionChanged(int index, Variable variable, CollectionAction action, boolean final_) {
        if (!final_) {
            return;
        }
        if (action == CollectionAction.ADD) {
            items.add(index, new EvidenceEntry(variable));
        } else {
            EvidenceEntry item = items.remove(index);
            if (item.positionIndex.list != null) {
                evidenced.remove(item.positionIndex);
            }
        }
        for (int n = index; n < items.size(); n++) {
            items.get(n).positionIndex.value = n;
        }
    }

    /**
     * Called by the EvidenceMonitor after a state is added to or removed from a variable.
     */
    final void onStatesCollectionChanged(Variable variable, int index, CollectionAction action, boolean final_) {
        if (final_) {
            clear(variable);
        }
    }

    /**
     * Makes ready to set evidence at the time: without a time, or on a variable without evidence
     * at times, the variable's evidence is cleared first. Links the variable if it had none.
     */
    private EvidenceEntry prepare(Variable variable, Integer time) {
        EvidenceEntry item = items.get(variable.getIndex());
        if (time == null || item.evidenceType != EvidenceType.TEMPORAL) {
            reset(item, variable);
        }
        if (time != null) {
            item.evidenceType = EvidenceType.TEMPORAL;
        }
        if (item.positionIndex.list == null) {
            evidenced.addLast(item.positionIndex);
        }
        return item;
    }

    /**
     * Clears a variable's record; the time-less intervention type of a temporal node's variable
     * is NOT_APPLICABLE.
     */
    private static void reset(EvidenceEntry item, Variable variable) {
        item.stateHolder.clear();
        item.cachedValue = null;
        item.values = null;
        item.evidenceType = EvidenceType.NONE;
        item.interventionType = variable.getNode() != null && variable.getNode().getTemporalType() == TemporalType.TEMPORAL
                ? InterventionType.NOT_APPLICABLE : InterventionType.NONE;
    }

    /**
     * Returns the variable first given evidence, or null.
     */
    private LinkedListNode<Integer> first() {
        return evidenced.head == null ? null : evidenced.head.next;
    }
}
