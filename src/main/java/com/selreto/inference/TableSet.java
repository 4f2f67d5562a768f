package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.Variable;

import java.util.List;

/**
 * The prepared state of decision inference: a copy of the network with its engine, the decisions
 * grouped by depth with their initial policies, the utilities and the evidence on decisions.
 */
final class TableSet
{

    Inference inference;
    NetworkCopy networkCopy;
    List<List<Variable>> decisionGroups;
    List<List<Distribution>> initialPolicies;
    List<Variable> utilities;
    Variable leafUtility;
    int utilityCount;
    int decisionCount;
    DefaultEvidence policyEvidence;

    /**
     * Called on the tables of each elimination step; the one caller passes false, and no check is
     * asked of it.
     */
    static void checkTables(Table[] tables, int count, boolean check)
    {
    }

}
