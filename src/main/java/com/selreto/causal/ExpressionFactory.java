/*
 * The static methods build syntax nodes; each one either tags its node with one fixed kind or
 * checks the given kind against a set it accepts. An instance mirrors a Network as proxy objects
 * for its variables, nodes and links, and keeps maps from each original to its proxy. The
 * constructor builds the proxies in the order their references need: variables, then nodes, then
 * links, then each node's link sets, and finally each variable's node. Lookups by name go through
 * the network's collections and then through these maps.
 */
package com.selreto.causal;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ExpressionFactory
{
    public static AliasExpression qualifiedName(AbstractCausalNode left, Token dot, NamedDeclaration right) {

        return new AliasExpression(CausalExpressionContext.QUALIFIED_NAME, left, dot, right);
    }

    public static IdentifierName identifierName(Token identifier) {
        return new IdentifierName(CausalExpressionContext.IDENTIFIER_NAME, identifier);
    }

    public static InvocationExpression invocation(ExpressionBase expression, NodeTerm argumentList) {
        return new InvocationExpression(CausalExpressionContext.INVOCATION_EXPRESSION, expression, argumentList);
    }

    public static UnaryArgumentExpression elementAccess(ExpressionBase expression, NodeDistributionQuery argumentList) {
        return new UnaryArgumentExpression(ExpressionContext.ELEMENT_ACCESS_EXPRESSION, expression,argumentList);
    }

    /**
     * Only the two member-access kinds are accepted; any other kind throws
     * IllegalArgumentException("kind") and builds nothing.
     */
    public static MemberAccess memberAccess(CausalExpressionContext kind, ExpressionBase expression, Token operatorToken, NamedDeclaration name)
    {
        switch (kind) {
            case SIMPLE_MEMBER_ACCESS_EXPRESSION:
            case POINTER_MEMBER_ACCESS_EXPRESSION:

                return new MemberAccess(kind, expression, operatorToken, name);

        }
        throw new IllegalArgumentException("kind");
    }

    /**
     * The node receives variables.getFirst() rather than the list object itself; argumentList,
     * typeArgumentList, arrayRankSpecifier and bracketedArgumentList pass their lists the same
     * way.
     */
    public static ExpressionSyntax variableDeclaration(ExpressionNode type, NodeList<SyntaxNode> variables) {
        return new ExpressionSyntax(CausalExpressionContext.VARIABLE_DECLARATION, type, variables.getFirst());
    }

    public static TimeHolder keywordExpression(Token token) {
        return new TimeHolder(CausalExpressionContext.THIS_EXPRESSION, token);
    }

    public static NotExpression predefinedType(Token token) {
        return new NotExpression(CausalExpressionContext.PREDEFINED_TYPE, token);
    }

    /**
     * INDEX_EXPRESSION sits in its own branch but builds the same InExpression as the other eight
     * unary kinds. Any kind outside these nine throws IllegalArgumentException.
     */
    public static InExpression prefixUnary(CausalExpressionContext kind, Token operatorToken, ExpressionBase operand) {
        switch (kind) {
            case UNARY_PLUS_EXPRESSION:
            case UNARY_MINUS_EXPRESSION:
            case BITWISE_NOT_EXPRESSION:
            case LOGICAL_NOT_EXPRESSION:
            case PRE_INCREMENT_EXPRESSION:
            case PRE_DECREMENT_EXPRESSION:
            case ADDRESS_OF_EXPRESSION:
            case POINTER_INDIRECTION_EXPRESSION:
            {

                return new InExpression(kind, operatorToken, operand);
            }
            case INDEX_EXPRESSION:
            {
                return new InExpression(kind, operatorToken, operand);
            }
        }
        throw new IllegalArgumentException("kind");
    }

    /**
     * Accepts arithmetic, shift, logical, bitwise, comparison, is, as and coalesce kinds. Any
     * other kind, including the unary ones, throws IllegalArgumentException.
     */
    public static BinaryCausalExpression binaryExpression(CausalExpressionContext kind, ExpressionBase left, Token operatorToken, ExpressionBase right) {
        switch (kind) {
            case ADD_EXPRESSION:
            case SUBTRACT_EXPRESSION:
            case MULTIPLY_EXPRESSION:
            case DIVIDE_EXPRESSION:
            case MODULO_EXPRESSION:
            case LEFT_SHIFT_EXPRESSION:
            case RIGHT_SHIFT_EXPRESSION:
            case LOGICAL_OR_EXPRESSION:
            case LOGICAL_AND_EXPRESSION:
            case BITWISE_OR_EXPRESSION:
            case BITWISE_AND_EXPRESSION:
            case EXCLUSIVE_OR_EXPRESSION:
            case EQUALS_EXPRESSION:
            case NOT_EQUALS_EXPRESSION:
            case LESS_THAN_EXPRESSION:
            case LESS_THAN_OR_EQUAL_EXPRESSION:
            case GREATER_THAN_EXPRESSION:
            case GREATER_THAN_OR_EQUAL_EXPRESSION:
            case IS_EXPRESSION:
            case AS_EXPRESSION:
            case COALESCE_EXPRESSION:
            {
                return new BinaryCausalExpression(kind, left, operatorToken, right);
            }
        }
        throw new IllegalArgumentException("kind");
    }

    public static ConstantExpression emptyStatement(Token token) {
        // Some factories tag nodes with ExpressionContext constants, as here, and others with
        // CausalExpressionContext constants; the constructor of each node type fixes which one
        // applies.
        return new ConstantExpression(ExpressionContext.EMPTY_STATEMENT, token);
    }

    public static DistributionQueryExpression block(Token openBraceToken, NodeChain<PrimaryExpression> statements, Token closeBraceToken) {
        return new DistributionQueryExpression(CausalExpressionContext.BLOCK, openBraceToken, statements.getHead(), closeBraceToken);
    }

    public static UnaryCausalExpression caseSwitchLabel(Token keywordToken, ExpressionBase value, Token colonToken) {
        return new UnaryCausalExpression(CausalExpressionContext.CASE_SWITCH_LABEL, keywordToken, value, colonToken);
    }

    public static SpecialMath literalExpression(CausalExpressionContext kind, Token token) {
        // ARG_LIST_EXPRESSION is accepted alongside the literal kinds and builds the same
        // SpecialMath node.
        switch (kind) {
            case ARG_LIST_EXPRESSION:
            case NUMERIC_LITERAL_EXPRESSION:
            case STRING_LITERAL_EXPRESSION:
            case CHARACTER_LITERAL_EXPRESSION:
            case TRUE_LITERAL_EXPRESSION:
            case FALSE_LITERAL_EXPRESSION:
            case NULL_LITERAL_EXPRESSION:
            case DEFAULT_LITERAL_EXPRESSION:
            {
                return new SpecialMath(kind, token);
            }
        }
        throw new IllegalArgumentException("kind");
    }

    public static CausalStateDistribution argument(CausalVisitable nameColon, Token refKindKeyword, ExpressionBase expression) {
        return new CausalStateDistribution(CausalExpressionContext.ARGUMENT, nameColon, refKindKeyword, expression);
    }

    public static ArgumentExpression declarationExpression(ExpressionNode type, Statement designation) {
        return new ArgumentExpression(ExpressionContext.DECLARATION_EXPRESSION, type, designation);
    }

    public static PairedExpression conditionalAccess(ExpressionBase expression, Token operatorToken, ExpressionBase whenNotNull) {
        return new PairedExpression(ExpressionContext.CONDITIONAL_ACCESS_EXPRESSION, expression, operatorToken, whenNotNull);
    }

    public static ValueSource genericName(Token identifier, TypeArgumentList typeArgumentList) {
        return new ValueSource(CausalExpressionContext.GENERIC_NAME, identifier, typeArgumentList);
    }

    public static TypeArgumentList typeArgumentList(Token lessThanToken, NodeList<ExpressionNode> arguments, Token greaterThanToken) {
        return new TypeArgumentList(CausalExpressionContext.TYPE_ARGUMENT_LIST, lessThanToken,arguments.getFirst(), greaterThanToken);
    }

    public static NodeTerm argumentList(Token openParenToken, NodeList<CausalStateDistribution> arguments, Token closeParenToken) {

        return new NodeTerm(CausalExpressionContext.ARGUMENT_LIST, openParenToken, arguments.getFirst(), closeParenToken);
    }

    /**
     * The brackets and sizes of an array rank specifier, as in [,] or [3].
     */
    public static ParentSetQueryExpression arrayRankSpecifier(Token openBracketToken, NodeList<ExpressionBase> sizes, Token closeBracketToken) {
        return new ParentSetQueryExpression(CausalExpressionContext.ARRAY_RANK_SPECIFIER, openBracketToken, sizes.getFirst(), closeBracketToken);
    }

    public static NodeDistributionQuery bracketedArgumentList(Token openBracketToken, NodeList<CausalStateDistribution> arguments, Token closeBracketToken) {
        return new NodeDistributionQuery(CausalExpressionContext.BRACKETED_ARGUMENT_LIST, openBracketToken, arguments.getFirst(), closeBracketToken);
    }

    public static CausalVisitable nameColon(IdentifierName name, Token colonToken) {

        return new CausalVisitable(CausalExpressionContext.NAME_COLON, name, colonToken);
    }

    public static BinaryWithTail expressionStatement(ExpressionBase expression, Token semicolonToken) {
        return new BinaryWithTail(ExpressionContext.EXPRESSION_STATEMENT, expression, semicolonToken);
    }

    public static WrappedStatement equalsValueClause(Token equalsToken, ExpressionBase value) {
        return new WrappedStatement(ExpressionContext.EQUALS_VALUE_CLAUSE, equalsToken, value);
    }

    public static SyntaxNode variableDeclarator(Token identifier, NodeDistributionQuery argumentList, WrappedStatement initializer) {
        return new SyntaxNode(CausalExpressionContext.VARIABLE_DECLARATOR, identifier, argumentList, initializer);
    }

    /**
     * Proxies in network order; the constructor's final loop walks variableProxies to assign each
     * variable's node.
     */
    private List<VariableProxy> variableProxies = new ArrayList<VariableProxy>();
    private List<LinkProxy> linkProxies = new ArrayList<LinkProxy>();

    /**
     * Both directions are kept, so getVariableProxy and getVariable each take one HashMap lookup.
     */
    private Map<Variable,VariableProxy> variableToProxy = new HashMap<Variable, VariableProxy>();
    private Map<VariableProxy,Variable> proxyToVariable = new HashMap<VariableProxy,Variable>();

    private Map<Link,LinkProxy> linkToProxy = new HashMap<Link,LinkProxy>();
    private Map<LinkProxy,Link> proxyToLink = new HashMap<LinkProxy,Link>();

    /**
     * Nodes are mapped one way only; no method turns a NodeProxy back into its Node.
     */
    private Map<Node,NodeProxy> nodeToProxy = new HashMap<Node,NodeProxy>();
    private Network network;

    /**
     * A variable, node or link missing from the maps when another one refers to it gives a null
     * entry rather than an error. For example, a node whose variable is not in
     * network.getVariables() gets null in its proxy list.
     */
    public ExpressionFactory(Network network) {

        this.network = network;

        // create variable proxies
        for (Variable variable : network.getVariables())
        {
            VariableProxy variableProxy = new VariableProxy(variable);
            variableProxies.add(variableProxy);
            variableToProxy.put(variable,variableProxy);
            proxyToVariable.put(variableProxy,variable);
        }

        // create node proxies
        for (Node node : network.getNodes())
        {
            // This local shadows the field of the same name, so the field stays limited to the
            // proxies built in the first loop.
            List<VariableProxy> variableProxies = new ArrayList<VariableProxy>();

            for (Variable variable : node.getVariables())
                variableProxies.add(variableToProxy.get(variable));

            final NodeProxy nodeProxy = new NodeProxy(node, variableProxies);

            nodeToProxy.put(node,nodeProxy);
        }

        // create link proxies
        for (Link link : network.getLinks())
        {
            // Node proxies must already exist here, which is why links are handled after nodes.
            NodeProxy fromNodeProxy = nodeToProxy.get(link.getFrom());
            NodeProxy toNodeProxy = nodeToProxy.get(link.getTo());
            LinkProxy linkProxy = new LinkProxy(link, fromNodeProxy, toNodeProxy);
            linkProxies.add(linkProxy);
            linkToProxy.put(link,linkProxy);
            proxyToLink.put(linkProxy,link);
        }

        // assign links for node proxies
        for (Node node : network.getNodes())
        {
            // This local shadows the linkProxies field in the same way; the field is not changed.
            List<LinkProxy> linkProxies = new ArrayList<LinkProxy>();
            List<LinkProxy> linkProxiesIn = new ArrayList<LinkProxy>();
            List<LinkProxy> linkProxiesOut = new ArrayList<LinkProxy>();

            for (Link link : node.getLinks()){
                linkProxies.add(linkToProxy.get(link));
            }
            for (Link link : node.getLinksIn()){
                linkProxiesIn.add(linkToProxy.get(link));
            }
            for (Link link : node.getLinksOut()){
                linkProxiesOut.add( linkToProxy.get(link));
            }
            NodeProxy nodeProxy = nodeToProxy.get(node);
            // Each node proxy gets three separate views: all links, incoming links and outgoing
            // links.
            nodeProxy.Links = new NodeLinksProxy(nodeProxy, linkProxies);
            nodeProxy.LinksIn = new NodeLinksProxy(nodeProxy, linkProxiesIn);
            nodeProxy.LinksOut = new NodeLinksProxy(nodeProxy, linkProxiesOut);
        }

        // assign node's for variable proxies
        for (VariableProxy variableProxy : variableProxies)
        {
            Variable variable = proxyToVariable.get(variableProxy);
            NodeProxy nodeProxy = nodeToProxy.get(variable.getNode());

            variableProxy.Node = nodeProxy;
        }
    }

    public VariableProxy getVariableProxy(String name, boolean ignoreCase)
    {
        // The result is null when the name matches no variable or the match has no proxy.
        Variable variableSafe = network.getVariables().get(name, ignoreCase);
        return variableToProxy.get( variableSafe);
    }

    public VariableProxy getVariableProxy(Variable variable) {
        return variableToProxy.get(variable);
    }

    public NodeProxy getNodeProxy(String name, boolean ignoreCase)
    {
        // Returns null in the same cases as getVariableProxy by name.
        Node nodeSafe = network.getNodes().get(name, ignoreCase);
        return nodeToProxy.get(nodeSafe);
    }

    public Variable getVariable(VariableProxy variableProxy)
    {
        return proxyToVariable.get(variableProxy);
    }
}
