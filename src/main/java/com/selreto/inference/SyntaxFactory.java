/*
 * Static constructors for syntax nodes. Each method wraps its parts in a node class and stamps it
 * with a fixed TokenKind. Methods that take a kind first check it against the kinds that node
 * class may carry. List arguments arrive as a Cursor or SyntaxList and are turned into a list or a
 * raw node before construction. The distribution and children properties are plain instance state
 * that none of the static factory methods reads.
 */
package com.selreto.inference;

import java.util.List;

class SyntaxFactory {

    /**
     * The node kind is always QUALIFIED_NAME, with the left name, the dot token and the right part
     * stored in that order.
     */
    public static QualifiedNameSyntax qualifiedName(NameSyntax left, SyntaxToken dot, SeparatorToken right) {
        return new QualifiedNameSyntax(TokenKind.QUALIFIED_NAME,left, dot, right);
    }

    public static IdentifierNameSyntax identifierName(SyntaxToken identifier) {
        return new IdentifierNameSyntax(TokenKind.IDENTIFIER_NAME,identifier);
    }

    public static InvocationExpressionSyntax invocationExpression(ExpressionNode expression, ArgumentListSyntax argumentList) {
        return new InvocationExpressionSyntax(TokenKind.INVOCATION_EXPRESSION,expression, argumentList);
    }

    /**
     * The result is a BranchNode, and its bracketed list is the GroupNode shape that
     * bracketedArgumentList builds.
     */
    public static BranchNode elementAccessExpression(ExpressionNode expression, GroupNode argumentList) {
        return new BranchNode(TokenKind.ELEMENT_ACCESS_EXPRESSION,expression, argumentList);
    }

    public static MemberAccessExpressionSyntax memberAccessExpression(TokenKind kind, ExpressionNode expression, SyntaxToken operatorToken, SeparatorToken name) {
        // Only the simple and pointer member-access kinds pass; any other kind throws
        // IllegalArgumentException with the message "kind", so callers must pass one of these two.
        switch (kind) {
            case SIMPLE_MEMBER_ACCESS_EXPRESSION:
            case POINTER_MEMBER_ACCESS_EXPRESSION:
                return new MemberAccessExpressionSyntax(kind,expression, operatorToken, name);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    public static ExpandNode variableDeclaration(BaseQueryNode type, Cursor<JoinNode> variables) {
        // The cursor is converted with toList while the node is constructed, and the cursor itself
        // is not passed on to the node.
        return new ExpandNode(TokenKind.VARIABLE_DECLARATION,type, variables.toList());
    }

    public static LeafQuery thisExpression(SyntaxToken token) {
        return new LeafQuery(TokenKind.THIS_EXPRESSION,token);
    }

    public static PredefinedTypeSyntax predefinedType(SyntaxToken keyword) {
        return new PredefinedTypeSyntax(TokenKind.PREDEFINED_TYPE, keyword);
    }

    public static PrefixUnaryExpressionSyntax prefixUnaryExpression(TokenKind kind, SyntaxToken operatorToken, ExpressionNode operand) {
        // The nine prefix kinds listed, INDEX_EXPRESSION included, share
        // PrefixUnaryExpressionSyntax. For example, UNARY_MINUS_EXPRESSION with a minus token and
        // an operand builds one, while any kind outside the list throws.
        switch(kind) {
            case UNARY_PLUS_EXPRESSION:
            case UNARY_MINUS_EXPRESSION:
            case BITWISE_NOT_EXPRESSION:
            case LOGICAL_NOT_EXPRESSION:
            case PRE_INCREMENT_EXPRESSION:
            case PRE_DECREMENT_EXPRESSION:
            case ADDRESS_OF_EXPRESSION:
            case POINTER_INDIRECTION_EXPRESSION:
            case INDEX_EXPRESSION:
                return new PrefixUnaryExpressionSyntax(kind, operatorToken, operand);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    public static SequenceNode binaryExpression(TokenKind kind, ExpressionNode left, SyntaxToken operatorToken, ExpressionNode right) {
        // Arithmetic, shift, logical, bitwise, comparison, type-test and coalesce kinds all share
        // SequenceNode. Only the kind field tells an ADD_EXPRESSION from an IS_EXPRESSION, so it
        // must be one of these cases or IllegalArgumentException is thrown.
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
                return new SequenceNode(kind, left, operatorToken, right);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    public static PlainNode emptyStatement(SyntaxToken semicolonToken) {
        return new PlainNode(TokenKind.EMPTY_STATEMENT,semicolonToken);
    }

    public static ResultNode block(SyntaxToken openBraceToken, SyntaxList<ArgNode> statements, SyntaxToken closeBraceToken) {
        // The block stores the list's raw node, not the SyntaxList. That node is null for no
        // statements, the statement itself for one, or an array node for two or more, as
        // SyntaxListBuilder.build produces.
        return new ResultNode(TokenKind.BLOCK,openBraceToken, statements.getNode(), closeBraceToken);
    }

    public static WrapperNode caseSwitchLabel(SyntaxToken keyword, ExpressionNode value, SyntaxToken colonToken) {
        return new WrapperNode(TokenKind.CASE_SWITCH_LABEL,keyword, value, colonToken);
    }

    public static SingleChildNode literalExpression(TokenKind kind, SyntaxToken token) {
        // The literal kinds, plus ARG_LIST_EXPRESSION, map to a SingleChildNode holding the one
        // token; every other kind is rejected.
        switch (kind) {
            case ARG_LIST_EXPRESSION:
            case NUMERIC_LITERAL_EXPRESSION:
            case STRING_LITERAL_EXPRESSION:
            case CHARACTER_LITERAL_EXPRESSION:
            case TRUE_LITERAL_EXPRESSION:
            case FALSE_LITERAL_EXPRESSION:
            case NULL_LITERAL_EXPRESSION:
            case DEFAULT_LITERAL_EXPRESSION:
                return new SingleChildNode(kind, token);
            default:
                throw new IllegalArgumentException("kind");
        }
    }

    public static ArgumentSyntax argument(NameColonSyntax nameColon, SyntaxToken refKindKeyword, ExpressionNode expression) {
        // Of the three parts passed here, the ArgumentSyntax constructor keeps only the
        // expression.
        return new ArgumentSyntax(TokenKind.ARGUMENT,nameColon, refKindKeyword, expression);
    }

    public static VisitableLeafNode declarationExpression(BaseQueryNode type, AbstractQueryNode designation) {
        return new VisitableLeafNode(TokenKind.DECLARATION_EXPRESSION,type, designation);
    }

    public static EmptyNode conditionalAccessExpression(ExpressionNode expression, SyntaxToken token, ExpressionNode whenNotNull) {
        return new EmptyNode(TokenKind.CONDITIONAL_ACCESS_EXPRESSION,expression, token, whenNotNull);
    }

    public static GenericNameSyntax genericName(SyntaxToken identifier, JoinQuery typeArgumentList) {
        return new GenericNameSyntax(TokenKind.GENERIC_NAME,identifier, typeArgumentList);
    }

    public static JoinQuery typeArgumentList(SyntaxToken lessThanToken, Cursor<BaseQueryNode> arguments, SyntaxToken greaterThanToken) {
        // The angle-bracket tokens are stored around the converted argument list, giving a
        // JoinQuery that genericName then accepts.
        return new JoinQuery(TokenKind.TYPE_ARGUMENT_LIST,lessThanToken, arguments.toList(), greaterThanToken);
    }

    public static ArgumentListSyntax argumentList(SyntaxToken openParenToken, Cursor<ArgumentSyntax> arguments, SyntaxToken closeParenToken) {
        return new ArgumentListSyntax(TokenKind.ARGUMENT_LIST,openParenToken, arguments.toList(), closeParenToken);
    }

    public static GroupNode bracketedArgumentList(SyntaxToken openBracketToken, Cursor<ArgumentSyntax> arguments, SyntaxToken closeBracketToken) {
        // This method has the same shape as argumentList but uses brackets and gives a GroupNode.
        // That GroupNode is the type that elementAccessExpression and variableDeclarator accept.
        return new GroupNode(TokenKind.BRACKETED_ARGUMENT_LIST,openBracketToken, arguments.toList(), closeBracketToken);
    }

    public static NameColonSyntax nameColon(IdentifierNameSyntax identifier, SyntaxToken colonToken) {
        return new NameColonSyntax(TokenKind.NAME_COLON,identifier, colonToken);
    }

    public static ExpressionStatementSyntax expressionStatement(ExpressionNode expression, SyntaxToken semicolonToken) {
        return new ExpressionStatementSyntax(TokenKind.EXPRESSION_STATEMENT,expression, semicolonToken);
    }

    public static ReferenceNode equalsValueClause(SyntaxToken equalsToken, ExpressionNode value) {
        return new ReferenceNode(TokenKind.EQUALS_VALUE_CLAUSE,equalsToken, value);
    }

    public static JoinNode variableDeclarator(SyntaxToken identifier, GroupNode argumentList, ReferenceNode initializer) {
        // The declarator holds its identifier, an optional bracket list and an initializer clause,
        // which is the ReferenceNode built by equalsValueClause.
        return new JoinNode(TokenKind.VARIABLE_DECLARATOR,identifier, argumentList, initializer);
    }

    /**
     * This is an instance accessor beside the static factories; the field stays null until
     * setDistribution is called.
     */
    public QueryDistribution getDistribution() {
        return distribution;
    }

    public void setDistribution(QueryDistribution distribution) {
        this.distribution = distribution;
    }

    private QueryDistribution distribution;

    public List<QueryBranch> getChildren() {
        return children;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show through
     * getChildren.
     */
    public void setChildren(List<QueryBranch> children) {
        this.children = children;
    }

    private List<QueryBranch> children;
}
