/*
 * Checks the node lists given to causal queries. Lists must not be null or empty, nodes must be
 * contemporal, belong to one network and have no function variables, and the treatment, outcome,
 * evidence and unobserved groups must not overlap. Adjustment sets must also stay clear of
 * evidence and child nodes. The static checks return nothing and fail only by throwing at the
 * first violation: NullPointerException for a missing list, IllegalArgumentException for bad
 * input, and UnsupportedOperationException for unsupported features. So when several problems
 * apply, the order of the checks decides which error the caller sees. The one instance method maps
 * keyword spellings to CausalExpressionContext values through a per-instance cache and reports the
 * result both as a boolean and through a Ref.
 */
package com.selreto.causal;

import com.selreto.CausalObservability;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class CausalArgumentChecks
{
    /**
     * Memo for isKeyword, shared by every call on the same instance. It holds one entry per
     * distinct alias ever looked up, and ordinary names are stored as NONE so they also skip the
     * switch the next time. Entries are never removed.
     */
    private Map<String, CausalExpressionContext> keywordCache = new HashMap<>();

    /**
     * Throws at the first adjustment node, in list order, that is also in treatments; an empty
     * adjustment list passes. Membership is a HashSet lookup, so it follows CausalNode's equals
     * and hashCode. description only fills the message: with description "treatments" the error
     * reads "Adjustment node [...] cannot also be in [treatments]." with the node's toString in
     * the first brackets.
     */
    public static void checkNodeSubset(HashSet<CausalNode> treatments, List<CausalNode> adjustment, String description)
    {
        for (CausalNode node : adjustment)
        {
            if (treatments.contains(node))
            {
                throw new IllegalArgumentException("Adjustment node [" + node.toString() + "] cannot also be in [" + description + "].");
            }
        }
    }

    /**
     * Same loop as checkNodeSubset but with front-door wording. The private four-argument overload
     * further down differs from this one only in parameter count and message.
     */
    public static void checkDisjoint(HashSet<CausalNode> treatments, List<CausalNode> frontDoorNodes, String description)
    {
        for (CausalNode node : frontDoorNodes)
        {
            if (treatments.contains(node))
            {
                throw new IllegalArgumentException("Front-door node [" + node.toString() + "] cannot also be in [" + description + "].");
            }
        }
    }

    /**
     * Checks each node in list order: its temporal type first, then its network membership, then,
     * unless allowFunction is set, the value types of its variables. A temporal node from a
     * foreign network therefore reports the temporal error. argument is used only to name the list
     * in the function-variable message, and every call in this class passes allowFunction as
     * false.
     */
    private static void checkContemporal(List<CausalNode> nodes, Network network, boolean allowFunction, String argument)
    {
        for (CausalNode causalNode : nodes)
        {
            Node node = causalNode.getNode();
            if (node.getTemporalType() != TemporalType.CONTEMPORAL)
            {
                throw new UnsupportedOperationException("Temporal nodes not currently supported.");
            }

            // A node with no network gets its own message here; otherwise, for a non-null network,
            // the reference comparison below would report it as coming from a different network.
            if (node.getNetwork() == null)
            {
                throw new IllegalArgumentException("Node [" + node.getName() + "] does not belong to a network.");
            }
            else if (node.getNetwork() != network)
            {
                throw new IllegalArgumentException("Nodes belong to different networks.");
            }

            if (!allowFunction)
            {
                // Scans every variable of the node and throws at the first FUNCTION one; a node
                // with no variables passes.
                for (Variable variable : node.getVariables())
                {
                    if (variable.getValueType() == VariableValueType.FUNCTION)
                    {
                        throw new UnsupportedOperationException(argument + " does not support function variables.");
                    }
                }
            }
        }
    }

    /**
     * The steps run in this order: null checks, emptiness checks, per-node checks on treatments,
     * outcomes and nonTreatmentEvidence, pairwise disjointness, the unobserved gate, and then the
     * checks on unobserved nodes. outcomes may never be empty, while treatments may be empty only
     * when allowEmptyTreatments is set. An empty treatment set makes every disjointness check
     * against it pass trivially. The method returns normally only when all checks pass.
     */
    public static void checkCausalArguments(Network network, List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> unobserved, List<CausalNode> nonTreatmentEvidence, boolean allowEmptyTreatments, boolean allowUnobserved)
    {
        // Each null list is rejected up front with its parameter name as the message. Without
        // this, the loops below would fail with an unnamed NullPointerException.
        if (treatments == null) throw new NullPointerException("treatments");
        if (outcomes == null) throw new NullPointerException("outcomes");
        if (nonTreatmentEvidence == null) throw new NullPointerException("nonTreatmentEvidence");
        if (unobserved == null) throw new NullPointerException("unobserved");

        // Example: with allowEmptyTreatments false, treatments [] throws here. With it true, the
        // call goes on with an empty treatment set.
        if (!allowEmptyTreatments && treatments.size() <= 0)
        {
            throw new IllegalArgumentException("treatments cannot be empty.");
        }

        if (outcomes.size() <= 0)
        {
            throw new IllegalArgumentException("outcomes cannot be empty.");
        }

        // The node checks run before the sets are built, so a temporal or foreign-network node is
        // reported ahead of any overlap error.
        checkContemporal(treatments, network, false, "treatments");
        checkContemporal(outcomes, network, false, "outcomes");
        checkContemporal(nonTreatmentEvidence, network, false, "nonTreatmentEvidence");

        // Hash sets let each disjointness check test membership per element instead of scanning
        // the other list.
        HashSet<CausalNode> treatmentSet = CausalUtils.toNodeSet(treatments);

        HashSet<CausalNode> nonTreatmentSet = CausalUtils.toNodeSet(nonTreatmentEvidence);

        // Example: treatments [A] and outcomes [B, A] pass B, then throw at A with "[treatments]
        // cannot contain items in [outcomes].".
        checkDisjoint(treatmentSet,outcomes, "treatments", "outcomes");
        checkDisjoint(treatmentSet,nonTreatmentEvidence, "treatments", "nonTreatmentEvidence");

        // This gate comes before the unobserved nodes are examined. When unobserved nodes are not
        // allowed, a non-empty list fails with UnsupportedOperationException even if its nodes
        // would otherwise be valid.
        if (!allowUnobserved)
        {
            if (unobserved.size() > 0)
            {
                // The message is built from CausalObservability's simple class name and its
                // UNOBSERVED constant.
                throw new UnsupportedOperationException("This algorithm does not support [" + CausalObservability.class.getSimpleName() + "] = [" + CausalObservability.UNOBSERVED + "].");
            }
        }

        checkDisjoint(nonTreatmentSet,outcomes, "nonTreatmentEvidence", "outcomes");
        // Unobserved nodes get the same contemporal, network and function-variable checks as the
        // other lists, and are then tested against treatments and nonTreatmentEvidence.
        checkContemporal(unobserved, network, false, "unobserved");
        checkDisjoint(treatmentSet,unobserved, "treatments", "unobserved");
        checkDisjoint(nonTreatmentSet,unobserved, "nonTreatmentEvidence", "unobserved");
    }

    /**
     * Private overload used by checkCausalArguments; Java tells it apart from the public one by
     * its four parameters. The message names disjointSet's list first and listToCheck's list
     * second.
     */
    private static void checkDisjoint(HashSet<CausalNode> disjointSet, Iterable<CausalNode> listToCheck, String disjointListParameterName, String listToCheckName)
    {
        for (CausalNode node : listToCheck)
        {
            if (disjointSet.contains(node))
            {
                throw new IllegalArgumentException("[" + disjointListParameterName + "] cannot contain items in [" + listToCheckName + "].");
            }
        }
    }

    /**
     * Rejects any node that has a function variable. A discrete or continuous node throws when
     * evidence is not allowed in general and the node is listed in evidenceNodes. Any other
     * value type throws without a message.
     */
    public static void checkNodes(List<CausalNode> nodes, List<CausalNode> evidenceNodes, boolean allowEvidenceInGeneral, boolean allowEmpty, boolean checkTreatments, boolean checkNonTreatmentEvidence, boolean checkFrontDoor, String parameterName)
    {
        // A null list fails with parameterName alone as the message.
        if (nodes == null) throw new NullPointerException(parameterName);

        // An empty list is rejected only when allowEmpty is false; otherwise an empty list passes
        // with no further checks.
        if (!allowEmpty && nodes.size() == 0) throw new IllegalArgumentException(parameterName + " cannot be empty.");

        // evidenceNodes must be non-null, because the set copy constructor throws
        // NullPointerException on null.
        HashSet<CausalNode> evidenceNodesSet = new HashSet<>(evidenceNodes);

        // Every variable of every node is checked and the first offending one throws. For example,
        // a node with a discrete variable and then a function variable passes the discrete one and
        // fails on the function one, in getVariables order.
        for (CausalNode causalNode : nodes)
        {
            Node node = causalNode.getNode();
            for (Variable variable : node.getVariables())
            {
                VariableValueType valueType = variable.getValueType();
                switch (valueType)
                {
                    case FUNCTION:
                        throw new UnsupportedOperationException(parameterName + " cannot contain function variables.");
                    case DISCRETE:
                    case CONTINUOUS:
                        if (!allowEvidenceInGeneral && evidenceNodes != null)
                        {
                            // Membership is tested per node, but the message names the variable
                            // being checked at that moment, which is the node's first discrete or
                            // continuous variable.
                            if (evidenceNodesSet.contains(causalNode))
                            {
                                throw new IllegalArgumentException("Variable [" + variable.getName() + "] cannot have " + "non-treatment evidence.");
                            }
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }
    }

    /**
     * Copies evidenceNodes and childrenNodes into hash sets; the set constructor throws
     * NullPointerException if either is null. It then throws at the first adjustment-set node, in
     * getNodes order, that is found in either set. A match in the children set gets the same
     * evidence wording as a match in the evidence set.
     */
    public static void checkAdjustmentSet(List<CausalNode> evidenceNodes, List<CausalNode> childrenNodes, AdjustmentSet adjustmentSet, String childrenName)
    {
		HashSet<CausalNode> evidenceNodesSet = new HashSet<>(evidenceNodes);

		HashSet<CausalNode> childrenNodesSet = new HashSet<>(childrenNodes);

		for (AdjustmentSetNode adjustmentNode : adjustmentSet.getNodes())
		{
			// The adjustment node is rebuilt as a CausalNode from its node and time so that it can
			// be looked up in sets of CausalNode. A match therefore needs a node and time that
			// CausalNode's equals treats as equal.
			CausalNode identifierNode = new CausalNode(adjustmentNode.getNode(), adjustmentNode.getTime());

			// this check prevents adjusting on an element that may have evidence on itself.
			if (evidenceNodesSet.contains(identifierNode) || childrenNodesSet.contains(identifierNode))
			{
				String error = "Evidence is set on [" + adjustmentNode.getNode().getName() + "] so node cannot also be included in an adjustment set";

				// childrenName is appended in brackets only when it is non-empty. For example,
				// "children" gives "...adjustment set [children]." while null or "" gives
				// "...adjustment set.".
				if (!CausalUtils.isNullOrEmpty(childrenName))
				{
					error += " [" + childrenName + "]";
				}

				error += ".";

				throw new IllegalArgumentException(error);
			}
		}
    }

    /**
     * Returns true when alias is one of the keyword spellings below, and false otherwise. Either
     * way, type.value ends up holding the resolved CausalExpressionContext, which is NONE for a
     * non-keyword. Example: "int" gives true and INT_KEYWORD, while "x" gives false and NONE. type
     * must be non-null, because the finally block writes to it.
     */
    boolean isKeyword(String alias, Ref<CausalExpressionContext> type)
    {
        CausalExpressionContext cachedType = type.value;
        try
        {
            // HashMap.get returns null on a miss, and the assignment keeps a hit, so aliases seen
            // before skip the switch entirely.
            if ((cachedType = keywordCache.get(alias)) == null)
            {
                // not cached yet, so resolve the keyword and remember the result
                CausalExpressionContext keyword;
                // Matching is exact and case-sensitive: "Int" or " int" fall through to default
                // and resolve to NONE. A null alias makes the string switch throw
                // NullPointerException.
                switch (alias)
                {
                    case "bool":
                        keyword = CausalExpressionContext.BOOL_KEYWORD;
                        break;
                    case "byte":
                        keyword = CausalExpressionContext.BYTE_KEYWORD;
                        break;
                    case "sbyte":
                        keyword = CausalExpressionContext.S_BYTE_KEYWORD;
                        break;
                    case "short":
                        keyword = CausalExpressionContext.SHORT_KEYWORD;
                        break;
                    case "ushort":
                        keyword = CausalExpressionContext.U_SHORT_KEYWORD;
                        break;
                    case "int":
                        keyword = CausalExpressionContext.INT_KEYWORD;
                        break;
                    case "uint":
                        keyword = CausalExpressionContext.U_INT_KEYWORD;
                        break;
                    case "long":
                        keyword = CausalExpressionContext.LONG_KEYWORD;
                        break;
                    case "ulong":
                        keyword = CausalExpressionContext.U_LONG_KEYWORD;
                        break;
                    case "double":
                        keyword = CausalExpressionContext.DOUBLE_KEYWORD;
                        break;
                    case "float":
                        keyword = CausalExpressionContext.FLOAT_KEYWORD;
                        break;
                    case "decimal":
                        keyword = CausalExpressionContext.DECIMAL_KEYWORD;
                        break;
                    case "string":
                        keyword = CausalExpressionContext.STRING_KEYWORD;
                        break;
                    case "char":
                        keyword = CausalExpressionContext.CHAR_KEYWORD;
                        break;
                    case "void":
                        keyword = CausalExpressionContext.VOID_KEYWORD;
                        break;
                    case "object":
                        keyword = CausalExpressionContext.OBJECT_KEYWORD;
                        break;
                    case "typeof":
                        keyword = CausalExpressionContext.TYPE_OF_KEYWORD;
                        break;
                    case "sizeof":
                        keyword = CausalExpressionContext.SIZE_OF_KEYWORD;
                        break;
                    case "null":
                        keyword = CausalExpressionContext.NULL_KEYWORD;
                        break;
                    case "true":
                        keyword = CausalExpressionContext.TRUE_KEYWORD;
                        break;
                    case "false":
                        keyword = CausalExpressionContext.FALSE_KEYWORD;
                        break;
                    case "if":
                        keyword = CausalExpressionContext.IF_KEYWORD;
                        break;
                    case "else":
                        keyword = CausalExpressionContext.ELSE_KEYWORD;
                        break;
                    case "while":
                        keyword = CausalExpressionContext.WHILE_KEYWORD;
                        break;
                    case "for":
                        keyword = CausalExpressionContext.FOR_KEYWORD;
                        break;
                    case "foreach":
                        keyword = CausalExpressionContext.FOR_EACH_KEYWORD;
                        break;
                    case "do":
                        keyword = CausalExpressionContext.DO_KEYWORD;
                        break;
                    case "switch":
                        keyword = CausalExpressionContext.SWITCH_KEYWORD;
                        break;
                    case "case":
                        keyword = CausalExpressionContext.CASE_KEYWORD;
                        break;
                    case "default":
                        keyword = CausalExpressionContext.DEFAULT_KEYWORD;
                        break;
                    case "lock":
                        keyword = CausalExpressionContext.LOCK_KEYWORD;
                        break;
                    case "try":
                        keyword = CausalExpressionContext.TRY_KEYWORD;
                        break;
                    case "throw":
                        keyword = CausalExpressionContext.THROW_KEYWORD;
                        break;
                    case "catch":
                        keyword = CausalExpressionContext.CATCH_KEYWORD;
                        break;
                    case "finally":
                        keyword = CausalExpressionContext.FINALLY_KEYWORD;
                        break;
                    case "goto":
                        keyword = CausalExpressionContext.GOTO_KEYWORD;
                        break;
                    case "break":
                        keyword = CausalExpressionContext.BREAK_KEYWORD;
                        break;
                    case "continue":
                        keyword = CausalExpressionContext.CONTINUE_KEYWORD;
                        break;
                    case "return":
                        keyword = CausalExpressionContext.RETURN_KEYWORD;
                        break;
                    case "public":
                        keyword = CausalExpressionContext.PUBLIC_KEYWORD;
                        break;
                    case "private":
                        keyword = CausalExpressionContext.PRIVATE_KEYWORD;
                        break;
                    case "internal":
                        keyword = CausalExpressionContext.INTERNAL_KEYWORD;
                        break;
                    case "protected":
                        keyword = CausalExpressionContext.PROTECTED_KEYWORD;
                        break;
                    case "static":
                        keyword = CausalExpressionContext.STATIC_KEYWORD;
                        break;
                    case "readonly":
                        keyword = CausalExpressionContext.READ_ONLY_KEYWORD;
                        break;
                    case "sealed":
                        keyword = CausalExpressionContext.SEALED_KEYWORD;
                        break;
                    case "const":
                        keyword = CausalExpressionContext.CONST_KEYWORD;
                        break;
                    case "fixed":
                        keyword = CausalExpressionContext.FIXED_KEYWORD;
                        break;
                    case "stackalloc":
                        keyword = CausalExpressionContext.STACK_ALLOC_KEYWORD;
                        break;
                    case "volatile":
                        keyword = CausalExpressionContext.VOLATILE_KEYWORD;
                        break;
                    case "new":
                        keyword = CausalExpressionContext.NEW_KEYWORD;
                        break;
                    case "override":
                        keyword = CausalExpressionContext.OVERRIDE_KEYWORD;
                        break;
                    case "abstract":
                        keyword = CausalExpressionContext.ABSTRACT_KEYWORD;
                        break;
                    case "virtual":
                        keyword = CausalExpressionContext.VIRTUAL_KEYWORD;
                        break;
                    case "event":
                        keyword = CausalExpressionContext.EVENT_KEYWORD;
                        break;
                    case "extern":
                        keyword = CausalExpressionContext.EXTERN_KEYWORD;
                        break;
                    case "ref":
                        keyword = CausalExpressionContext.REF_KEYWORD;
                        break;
                    case "out":
                        keyword = CausalExpressionContext.OUT_KEYWORD;
                        break;
                    case "in":
                        keyword = CausalExpressionContext.IN_KEYWORD;
                        break;
                    case "is":
                        keyword = CausalExpressionContext.IS_KEYWORD;
                        break;
                    case "as":
                        keyword = CausalExpressionContext.AS_KEYWORD;
                        break;
                    case "params":
                        keyword = CausalExpressionContext.PARAMS_KEYWORD;
                        break;
                    case "__arglist":
                        keyword = CausalExpressionContext.ARG_LIST_KEYWORD;
                        break;
                    case "__makeref":
                        keyword = CausalExpressionContext.MAKE_REF_KEYWORD;
                        break;
                    case "__reftype":
                        keyword = CausalExpressionContext.REF_TYPE_KEYWORD;
                        break;
                    case "__refvalue":
                        keyword = CausalExpressionContext.REF_VALUE_KEYWORD;
                        break;
                    case "this":
                        keyword = CausalExpressionContext.THIS_KEYWORD;
                        break;
                    case "base":
                        keyword = CausalExpressionContext.BASE_KEYWORD;
                        break;
                    case "namespace":
                        keyword = CausalExpressionContext.NAMESPACE_KEYWORD;
                        break;
                    case "using":
                        keyword = CausalExpressionContext.USING_KEYWORD;
                        break;
                    case "class":
                        keyword = CausalExpressionContext.CLASS_KEYWORD;
                        break;
                    case "struct":
                        keyword = CausalExpressionContext.STRUCT_KEYWORD;
                        break;
                    case "interface":
                        keyword = CausalExpressionContext.INTERFACE_KEYWORD;
                        break;
                    case "enum":
                        keyword = CausalExpressionContext.ENUM_KEYWORD;
                        break;
                    case "delegate":
                        keyword = CausalExpressionContext.DELEGATE_KEYWORD;
                        break;
                    case "checked":
                        keyword = CausalExpressionContext.CHECKED_KEYWORD;
                        break;
                    case "unchecked":
                        keyword = CausalExpressionContext.UNCHECKED_KEYWORD;
                        break;
                    case "unsafe":
                        keyword = CausalExpressionContext.UNSAFE_KEYWORD;
                        break;
                    case "operator":
                        keyword = CausalExpressionContext.OPERATOR_KEYWORD;
                        break;
                    case "implicit":
                        keyword = CausalExpressionContext.IMPLICIT_KEYWORD;
                        break;
                    case "explicit":
                        keyword = CausalExpressionContext.EXPLICIT_KEYWORD;
                        break;
                    default:
                        // Anything not listed, including every ordinary identifier, maps to NONE,
                        // and NONE is what gets cached for it.
                        keyword = CausalExpressionContext.NONE;
                        break;
                }
                cachedType = keyword;
                keywordCache.put(alias, cachedType);
            }
            // NONE is the only non-keyword result, so this comparison is the whole answer.
            return cachedType != CausalExpressionContext.NONE;
        }
        finally
        {
            // Runs both after the return value is decided and when an exception is thrown, writing
            // cachedType into the Ref.
            type.value = cachedType;
        }
    }
}
