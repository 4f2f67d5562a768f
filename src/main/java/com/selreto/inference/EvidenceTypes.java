package com.selreto.inference;

/**
 * The evidence type and intervention type of a variable, at a time or without one.
 */
public final class EvidenceTypes {

    private EvidenceType evidenceType = EvidenceType.NONE;
    private InterventionType interventionType = InterventionType.NONE;

    public final EvidenceType getEvidenceType() {
        return evidenceType;
    }

    public final void setEvidenceType(EvidenceType value) {
        evidenceType = value;
    }

    public final InterventionType getInterventionType() {
        return interventionType;
    }

    public final void setInterventionType(InterventionType value) {
        interventionType = value;
    }
}
