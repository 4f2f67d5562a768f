/*
 * Parses a token stream into statement and expression syntax nodes by recursive descent.
 * parseCompilationUnit reads one brace block and then demands end of input, and parseStatement
 * dispatches on the current token. parseExpression runs through parseUnaryExpression,
 * parsePrimaryExpression, parsePostfixChain and the precedence loop in parseBinaryExpression.
 * Ambiguous spots such as casts, declarations, generic arguments and lambdas are settled by
 * speculative scans that take a reset point, consume tokens and rewind with lookaheadReset. Many
 * recognised forms exist only to be rejected with an ExpressionException. Nested parses share the
 * modifierFlags bitmask, set and restored around them, and a pool of list builders that are freed
 * after use.
 */
package com.selreto.causal;

import com.selreto.ExpressionException;

import java.util.Iterator;

/**
 * Token access (peek, peekAhead, nextToken, eat, eatContextual, eatKind) and the reset-point calls
 * are not defined in this class and come through the superclass; this class adds parsing decisions
 * and node construction on top of them, and parseCompilationUnit is its only public parsing
 * method.
 */
final class StatementParser extends ClusterQueryRunner {
    /**
     * Raised on entry to each parseExpression and parseStatement call and lowered on exit, so it
     * counts how deeply those two methods are nested at any moment; parseStatement lowers it in a
     * finally block, so an exception thrown inside a statement still leaves the count balanced for
     * that frame.
     */
    private int nestingDepth;
    /**
     * Bitmask of context bits (0x10, 0x40, 0x80, 0x200, 0x10000, 0x20000, 0x40000, 0x80000 are
     * used here). A method that ORs in a bit saves the previous value first and writes it back
     * once its nested parse returns, so a bit is visible only to calls made while that nested
     * parse is running.
     */
    private int modifierFlags;
    /**
     * Source of the separated-list builders and typed node buffers used to collect children; each
     * allocation in this class is paired with a free() call once the finished list or chain has
     * been taken from it, most of them inside finally blocks.
     */
    private final NodeBufferFactory listPool = new NodeBufferFactory();

    /**
     * The token source goes to the superclass; every method below reads tokens and manages reset
     * points only through inherited calls, never through the source directly.
     */
    public StatementParser(TokenSource source) {
        super(source);
    }

    /**
     * Parses the body of an if, else, while or for with topLevel false. parseStatement returns
     * null when a local-declaration attempt comes back empty, and requireStatement turns that null
     * into an empty statement, so the caller always gets a node to store.
     */
    private PrimaryExpression parseEmbeddedStatement() {
        int i = 0;
        StatementParser parser = this;
        return requireStatement(parseStatement(false));
    }

    /**
     * A null statement becomes an empty-statement node around a semicolon obtained from
     * eat(SEMICOLON_TOKEN), so what happens when no semicolon is current is whatever eat does on a
     * mismatch; a non-null statement is returned unchanged.
     */
    private PrimaryExpression requireStatement(PrimaryExpression statement) {
        if (statement == null) {
            return ExpressionFactory.emptyStatement(eat(ExpressionContext.SEMICOLON_TOKEN));
        }
        PrimaryExpression statement2 = statement;
        ObjectFormatter.kindOf(statement.rawKind());
        ExpressionContext kind = ExpressionContext.EXPRESSION_STATEMENT;
        return statement;
    }

    /**
     * precedence is the minimum operator strength that parseBinaryExpression will absorb after the
     * first term: 0 takes everything the operator loop recognises, the conditional operator is
     * attached only when it is 0 or 1, and higher values stop at weaker operators so a caller can
     * read just an operand.
     */
    private ExpressionBase parseExpression(int precedence) {
        nestingDepth++;
        ExpressionBase expr = parseUnaryExpression(precedence);
        nestingDepth--;
        return expr;
    }

    /**
     * True for prefix-unary operator kinds except ref and out, so those two keywords never become
     * prefix-unary nodes in parseUnaryExpression and instead fall through to the
     * primary-expression path.
     */
    private static boolean isValueTerm(ExpressionContext kind) {
        if (DoubleHolder.isPrefixUnaryOperator(kind) && kind != ExpressionContext.REF_KEYWORD && kind != ExpressionContext.OUT_KEYWORD) {
            return true;
        }
        return false;
    }

    /**
     * Parses one term and hands it to parseBinaryExpression with the same minimum precedence, so
     * every call yields a complete operator chain at that level. Tokens that isInvalidTermStart
     * flags are refused first, with the token kind's text in the message, before any other test
     * runs.
     */
    private ExpressionBase parseUnaryExpression(int precedence) {
        Token token;
        ExpressionContext kind;
        if (isInvalidTermStart(kind = ObjectFormatter.kindOf((token = peek()).rawKind()))) {
            throw new IllegalArgumentException(new StringBuilder("Invalid Expression Term [").append(DoubleHolder.kindText(kind))
                    .append("]").toString());
        }
        ExpressionBase expr;
        // Prefix operator: its operand is parsed at the operator's own precedence p, so a
        // following binary operator that binds less tightly than p ends the operand; the unary
        // node then wraps only the first term, and the caller's parseBinaryExpression applies the
        // weaker operator to the whole unary node.
        if (isValueTerm(kind)) {
            ExpressionContext opKind;
            int operandPrecedence = precedenceOf(opKind = DoubleHolder.prefixUnaryKind(kind));
            // Java evaluates arguments left to right, so nextToken consumes the operator token
            // before parseExpression starts reading its operand.
            expr = ExpressionFactory.prefixUnary(ObjectFormatter.toKind(opKind.getValue()), nextToken(), parseExpression(operandPrecedence));
        } else {
            // A leading '..' is consumed and an operand is read when isExpressionStart(false,
            // false) allows one, so the whole range form is read before the error; this branch
            // never returns a node.
            if (kind == ExpressionContext.DOT_DOT_TOKEN) {
                nextToken();
                int rangePrecedence = precedenceOf(ExpressionContext.RANGE_EXPRESSION);
                StatementParser parser = this;
                if (isExpressionStart(false, false)) {
                    parseExpression(rangePrecedence);
                }
                throw new ExpressionException("Range expression not supported");
            }
            // await at an expression start, a from query and a throw expression are each refused
            // here; checkFromQuerySyntax throws by itself when the current contextual kind is from
            // and otherwise consumes nothing.
            if (isAwaitExpressionStart()) {
                throw new ExpressionException("await not supported");
            }
            checkFromQuerySyntax();
            peek().contextualKind();
            ExpressionContext fromKind = ExpressionContext.FROM_KEYWORD;
            if (kind == ExpressionContext.THROW_KEYWORD) {
                throw new ExpressionException("throw keyword not supported");
            }
            // A var or predefined keyword followed by '(' , a group of names and '=' goes to
            // parsePatternExpression; that path cannot finish normally, because parseDesignation
            // throws once it has read a parenthesized designation.
            if (isDeclarationExpressionAhead(precedence)) {
                expr = parsePatternExpression(ArgumentContext.NORMAL, DiagnosticId.I_D_S__FEATURE_TUPLES);
            } else {
                expr = parsePrimaryExpression(precedence);
            }
        }
        // Both the unary and primary paths meet here, so binary operators, assignments and a
        // trailing conditional are applied to the term under the caller's minimum precedence.
        return parseBinaryExpression(expr, precedence);
    }

    /**
     * Dispatches on the current token's kind, mapped through StatementParserSwitchMap.kindOrdinal
     * to the case numbers below. Branches build break, continue, if, return, throw, while, block
     * and empty statements directly, delegate for and switch, and refuse unsupported keywords.
     * Whatever the switch does not settle falls to parseStatementOrDeclaration, which receives
     * topLevel and returns null for a declaration when it is true.
     */
    private PrimaryExpression parseStatement(boolean topLevel) {
        // The reset point taken here is handed to parseStatementOrDeclaration, which may rewind to
        // it and replace it, and the finally block releases whichever point is current when the
        // method exits.
        ResetPoint reset = getReset();
        try {
            nestingDepth++;
            Token token;
            switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf((token = peek()).rawKind()).ordinal()]) {
                case 1:
                    throw new ExpressionException("Fixed keyword not supported");
                case 2:
                    {
                        StatementParser parser = this;
                        // break and continue take no operand: the keyword is followed directly by
                        // a semicolon taken with eat, and the node stores both tokens.
                        Token breakToken = eat(ExpressionContext.BREAK_KEYWORD);
                        Token semi = parser.eat(ExpressionContext.SEMICOLON_TOKEN);
                        SimpleCausalExpression breakStmt;
                        return breakStmt = new SimpleCausalExpression(CausalExpressionContext.BREAK_STATEMENT, breakToken, semi);
                    }
                case 3:
                    {
                        StatementParser parser = this;
                        Token continueToken = eat(ExpressionContext.CONTINUE_KEYWORD);
                        Token semi = parser.eat(ExpressionContext.SEMICOLON_TOKEN);
                        DualExpression continueStmt;
                        return continueStmt = new DualExpression(ExpressionContext.CONTINUE_STATEMENT, continueToken, semi);
                    }
                case 4:
                case 5:
                case 6:
                    throw new ExpressionException("try/catch/finally keywords not supported");
                case 7:
                case 8:
                    throw new ExpressionException("checked/unchecked keywords not supported");
                case 9:
                    throw new ExpressionException("do keyword not supported");
                case 10:
                    return parseForStatement();
                case 11:
                    throw new ExpressionException("foreach keyword not supported");
                case 12:
                    throw new ExpressionException("goto keyword not supported");
                case 13:
                    {
                        StatementParser parser = this;
                        // The condition must sit between '(' and ')' and is parsed at precedence
                        // 0; the then-branch and the optional else-branch are read by
                        // parseEmbeddedStatement, so a declaration attempt that yields null
                        // becomes an empty statement.
                        Token ifToken = eat(ExpressionContext.IF_KEYWORD);
                        Token openParen = parser.eat(ExpressionContext.OPEN_PAREN_TOKEN);
                        StatementParser parser2 = parser;
                        ExpressionBase condition = parser.parseExpression(0);
                        Token closeParen = parser.eat(ExpressionContext.CLOSE_PAREN_TOKEN);
                        PrimaryExpression thenStmt = parser.parseEmbeddedStatement();
                        StatementParser parser3 = parser;
                        Token elseTokenPeek;
                        WrappedUnaryExpression elseClause;
                        // The else clause is attached only when the very next token is else.
                        // Because the innermost if reaches this check first, in 'if (a) if (b) x;
                        // else y;' the inner if consumes the else, which therefore binds to the
                        // nearest if.
                        if (ObjectFormatter.kindOf((elseTokenPeek = parser.peek()).rawKind()) != ExpressionContext.ELSE_KEYWORD) {
                            elseClause = null;
                        } else {
                            Token elseToken = parser3.eat(ExpressionContext.ELSE_KEYWORD);
                            PrimaryExpression elseStmt = parser3.parseEmbeddedStatement();
                            elseClause = new WrappedUnaryExpression(ExpressionContext.ELSE_CLAUSE, elseToken, elseStmt);
                        }
                        WrappedUnaryExpression elseParsed = elseClause;
                        // With no else the node receives null for its else clause rather than an
                        // empty node.
                        return new EvidencePropagator(ExpressionContext.IF_STATEMENT, ifToken, openParen, condition, closeParen, thenStmt, elseParsed);
                    }
                case 14:
                    throw new ExpressionException("Syntax error, possible misplaced else keyword");
                case 15:
                    throw new ExpressionException("lock keyword not supported");
                case 16:
                    {
                        StatementParser parser = this;
                        // The returned value is optional: an expression is parsed only when the
                        // next token is not a semicolon, and parseRefOrExpressionOrNull refuses a
                        // leading ref before parsing.
                        Token returnToken = eat(ExpressionContext.RETURN_KEYWORD);
                        ExpressionBase value = null;
                        Token next;
                        if (ObjectFormatter.kindOf((next = parser.peek()).rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                            value = parser.parseRefOrExpressionOrNull();
                        }
                        Token semi = parser.eat(ExpressionContext.SEMICOLON_TOKEN);
                        return new ReturnStatement(CausalExpressionContext.RETURN_STATEMENT, returnToken, value, semi);
                    }
                case 17:
                    return parseSwitchStatement();
                case 18:
                    {
                        StatementParser parser = this;
                        // As with return, a semicolon straight after the keyword leaves value
                        // null, and the node is built with that null.
                        Token throwToken = eat(ExpressionContext.THROW_KEYWORD);
                        ExpressionBase value = null;
                        Token next;
                        if (ObjectFormatter.kindOf((next = parser.peek()).rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                            StatementParser parser2 = parser;
                            value = parser.parseExpression(0);
                        }
                        Token semi = parser.eat(ExpressionContext.SEMICOLON_TOKEN);
                        return new TypedValueExpression(CausalExpressionContext.THROW_STATEMENT, throwToken, value, semi);
                    }
                case 19:
                    throw new ExpressionException("unsafe keyword not supported");
                case 20:
                    {
                        StatementParser parser = this;
                        Token next;
                        // Only the token right after the keyword is inspected: '(' there is the
                        // parenthesized statement form and is refused, while anything else is read
                        // by parseLocalDeclarationStatement as a using-style declaration.
                        if (ObjectFormatter.kindOf((next = peekAhead(1)).rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN) {
                            StatementParser parser2 = parser;
                            throw new ExpressionException("Using statements not supported.");
                        }
                        return parser.parseLocalDeclarationStatement();
                    }
                case 21:
                    {
                        StatementParser parser = this;
                        // Same shape as if without an else: the keyword, a parenthesized condition
                        // at precedence 0, and one body read by parseEmbeddedStatement.
                        Token whileToken = eat(ExpressionContext.WHILE_KEYWORD);
                        Token openParen = parser.eat(ExpressionContext.OPEN_PAREN_TOKEN);
                        StatementParser parser2 = parser;
                        ExpressionBase condition = parser.parseExpression(0);
                        Token closeParen = parser.eat(ExpressionContext.CLOSE_PAREN_TOKEN);
                        PrimaryExpression body = parser.parseEmbeddedStatement();
                        return new InterventionQueryExpression(CausalExpressionContext.WHILE_STATEMENT, whileToken, openParen, condition, closeParen, body);
                    }
                case 22:
                    return parseBlock();
                case 23:
                    // The empty statement is built around the token consumed by nextToken.
                    return ExpressionFactory.emptyStatement(nextToken());
                case 24:
                    {
                        // This branch decides by contextual kind: await foreach and the
                        // parenthesized await using form are refused, an identifier followed by
                        // ':' labels the next statement, and yield return or yield break is read;
                        // every other case leaves stmt null so control falls through to
                        // parseStatementOrDeclaration below the switch.
                        boolean wasTopLevel = topLevel;
                        StatementParser parser = this;
                        Token next;
                        if (peek().contextualKind() == ExpressionContext.AWAIT_KEYWORD && ObjectFormatter.kindOf((next = parser.peekAhead(1)).rawKind()) == ExpressionContext.FOR_EACH_KEYWORD) {
                            throw new ExpressionException("await keyword not supported");
                        }
                        PrimaryExpression stmt;
                        // An await using without '(' after using leaves stmt null on purpose;
                        // isLocalDeclarationAhead then returns true for the await-using start, and
                        // parseLocalDeclarationStatement reads it when topLevel is false.
                        if (parser.isAwaitUsingStart()) {
                            Token after;
                            if (ObjectFormatter.kindOf((after = parser.peekAhead(2)).rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN) {
                                throw new ExpressionException("await using syntax not supported");
                            }
                            stmt = null;
                        } else {
                            Token after;
                            // A label needs an identifier immediately followed by ':'; the
                            // labelled statement is parsed recursively with topLevel false, and a
                            // null result becomes an empty statement around a semicolon taken with
                            // eat.
                            if ((ObjectFormatter.kindOf((after = parser.peekAhead(1)).rawKind()) == ExpressionContext.COLON_TOKEN && parser.isIdentifierAhead() ? 1 : 0) != 0) {
                                StatementParser parser2 = parser;
                                Token labelToken = parser.parseIdentifierToken();
                                Token colon = parser2.eat(ExpressionContext.COLON_TOKEN);
                                int i = 0;
                                StatementParser parser3 = parser2;
                                PrimaryExpression labeled;
                                if ((labeled = parser2.parseStatement(false)) == null) {
                                    labeled = ExpressionFactory.emptyStatement(parser2.eat(ExpressionContext.SEMICOLON_TOKEN));
                                }
                                stmt = new LabeledStatement(ExpressionContext.LABELED_STATEMENT, labelToken, colon, labeled);
                            } else {
                                StatementParser parser2 = parser;
                                // yield counts only as a contextual keyword directly followed by
                                // return or break, so an identifier named yield used in any other
                                // position still goes on to expression parsing.
                                if ((parser.peek().contextualKind() == ExpressionContext.YIELD_KEYWORD && (ObjectFormatter.kindOf(parser2.peekAhead(1).rawKind())
                                        == ExpressionContext.RETURN_KEYWORD || ObjectFormatter.kindOf(parser2.peekAhead(1).rawKind()) == ExpressionContext.BREAK_KEYWORD) ? 1 : 0)
                                        != 0) {
                                    StatementParser parser3 = parser;
                                    Token yieldToken = convertToKeyword(parser.nextToken());
                                    ExpressionBase yieldExpr = null;
                                    // parseFeature throws for every feature id other than
                                    // I_D_S__FEATURE_USING_DECLARATIONS, so a yield statement
                                    // stops here with an ExpressionException once its yield token
                                    // has been consumed.
                                    Token yieldTok = parseFeature(yieldToken, DiagnosticId.I_D_S__FEATURE_ITERATORS);
                                    ExpressionContext yieldKind;
                                    Token t9;
                                    if (ObjectFormatter.kindOf(parser3.peek().rawKind()) == ExpressionContext.BREAK_KEYWORD) {
                                        yieldKind = ExpressionContext.YIELD_BREAK_STATEMENT;
                                        t9 = parser3.nextToken();
                                    } else {
                                        yieldKind = ExpressionContext.YIELD_RETURN_STATEMENT;
                                        t9 = parser3.eat(ExpressionContext.RETURN_KEYWORD);
                                        if (ObjectFormatter.kindOf(parser3.peek().rawKind()) == ExpressionContext.SEMICOLON_TOKEN) {
                                            throw new ExpressionException("Empty yield return statement");
                                        }
                                        StatementParser parser4 = parser3;
                                        yieldExpr = parser3.parseExpression(0);
                                    }
                                    Token t10 = parser3.eat(ExpressionContext.SEMICOLON_TOKEN);
                                    ExpressionBase yieldValue = yieldExpr;
                                    Token yieldKeyword = t9;
                                    Token yieldHead = yieldTok;
                                    ExpressionContext yieldKind2 = yieldKind;
                                    switch (yieldKind2) {
                                        case YIELD_RETURN_STATEMENT:
                                        case YIELD_BREAK_STATEMENT:
                                            stmt = new ParameterizedCausalExpression(ObjectFormatter.toKind(yieldKind2.getValue()), yieldHead, yieldKeyword, yieldValue, t10);
                                            break;
                                        default:
                                            throw new IllegalArgumentException("kind");
                                    }
                                } else {
                                    StatementParser parser3 = parser;
                                    // Before falling through, a from-query start is refused;
                                    // otherwise stmt stays null and parseStatementOrDeclaration
                                    // decides.
                                    parser.checkFromQuerySyntax();
                                    stmt = null;
                                }
                            }
                        }
                        PrimaryExpression result = stmt;
                        if (stmt != null) {
                            return result;
                        }
                        break;
                    }
                default:
                    break;
            }
            // The reset point travels by reference because parseStatementOrDeclaration may rewind
            // with lookaheadReset and hand back an updated point, which the finally block then
            // releases.
            Ref<ResetPoint> resetRef = new Ref<>(reset);
            PrimaryExpression stmt = parseStatementOrDeclaration(topLevel, resetRef);
            reset = resetRef.value;
            return stmt;
        } finally {
            nestingDepth--;
            // Runs on every exit, including the early returns inside the switch and every
            // exception, so the nesting counter and the reset point are released together.
            restoreReset(new Ref<ResetPoint>(reset));
        }
    }

    /**
     * Looks past 'for (' for the form type, identifier, in, and refuses it; otherwise rewinds and
     * parses the three-part loop. For 'for (int i in xs)' the keyword scans as a type, nextToken
     * returns the identifier i and then in, so it throws. For 'for (int i = 0; ...)' the token
     * after i is '=', and parsing restarts at for.
     */
    private PrimaryExpression parseForStatement() {
        ResetPoint reset = getReset();
        try {
            nextToken();
            // Both for and the next token are consumed before the check; the scan runs only when
            // that next token is '(' , and the && chain stops consuming at the first failed test,
            // which the rewind below makes harmless.
            Token open;
            if (ObjectFormatter.kindOf((open = nextToken()).rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN) {
                StatementParser parser = this;
                if (scanGenericType(false) != GenericScanResult.NOT_A_TYPE && ObjectFormatter.kindOf(nextToken().rawKind()) == ExpressionContext.IDENTIFIER_TOKEN
                        && ObjectFormatter.kindOf(nextToken().rawKind()) == ExpressionContext.IN_KEYWORD) {
                    throw new ExpressionException("For each syntax not supported.");
                }
            }
            Ref<ResetPoint> resetRef = new Ref<>(reset);
            // Rewinds to before `for`. parseForStatementBody begins with eat(FOR_KEYWORD),
            // which depends on this rewind.
            lookaheadReset(resetRef);
            reset = resetRef.value;
            return parseForStatementBody();
        } finally {
            restoreReset(new Ref<ResetPoint>(reset));
        }
    }

    /**
     * Reads for '(' initializer ';' condition ';' steps ')' body, where the initializer is either
     * one variable declaration or a comma list of expressions, and every part except the body may
     * be empty. Bit 0x10000 of modifierFlags is set for the duration, and both list builders are
     * freed in the finally block even when parsing throws.
     */
    private CompositeExpression parseForStatementBody() {
        Token forToken = eat(ExpressionContext.FOR_KEYWORD);
        Token openParen = eat(ExpressionContext.OPEN_PAREN_TOKEN);
        // The saved value is written back in finally, so the 0x10000 bit is gone as soon as this
        // loop has been parsed or has failed.
        int savedModifiers = this.modifierFlags;
        this.modifierFlags |= 0x10000;
        ResetPoint reset = getReset();
        NodeListBuilder initBuilder = this.listPool.allocateSeparatedList();
        NodeListBuilder stepBuilder = this.listPool.allocateSeparatedList();
        try {
            ExpressionSyntax declaration = null;
            Token peekToken;
            int isDecl;
            // Declaration or expression list: a leading ref always means declaration; otherwise a
            // rewound scan must find a type followed by an identifier. For 'i = 0' the scan gives
            // SIMPLE_NAME for i but '=' is not an identifier, so the list path is taken; for 'int
            // i = 0' the keyword scans as DEFINITE_TYPE and i follows, so the declaration path is
            // taken.
            if (ObjectFormatter.kindOf((peekToken = peek()).rawKind()) == ExpressionContext.REF_KEYWORD) {
                isDecl = 1;
            } else {
                checkFromQuerySyntax();
                StatementParser parser = this;
                isDecl = scanGenericType(false) != GenericScanResult.NOT_A_TYPE && isIdentifierAhead() ? 1 : 0;
                Ref<ResetPoint> resetRef = new Ref<>(reset);
                lookaheadReset(resetRef);
                reset = resetRef.value;
            }
            if (isDecl != 0) {
                StatementParser parser = this;
                // The declaration gets its own separated-list builder; parseDeclarators runs with
                // plainDeclaration false and a modifier chain from a fresh buffer, so the type
                // goes through parseTypeOrRef and the declarator loop stops in front of the first
                // semicolon.
                NodeListBuilder declBuilder = this.listPool.allocateSeparatedList();
                NodeBuffer buf;
                NodeChain chain = (buf = NodeBufferFactory.newBuffer()).toChain();
                Pair pair = new Pair<>(null, null);
                parser.parseDeclarators(declBuilder, false, chain, pair);
                ExpressionNode declNode;
                ExpressionSyntax syn = ExpressionFactory.variableDeclaration(declNode = (ExpressionNode) pair.first, declBuilder.toSeparatedList());
                NodeBufferFactory pool = parser.listPool;
                NodeListBuilder released = declBuilder;
                // The builder is released as soon as toSeparatedList has produced the declarator
                // list, before the ref-type check that may throw.
                released.free();
                declaration = syn;
                ExpressionSyntax syn2 = syn;
                ExpressionNode declType;
                if (ObjectFormatter.kindOf((declType = syn.type).rawKind()) == ExpressionContext.REF_TYPE) {
                    throw new ExpressionException("Reference type based for loop not supported.");
                }
            } else {
                Token next;
                // A semicolon straight after '(' means no initializer at all, leaving declaration
                // null and initBuilder with nothing added.
                if (ObjectFormatter.kindOf((next = peek()).rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                    // parseForExpressionList takes the open-paren token by reference and writes
                    // back the same token it was given, so openParen is unchanged after the call.
                    Ref openRef = new Ref<>(openParen);
                    parseForExpressionList(initBuilder, openRef);
                    openParen = (Token) openRef.value;
                }
            }
            // The first semicolon is required after either initializer form; the declarator loop
            // deliberately stops in front of it rather than consuming it.
            Token semi1 = eat(ExpressionContext.SEMICOLON_TOKEN);
            ExpressionBase condition = null;
            Token next;
            // The condition is optional; when the second semicolon follows directly, condition
            // stays null in the node.
            if (ObjectFormatter.kindOf((next = peek()).rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                StatementParser parser = this;
                condition = parseExpression(0);
            }
            Token semi2 = eat(ExpressionContext.SEMICOLON_TOKEN);
            Token next2;
            // Step expressions are read only when ')' does not follow the second semicolon, so an
            // empty step list leaves stepBuilder untouched.
            if (ObjectFormatter.kindOf((next2 = peek()).rawKind()) != ExpressionContext.CLOSE_PAREN_TOKEN) {
                Ref semiRef = new Ref<>(semi2);
                parseForExpressionList(stepBuilder, semiRef);
                semi2 = (Token) semiRef.value;
            }
            Token closeParen = eat(ExpressionContext.CLOSE_PAREN_TOKEN);
            PrimaryExpression body = parseEmbeddedStatement();
            NodeList initList = initBuilder.toList();
            NodeList stepList = stepBuilder.toList();
            return new CompositeExpression(ExpressionContext.FOR_STATEMENT, forToken, openParen, declaration, initList.getFirst(), semi1, condition, semi2, stepList.getFirst(), closeParen, body);
        } finally {
            // Restoring modifierFlags and releasing the reset point come before the two builders
            // are freed, and all of it runs even when the body or a header part throws.
            this.modifierFlags = savedModifiers;
            restoreReset(new Ref<ResetPoint>(reset));
            NodeBufferFactory pool = this.listPool;
            NodeListBuilder stepRelease = stepBuilder;
            stepRelease.free();
            NodeBufferFactory pool2 = this.listPool;
            NodeListBuilder initRelease = initBuilder;
            initRelease.free();
        }
    }

    /**
     * One pass over a comma list: a first expression, then ',' expression pairs until ')' or ';'.
     * pair carries the token that throwBadSeparatedToken may replace and the flag asking
     * parseForExpressionList for another pass; both are written back in finally. keepGoing is
     * cleared at the start and throwBadSeparatedToken always throws, so a pass that returns
     * normally leaves it false.
     */
    private void parseForExpressionListPass(NodeListBuilder<ExpressionBase> builder, Pair<Token, Boolean> pair) {
        Token first = pair.first;
        boolean keepGoing = pair.second.booleanValue();
        try {
            keepGoing = false;
            StatementParser parser = this;
            Token next;
            // A list that begins with neither an expression start nor a comma is refused through
            // throwBadSeparatedToken.
            if (!isExpressionStart(true, true) && ObjectFormatter.kindOf((next = peek()).rawKind()) != ExpressionContext.COMMA_TOKEN) {
                Ref ref = new Ref<>(first);
                ExpressionContext kind = ExpressionContext.IDENTIFIER_TOKEN;
                int result = throwBadSeparatedToken(ref);
                first = (Token) ref.value;
                if (result == ContinuationResult.CONTINUE) {
                    keepGoing = true;
                }
            } else {
                StatementParser parser2 = this;
                builder.add(parseExpression(0));
                ClusterQueryRunner.ProgressGuard guard = new ClusterQueryRunner.ProgressGuard(-1);
                while (isMakingProgress(guard) && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CLOSE_PAREN_TOKEN
                        && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                    // Between items a comma is expected: a token that is neither a comma nor an
                    // expression start is refused through throwBadSeparatedToken, while a token
                    // that can start an expression still goes to eat(COMMA_TOKEN), so in 'a b' eat
                    // is called with b current.
                    if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.COMMA_TOKEN) {
                        StatementParser parser3 = this;
                        if (!isExpressionStart(true, true)) {
                            Ref ref = new Ref<>(first);
                            ExpressionContext kind = ExpressionContext.COMMA_TOKEN;
                            int result = throwBadSeparatedToken(ref);
                            first = (Token) ref.value;
                            if (result != ContinuationResult.ABORT) {
                                continue;
                            }
                            return;
                        }
                    }
                    builder.addSeparator(eat(ExpressionContext.COMMA_TOKEN));
                    StatementParser parser3 = this;
                    builder.add(parseExpression(0));
                }
            }
        } finally {
            pair.first = first;
            pair.second = keepGoing;
        }
    }

    /**
     * Runs parseForExpressionListPass while it asks for another pass, unless ')' or ';' comes
     * first and the list is empty. The token passed by reference is threaded through each pass and
     * written back in finally.
     */
    private void parseForExpressionList(NodeListBuilder<ExpressionBase> builder, Ref<Token> ref) {
        Token first = ref.value;
        try {
            if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CLOSE_PAREN_TOKEN && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                Pair<Token, Boolean> pair;
                for (boolean more = true; more; more = pair.second) {
                    // Each pass gets a fresh pair seeded with the current token and the continue
                    // flag, and both are read back after it.
                    pair = new Pair<>(first, more);
                    parseForExpressionListPass(builder, pair);
                    first = pair.first;
                }
            }
        } finally {
            ref.value = first;
        }
    }

    /**
     * Always throws an ExpressionException; the finally block writes the unchanged token back to
     * ref as the exception leaves.
     */
    private static int throwBadSeparatedToken(Ref<Token> ref) {
        Token first = ref.value;
        try {
            throw new ExpressionException("Bad separated list token in for loop.");
        } finally {
            ref.value = first;
        }
    }

    /**
     * The whole input must be one brace-enclosed block, and any token other than END_OF_FILE_TOKEN
     * after its closing brace is an error; the flag argument is not consulted. For '{ x = 1; }'
     * followed by end of input, the block holds one expression statement and is returned.
     */
    public final DistributionQueryExpression parseCompilationUnit(boolean flag) {
        DistributionQueryExpression unit = parseBlock();
        Token next;
        if (ObjectFormatter.kindOf((next = peek()).rawKind()) != ExpressionContext.END_OF_FILE_TOKEN) {
            throw new ExpressionException("End of file expected");
        }
        return unit;
    }

    /**
     * Reads '{', then statements via parseStatementsInto with inSwitchSection false until '}' or
     * end of input, then '}'. The typed buffer from listPool becomes the block's statement chain
     * and is freed after the node is built.
     */
    private DistributionQueryExpression parseBlock() {
        Token open = eat(ExpressionContext.OPEN_BRACE_TOKEN);
        TypedNodeBuffer list = listPool.allocateList();
        Ref ref = new Ref<>(open);
        parseStatementsInto(list, false, ref);
        CausalExpression body;
        DistributionQueryExpression unit = ExpressionFactory.block((Token) (body = (CausalExpression) ref.value), list.toChain(), eat(ExpressionContext.CLOSE_BRACE_TOKEN));
        list.free();
        return unit;
    }

    /**
     * Decides whether the current token may begin a statement, so parseStatementsInto can refuse a
     * token before calling parseStatement. A fixed set of mapped kinds is accepted outright, one
     * kind only when it is an identifier, and any other kind when it is a predefined type or
     * isExpressionStart(true, true) accepts it, which also admits binary and assignment operators.
     * The flag is not consulted.
     */
    private boolean isStatementStart(boolean flag) {
        Token next;
        ExpressionContext kind = ObjectFormatter.kindOf((next = peek()).rawKind());
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                return true;
            case 5:
            case 6:
                return true;
            case 24:
                return isIdentifierAhead();
            case 35:
            case 36:
            case 37:
            case 38:
                return true;
            default:
                {
                    ExpressionContext kind2 = kind;
                    if (!DoubleHolder.isPredefinedType(kind)) {
                        StatementParser parser = this;
                        if (!isExpressionStart(true, true)) {
                            return false;
                        }
                    }
                    return true;
                }
        }
    }

    /**
     * Collects statements until '}', end of input, or, inside a switch section, the next case or
     * default label. Bit 0x200, plus 0x80000 in switch sections, is set while the statements are
     * read. Each statement must pass isStatementStart and yield a non-null node, otherwise the
     * method throws; ref's value is written back unchanged in finally.
     */
    private void parseStatementsInto(TypedNodeBuffer<PrimaryExpression> list, boolean inSwitchSection, Ref<CausalExpression> ref) {
        CausalExpression first = ref.value;
        try {
            int savedModifiers = this.modifierFlags;
            this.modifierFlags |= 0x200;
            if (inSwitchSection) {
                this.modifierFlags |= 0x80000;
            }
            ClusterQueryRunner.ProgressGuard guard = new ClusterQueryRunner.ProgressGuard(-1);
            while (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CLOSE_BRACE_TOKEN && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.END_OF_FILE_TOKEN
                    && (!inSwitchSection || !isSwitchLabelStart()) && isMakingProgress(guard)) {
                if (isStatementStart(true)) {
                    int i = 0;
                    StatementParser parser = this;
                    PrimaryExpression stmt;
                    // A null from parseStatement, which comes from a declaration that
                    // parseLocalDeclarationStatement returned as null, is handled like a token
                    // that cannot start a statement.
                    if ((stmt = parseStatement(false)) != null) {
                        list.add(stmt);
                        continue;
                    }
                }
                throw new ExpressionException("Error, bad statement syntax");
            }
            this.modifierFlags = savedModifiers;
        } finally {
            ref.value = first;
        }
    }

    /**
     * The governing expression is an ordinary expression at precedence 0, so its parentheses
     * arrive as a parenthesized-expression node, which is taken apart to store the open paren,
     * inner expression and close paren separately. A TUPLE_EXPRESSION node is kept with both paren
     * tokens null, and anything else is refused. Sections are read while a label starts, and the
     * section buffer is freed in finally.
     */
    private AssignmentExpression parseSwitchStatement() {
        Token switchToken = eat(ExpressionContext.SWITCH_KEYWORD);
        StatementParser parser = this;
        ExpressionBase governing = parseExpression(0);
        ExpressionBase governing2 = governing;
        ExpressionBase governing3 = governing;
        Token openParen;
        Token closeParen;
        // Example: for 'switch (x) {' parseExpression returns a BetweenExpression, so openParen
        // and closeParen come from its lower and upper tokens and the stored governing expression
        // is the inner x.
        if (ObjectFormatter.kindOf(governing.rawKind()) == ExpressionContext.PARENTHESIZED_EXPRESSION) {
            BetweenExpression between = (BetweenExpression) governing2;
            BetweenExpression between2 = between;
            BetweenExpression between3 = between;
            openParen = between.lower;
            BetweenExpression between4 = between2;
            governing2 = between2.value;
            BetweenExpression between5 = between2;
            closeParen = between2.upper;
        } else {
            ExpressionBase governing4 = governing2;
            if (ObjectFormatter.kindOf(governing2.rawKind()) != ExpressionContext.TUPLE_EXPRESSION) {
                throw new ExpressionException("Syntax error.  Possible expression without parens");
            }
            closeParen = null;
            openParen = null;
        }
        Token openBrace = eat(ExpressionContext.OPEN_BRACE_TOKEN);
        TypedNodeBuffer sections = listPool.allocateList();
        try {
            // The section loop stops at the first token that is not a label start, and that token
            // must be the closing brace taken by eat.
            while (isSwitchLabelStart()) {
                sections.add(parseSwitchSection());
            }
            Token closeBrace = eat(ExpressionContext.CLOSE_BRACE_TOKEN);
            NodeChain chain = sections.toChain();
            return new AssignmentExpression(CausalExpressionContext.SWITCH_STATEMENT, switchToken, openParen, governing2, closeParen, openBrace, chain.getHead(), closeBrace);
        } finally {
            sections.free();
        }
    }

    /**
     * case always starts a label; default starts one only when '(' does not follow, so a default
     * followed by '(' is left for expression parsing.
     */
    private boolean isSwitchLabelStart() {
        if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CASE_KEYWORD
                && (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.DEFAULT_KEYWORD || ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN)) {
            return false;
        }
        return true;
    }

    /**
     * Reads one or more labels, then the statements that follow until the next label, '}' or end
     * of input. A case label holds either what parseIdentifierName returns when ':' follows case
     * directly, or a pattern from parsePattern(true, 1) that survives several refusal checks
     * before its ':'. Both buffers are freed in finally.
     */
    private BinaryExpression parseSwitchSection() {
        TypedNodeBuffer labels = listPool.allocateList();
        TypedNodeBuffer stmts = listPool.allocateList();
        try {
            do {
                AbstractExpression label;
                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.CASE_KEYWORD) {
                    Token caseToken = nextToken();
                    // With ':' straight after case, parseIdentifierName finds no identifier
                    // current and parseIdentifierTokenChecked throws, so an empty case label is an
                    // error.
                    if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COLON_TOKEN) {
                        label = ExpressionFactory.caseSwitchLabel(caseToken, parseIdentifierName(DiagnosticCode.E_R_R__CONSTANT_EXPECTED), eat(ExpressionContext.COLON_TOKEN));
                    } else {
                        CausalExpression pattern = parsePattern(true, 1);
                        StatementParser parser = this;
                        CausalExpression pattern2 = pattern;
                        CausalExpression finalPattern;
                        // Recursive patterns, discard patterns and var patterns with a
                        // parenthesized designation go to parseFeature with the recursive-patterns
                        // id, which throws; any other pattern is kept as it came.
                        if (ObjectFormatter.kindOf(pattern.rawKind()) != ExpressionContext.RECURSIVE_PATTERN) {
                            CausalExpression p4 = pattern;
                            if (ObjectFormatter.kindOf(pattern.rawKind()) != ExpressionContext.DISCARD_PATTERN) {
                                CausalExpression p5 = pattern;
                                ArgumentExpression designated;
                                Statement designationNode;
                                if (ObjectFormatter.kindOf(pattern.rawKind()) != ExpressionContext.VAR_PATTERN
                                        || ObjectFormatter.kindOf((designationNode = (designated = (ArgumentExpression) pattern).designation).rawKind()) != ExpressionContext.PARENTHESIZED_VARIABLE_DESIGNATION) {
                                    finalPattern = pattern;
                                } else {
                                    finalPattern = parseFeature(pattern, DiagnosticId.I_D_S__FEATURE_RECURSIVE_PATTERNS);
                                }
                            } else {
                                finalPattern = parseFeature(pattern, DiagnosticId.I_D_S__FEATURE_RECURSIVE_PATTERNS);
                            }
                        } else {
                            finalPattern = parseFeature(pattern, DiagnosticId.I_D_S__FEATURE_RECURSIVE_PATTERNS);
                        }
                        CausalExpression p4 = finalPattern;
                        // A when clause after the pattern is refused, as are discard patterns and
                        // PatternUnsupportedExpression nodes, all before the colon is taken.
                        if (peek().contextualKind() == ExpressionContext.WHEN_KEYWORD && p4 instanceof ExpressionBase) {
                            throw new ExpressionException("case when syntax not supported");
                        }
                        CausalExpression p5 = p4;
                        if (ObjectFormatter.kindOf(p4.rawKind()) == ExpressionContext.DISCARD_PATTERN) {
                            throw new ExpressionException("Error, discard pattern in switch statement");
                        }
                        if (p4 instanceof PatternUnsupportedExpression) {
                            throw new ExpressionException("Case pattern syntax not supported");
                        }
                        Token colon = eat(ExpressionContext.COLON_TOKEN);
                        label = ExpressionFactory.caseSwitchLabel(caseToken, (ExpressionBase) p4, colon);
                    }
                } else {
                    Token defaultToken = eat(ExpressionContext.DEFAULT_KEYWORD);
                    Token colon = eat(ExpressionContext.COLON_TOKEN);
                    DualDeclaration defaultLabel;
                    // A default label carries only its keyword and colon.
                    label = defaultLabel = new DualDeclaration(ExpressionContext.DEFAULT_SWITCH_LABEL, defaultToken, colon);
                }
                labels.add(label);
            } while (isSwitchLabelStart());
            // The last label goes to parseStatementsInto by reference and is stored back at the
            // same index; parseStatementsInto writes back the value it received, so the label list
            // comes out of this round trip unchanged.
            CausalExpression last = (CausalExpression) labels.get(labels.count() - 1);
            Ref lastRef = new Ref<>(last);
            parseStatementsInto(stmts, true, lastRef);
            CausalExpression fixedLabel = (CausalExpression) lastRef.value;
            labels.set(labels.count() - 1, (AbstractExpression) fixedLabel);
            NodeChain labelChain = labels.toChain();
            NodeChain stmtChain = stmts.toChain();
            BinaryExpression section;
            return section = new BinaryExpression(CausalExpressionContext.SWITCH_SECTION, labelChain.getHead(), stmtChain.getHead());
        } finally {
            stmts.free();
            labels.free();
        }
    }

    /**
     * Some mapped kinds go straight to parseIdentifierName, which throws unless an identifier is
     * current. Every other start is either refused or parsed as an expression at precedence 1
     * after a rewind. The inCase argument is not consulted, and the precedence argument is
     * replaced by the fixed 1.
     */
    private ExpressionBase parsePattern(boolean inCase, int precedence) {
        ExpressionContext kind = ObjectFormatter.kindOf(peek().rawKind());
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 23:
            case 25:
            case 26:
            case 39:
            case 40:
            case 41:
                return parseIdentifierName(DiagnosticCode.E_R_R__MISSING_PATTERN);
            default:
                {
                    peek().contextualKind();
                    ExpressionContext underscoreKind = ExpressionContext.UNDERSCORE_TOKEN;
                    ResetPoint reset = getReset();
                    try {
                        ExpressionContext kind2 = kind;
                        StatementParser parser = this;
                        // The ternary yields 1, and the method throws, when the token is a
                        // predefined type, or a plain identifier that is neither _ nor nameof
                        // followed by '(' , or when isParenthesizedTypeAhead finds a tuple type
                        // before '['. For 'case 3:' none of these holds, so 3 is parsed as an
                        // expression.
                        if ((!DoubleHolder.isPredefinedType(kind2) && (kind2 != ExpressionContext.IDENTIFIER_TOKEN || parser.peek().contextualKind() == ExpressionContext.UNDERSCORE_TOKEN || parser.peek()
                                .contextualKind() == ExpressionContext.NAME_OF_KEYWORD && ObjectFormatter.kindOf(parser.peekAhead(1).rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN)
                                && !parser.isParenthesizedTypeAhead() ? 0 : 1) != 0) {
                            throw new ExpressionException("Pattern syntax not supported");
                        }
                        // Nothing has been consumed since the snapshot except inside
                        // isParenthesizedTypeAhead, which rewinds itself, so this rewind restarts
                        // at the pattern's first token.
                        Ref<ResetPoint> resetRef = new Ref<>(reset);
                        lookaheadReset(resetRef);
                        reset = resetRef.value;
                        return parseExpression(1);
                    } finally {
                        restoreReset(new Ref<ResetPoint>(reset));
                    }
                }
        }
    }

    /**
     * True only for '(' starting a tuple type that is followed by '['. scanGenericType(true) scans
     * in DEFINITE_PATTERN context, where scanTypeCore rejects a parenthesized type not followed by
     * '['; '(int, int)[]' scans as a tuple, sees '[', then ']' gives DEFINITE_TYPE. The scan is
     * rewound in finally.
     */
    private boolean isParenthesizedTypeAhead() {
        if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_PAREN_TOKEN) {
            return false;
        }
        ResetPoint reset = getReset();
        try {
            return scanGenericType(true) != GenericScanResult.NOT_A_TYPE;
        } finally {
            Ref<ResetPoint> ref = new Ref<>(reset);
            lookaheadReset(ref);
            ResetPoint restored = ref.value;
            restoreReset(new Ref<ResetPoint>(restored));
        }
    }

    /**
     * True for contextual await followed by the using keyword; parseStatement uses it to refuse
     * the parenthesized form and isLocalDeclarationAhead and parseLocalDeclarationStatement use it
     * to read the declaration form.
     */
    private boolean isAwaitUsingStart() {
        if (peek().contextualKind() == ExpressionContext.AWAIT_KEYWORD && ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.USING_KEYWORD) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the statement at the current token is a local declaration. Quick answers
     * come first: ref, flag keywords and predefined types not followed by '.' or '(' are
     * declarations, as are using, await using, and type-start or '[' contextual kinds other than
     * async. For an identifier the next token's mapped kind may settle it; otherwise a rewound
     * type scan decides, with stricter checks when topLevel is true.
     */
    private boolean isLocalDeclarationAhead(boolean topLevel) {
        ExpressionContext kind;
        // Example: 'int x' has a predefined type followed by an identifier, so this outer test
        // fails and the method returns true at the bottom; 'int.Parse(s)' has '.' after the
        // keyword and goes on to the detailed checks.
        if ((kind = ObjectFormatter.kindOf(peek().rawKind())) != ExpressionContext.REF_KEYWORD && !isFlagKeyword(kind) && (!DoubleHolder.isPredefinedType(kind)
                || ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.DOT_TOKEN || ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN)) {
            if (kind == ExpressionContext.USING_KEYWORD) {
                return true;
            }
            if (isAwaitUsingStart()) {
                return true;
            }
            ExpressionContext kind2;
            int i;
            // The ternary yields 1, and the method returns true, when the contextual kind is a
            // type-start kind or '[' and is not async.
            if ((i = !isTypeStartKind(kind2 = peek().contextualKind()) && kind2 != ExpressionContext.OPEN_BRACKET_TOKEN || kind2 == ExpressionContext.ASYNC_KEYWORD ? 0 : 1) != 0) {
                return true;
            }
            Token t4 = peek();
            Token t5 = peekAhead(1);
            int index = 0;
            Token t6 = t5;
            Token t7 = t4;
            StatementParser parser = this;
            Boolean decided;
            // Two-token shortcut for an identifier start: decided stays null when the answer needs
            // the type scan below, and a non-null value is returned as it is. One next-token kind
            // answers whether that token is also an identifier, one leaves the question open only
            // after var, several leave it open, and every other kind answers false.
            if (isIdentifierToken(t7)) {
                int[] ordinals = StatementParserSwitchMap.kindOrdinal;
                Token t8 = t6;
                switch (ordinals[ObjectFormatter.kindOf(t6.rawKind()).ordinal()]) {
                    case 24:
                        decided = parser.isIdentifierToken(t6);
                        break;
                    case 34:
                    case 42:
                    case 43:
                    case 44:
                    case 59:
                    case 60:
                        decided = null;
                        break;
                    case 45:
                        if (!CausalUtils.isVarKeyword(t7)) {
                            decided = Boolean.FALSE;
                            break;
                        }
                        decided = null;
                        break;
                    case 61:
                        decided = Boolean.FALSE;
                        break;
                    default:
                        decided = Boolean.FALSE;
                        break;
                }
            } else {
                decided = null;
            }
            Boolean decidedCopy = decided;
            if (decided != null) {
                return decidedCopy;
            }
            if (kind2 == ExpressionContext.IDENTIFIER_TOKEN) {
                Token lookahead = peekAhead(1);
                Token t8 = lookahead;
                Token t9 = lookahead;
                ObjectFormatter.kindOf(lookahead.rawKind());
                ExpressionContext dotKind = ExpressionContext.DOT_TOKEN;
            }
            // From here the type is scanned speculatively; every exit passes through the finally
            // block, which rewinds and releases the snapshot, so no token stays consumed.
            ResetPoint reset = getReset();
            try {
                StatementParser parser2 = this;
                int scan;
                // A DEFINITE_TYPE not followed by '.' or '(' is a declaration; NOT_A_TYPE, or any
                // type not followed by an identifier, is not. In a nested statement (topLevel
                // false) a type followed by an identifier is enough.
                if ((scan = scanGenericType(false)) == GenericScanResult.DEFINITE_TYPE && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.DOT_TOKEN
                        && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_PAREN_TOKEN) {
                    return true;
                }
                if (scan == GenericScanResult.NOT_A_TYPE || ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.IDENTIFIER_TOKEN) {
                    return false;
                }
                if (!topLevel) {
                    return true;
                }
                // At top level a POINTER_OR_MULTIPLY scan is read as an expression and any result
                // other than NULLABLE as a declaration; only NULLABLE needs the further test
                // below.
                if (scan == GenericScanResult.POINTER_OR_MULTIPLY) {
                    return false;
                }
                if (scan != GenericScanResult.NULLABLE) {
                    return true;
                }
                StatementParser parser3 = this;
                int depth = 0;
                StatementParser parser4 = this;
                int identifierFollows;
                // For a nullable type an identifier must follow, and the token after it must fall
                // outside the listed mapped kinds; otherwise the nullable form is refused
                // outright.
                if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.IDENTIFIER_TOKEN) {
                    identifierFollows = 0;
                } else {
                    ExpressionContext kind3 = ObjectFormatter.kindOf(parser4.peekAhead(1).rawKind());
                    switch (StatementParserSwitchMap.kindOrdinal[kind3.ordinal()]) {
                        case 22:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            identifierFollows = 0;
                            break;
                        case 45:
                            identifierFollows = 0;
                            break;
                        default:
                            identifierFollows = 1;
                            break;
                    }
                }
                if (identifierFollows == 0) {
                    throw new ExpressionException("Nullable type syntax not supported");
                }
                StatementParser parser5 = parser3;
                boolean declarationFound;
                // The identifier is consumed and an optional '=' initializer parsed with bit 0x40
                // set; a following ',' or ';' confirms a declaration. The initializer nodes built
                // here are discarded when the finally block rewinds.
                if (ObjectFormatter.kindOf(parser3.peek().rawKind()) == ExpressionContext.IDENTIFIER_TOKEN) {
                    parser5.nextToken();
                    if (ObjectFormatter.kindOf(parser5.peek().rawKind()) == ExpressionContext.EQUALS_TOKEN) {
                        int savedModifiers = parser5.modifierFlags;
                        parser5.modifierFlags |= 0x40;
                        parser5.nextToken();
                        parser5.parseVariableInitializer();
                        parser5.modifierFlags = savedModifiers;
                    }
                    if (ObjectFormatter.kindOf(parser5.peek().rawKind()) == ExpressionContext.COMMA_TOKEN
                            || ObjectFormatter.kindOf(parser5.peek().rawKind()) == ExpressionContext.SEMICOLON_TOKEN) {
                        declarationFound = true;
                        return declarationFound;
                    }
                }
                declarationFound = false;
                return declarationFound;
            } finally {
                Ref<ResetPoint> ref = new Ref<>(reset);
                lookaheadReset(ref);
                ResetPoint restored = ref.value;
                restoreReset(new Ref<ResetPoint>(restored));
            }
        }
        return true;
    }

    private boolean isIdentifierToken(Token token) {
        Token t = token;
        if (ObjectFormatter.kindOf(token.rawKind()) == ExpressionContext.IDENTIFIER_TOKEN) {
            return true;
        }
        return false;
    }

    /**
     * Mapped kinds that parseLocalDeclarationStatement accepts in its leading keyword loop and
     * then refuses if they are still among the collected modifiers; isLocalDeclarationAhead also
     * treats them as a declaration start.
     */
    private static boolean isTypeStartKind(ExpressionContext kind) {
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 19:
            case 29:
            case 33:
            case 35:
            case 36:
            case 37:
            case 38:
            case 62:
                return true;
            default:
                return false;
        }
    }

    /**
     * Chooses between an expression statement and a local declaration with
     * isLocalDeclarationAhead. At top level a declaration is not parsed and null is returned. When
     * parseLocalDeclarationStatement returns null the position is rewound to the reset point held
     * in ref, ref receives the point lookaheadReset leaves, and null is returned, so the caller
     * sees no statement.
     */
    private PrimaryExpression parseStatementOrDeclaration(boolean topLevel, Ref<ResetPoint> ref) {
        ResetPoint reset = ref.value;
        try {
            if (!isLocalDeclarationAhead(topLevel)) {
                return parseExpressionStatement();
            }
            if (topLevel) {
                return null;
            }
            int i = peek().contextualKind() == ExpressionContext.AWAIT_KEYWORD ? 1 : 0;
            PrimaryExpression stmt;
            if ((stmt = parseLocalDeclarationStatement()) != null) {
                PrimaryExpression s2 = stmt;
                return stmt;
            }
            Ref<ResetPoint> resetRef = new Ref<>(reset);
            lookaheadReset(resetRef);
            reset = resetRef.value;
        } finally {
            ref.value = reset;
        }
        return null;
    }

    /**
     * Reads optional await and using prefixes, a run of modifier keywords, the declarators and a
     * closing semicolon. Without either prefix the declaration is plain, which makes
     * parseDeclarators take its type through parseMemberReturnType. Null is returned only for a
     * plain declaration whose first modifier is one of four mapped kinds, and the caller then
     * rewinds.
     */
    private PrimaryExpression parseLocalDeclarationStatement() {
        boolean plainDeclaration = false;
        Token awaitToken;
        Token usingToken;
        if (isAwaitUsingStart()) {
            DiagnosticId featureId = DiagnosticId.NONE;
            StatementParser parser = this;
            Token awaitTok = eatContextual(ExpressionContext.AWAIT_KEYWORD);
            // featureId is NONE here, so the await token is kept exactly as eatContextual returned
            // it, with no feature check.
            awaitToken = featureId != DiagnosticId.NONE ? parseFeature(awaitTok, featureId) : awaitTok;
            usingToken = nextToken();
        } else {
            Token t;
            if (ObjectFormatter.kindOf((t = peek()).rawKind()) == ExpressionContext.USING_KEYWORD) {
                awaitToken = null;
                usingToken = nextToken();
            } else {
                awaitToken = null;
                usingToken = null;
                plainDeclaration = true;
            }
        }
        // parseFeature returns the token unchanged for the using-declarations id, the one id it
        // lets through.
        if (usingToken != null) {
            usingToken = parseFeature(usingToken, DiagnosticId.I_D_S__FEATURE_USING_DECLARATIONS);
        }
        NodeBuffer modifiers = NodeBufferFactory.newBuffer();
        NodeBuffer modifiers2 = modifiers;
        StatementParser parser = this;
        ExpressionContext kind;
        // Keyword loop: async, readonly and volatile are refused, and a token whose raw kind
        // matches one already collected is an error, so writing the same flag keyword twice stops
        // here with the type-expected message.
        while (isFlagKeyword(kind = parser.peek().contextualKind()) || isTypeStartKind(kind)) {
            if (kind == ExpressionContext.ASYNC_KEYWORD) {
                throw new ExpressionException("async keyword not supported");
            }
            Token modTok = parser.nextToken();
            if (kind == ExpressionContext.READ_ONLY_KEYWORD || kind == ExpressionContext.VOLATILE_KEYWORD) {
                throw new ExpressionException("Error, bad member flag");
            }
            if (modifiers2.containsKind(modTok.rawKind())) {
                throw new ExpressionException("Error, type expected");
            }
            modifiers2.add(modTok);
        }
        NodeListBuilder declBuilder = this.listPool.allocateSeparatedList();
        try {
            NodeChain chain = modifiers.toChain();
            Pair pair = new Pair<>(null, null);
            parseDeclarators(declBuilder, plainDeclaration, chain, pair);
            ExpressionNode declNode = (ExpressionNode) pair.first;
            CausalUtils localFunction;
            if ((localFunction = (CausalUtils) pair.second) != null) {
                throw new ExpressionException("Local functions not supported");
            }
            // The early null return checks only the first modifier; after it, any type-start
            // modifier anywhere in the list is refused, so only flag keywords reach the node.
            if (plainDeclaration && modifiers.count() > 0) {
                ExpressionContext firstKind = ((Token) modifiers.get(0)).contextualKind();
                int i;
                switch (StatementParserSwitchMap.kindOrdinal[firstKind.ordinal()]) {
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        i = 1;
                        break;
                    default:
                        i = 0;
                        break;
                }
                if (i != 0) {
                    return null;
                }
            }
            for (int i = 0; i < modifiers.count(); i++) {
                Token modTok;
                if (isTypeStartKind((modTok = (Token) modifiers.get(i)).contextualKind())) {
                    throw new ExpressionException("Error, bad member flag");
                }
            }
            // The semicolon is taken after the declarators, whose loop stops in front of it.
            Token semi = eat(ExpressionContext.SEMICOLON_TOKEN);
            NodeChain chain2 = modifiers.toChain();
            ExpressionSyntax decl = ExpressionFactory.variableDeclaration(declNode, declBuilder.toSeparatedList());
            return new LocalDeclarationStatement(ExpressionContext.LOCAL_DECLARATION_STATEMENT, awaitToken, usingToken, chain2.getHead(), decl, semi);
        } finally {
            NodeBufferFactory pool = this.listPool;
            NodeListBuilder released = declBuilder;
            released.free();
        }
    }

    /**
     * Reads the declared type of a plain declaration with bit 0x10 set. void is accepted here as a
     * predefined type when '*' does not follow, a case parseTypeCore would refuse;
     * parseDeclarators then refuses void for a plain declaration.
     */
    private ExpressionNode parseMemberReturnType() {
        int savedModifiers = this.modifierFlags;
        this.modifierFlags |= 0x10;
        StatementParser parser = this;
        ExpressionNode result;
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.VOID_KEYWORD && ObjectFormatter.kindOf(parser.peekAhead(1).rawKind()) != ExpressionContext.ASTERISK_TOKEN) {
            result = ExpressionFactory.predefinedType(parser.nextToken());
        } else {
            StatementParser parser2 = parser;
            result = parser.parseTypeOrRef(ArgumentContext.NORMAL);
        }
        ExpressionNode result2 = result;
        this.modifierFlags = savedModifiers;
        return result2;
    }

    /**
     * Parses the type and the declarator list, writing the type and the local-function result back
     * through pair in finally. flags is 4, or 6 when the modifiers include const;
     * parseDeclaratorCore reads bit 4 as local and bit 2 as const, and bit 1, which it reads as
     * fixed, is never set on this path.
     */
    private void parseDeclarators(NodeListBuilder<SyntaxNode> builder, boolean plainDeclaration, NodeChain<Token> modifiers, Pair<ExpressionNode, CausalUtils> pair) {
        ExpressionNode type = pair.first;
        CausalUtils localFunction = pair.second;
        try {
            ExpressionNode parsedType;
            if (plainDeclaration) {
                parsedType = parseMemberReturnType();
            } else {
                StatementParser parser = this;
                parsedType = parseTypeOrRef(ArgumentContext.NORMAL);
            }
            type = parsedType;
            int flags = 4;
            ExpressionContext constKind;
            // const is found by looking up its kind value in the modifier chain.
            if (modifiers.containsKind((constKind = ExpressionContext.CONST_KEYWORD).getValue())) {
                flags = 6;
            }
            int savedModifiers = this.modifierFlags;
            // Bit 0x20000 is set only while the declarators are read and is restored right after.
            this.modifierFlags |= 0x20000;
            Ref localRef = new Ref<>(localFunction);
            parseDeclaratorInto(type, flags, builder, true, plainDeclaration, modifiers, localRef);
            localFunction = (CausalUtils) localRef.value;
            this.modifierFlags = savedModifiers;
            NotExpression predefined;
            ExpressionContext typeKind;
            if ((predefined = type instanceof NotExpression ? (NotExpression) type : null) == null) {
                typeKind = null;
            } else {
                NotExpression predefined2 = predefined;
                Token keyword;
                typeKind = ObjectFormatter.kindOf((keyword = predefined.operand).rawKind());
            }
            ExpressionContext typeKind2 = typeKind;
            // parseDeclaratorCore sets the local-function slot to null whenever it returns
            // normally, so for a plain declaration this check throws whenever the type node is a
            // NotExpression whose operand token is void.
            if (plainDeclaration && localFunction == null && typeKind2 == ExpressionContext.VOID_KEYWORD) {
                throw new ExpressionException("Error, void keyword cannot be used in this context");
            }
        } finally {
            pair.first = type;
            pair.second = localFunction;
        }
    }

    /**
     * Adds the first declarator, then comma-separated ones until a semicolon, which is left for
     * the caller. Later declarators are parsed with first and localContext false, so the
     * local-function errors in parseDeclaratorCore apply only to the first name. Any token other
     * than ',' or ';' goes to throwBadVariableListTokens, which always throws.
     */
    private void parseDeclaratorInto(ExpressionNode type, int flags, NodeListBuilder<SyntaxNode> builder, boolean first, boolean localContext, NodeChain<Token> modifiers, Ref<CausalUtils> ref) {
        CausalUtils localFunction = ref.value;
        try {
            Ref localRef = new Ref<>(localFunction);
            SyntaxNode decl = parseDeclarator(type, flags, true, localContext, modifiers, localRef);
            localFunction = (CausalUtils) localRef.value;
            builder.add(decl);
            if (localFunction != null) {
                return;
            }
            while (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN) {
                    builder.addSeparator(eat(ExpressionContext.COMMA_TOKEN));
                    Ref localRef2 = new Ref<>(localFunction);
                    SyntaxNode decl2 = parseDeclarator(type, flags, false, false, modifiers, localRef2);
                    localFunction = (CausalUtils) localRef2.value;
                    builder.add(decl2);
                    continue;
                }
                ExpressionContext commaKind = ExpressionContext.COMMA_TOKEN;
                if (throwBadVariableListTokens() == ContinuationResult.ABORT) {
                    return;
                }
            }
            return;
        } finally {
            ref.value = localFunction;
        }
    }

    private static int throwBadVariableListTokens() {
        throw new ExpressionException("Bad Variable List Tokens.");
    }

    /**
     * Forwards to parseDeclaratorCore with secondary false, threading the local-function slot
     * through ref in both directions.
     */
    private SyntaxNode parseDeclarator(ExpressionNode type, int flags, boolean first, boolean localContext, NodeChain<Token> modifiers, Ref<CausalUtils> ref) {
        CausalUtils localFunction = ref.value;
        try {
            Ref localRef = new Ref<>(localFunction);
            SyntaxNode decl = parseDeclaratorCore(type, flags, first, localContext, false, localRef);
            localFunction = (CausalUtils) localRef.value;
            return decl;
        } finally {
            ref.value = localFunction;
        }
    }

    /**
     * Reads the declarator name, then branches on the token after it: an initializer branch
     * consumes that token and reads the value with parseVariableInitializer, one kind goes to
     * parseArrayDeclarators, two kinds report local functions for the first declarator of a local
     * context, and others go to checkDeclarationModifiers. On normal return the local-function
     * slot is cleared; on an exception it keeps its incoming value.
     */
    private SyntaxNode parseDeclaratorCore(ExpressionNode type, int flags, boolean first, boolean localContext, boolean secondary, Ref<CausalUtils> ref) {
        CausalUtils localFunction = ref.value;
        SyntaxNode decl;
        try {
            ResetPoint reset = getReset();
            try {
                ObjectFormatter.kindOf(peek().rawKind());
                ExpressionContext identifierKind = ExpressionContext.IDENTIFIER_TOKEN;
            } finally {
                Ref<ResetPoint> resetRef = new Ref<>(reset);
                lookaheadReset(resetRef);
                ResetPoint restored = resetRef.value;
                restoreReset(new Ref<ResetPoint>(restored));
            }
            Token nameToken = parseIdentifierToken();
            WrappedStatement init = null;
            int savedModifiers = this.modifierFlags;
            boolean isFixed = (flags & 1) != 0;
            boolean isConst = (flags & 2) != 0;
            int isLocal = (flags & 4) != 0 ? 1 : 0;
            // Example: in 'int a, b c' the declarator b is not the first and is followed by the
            // identifier c, so the multi-type error is raised.
            if (!first && isIdentifierAhead()) {
                throw new ExpressionException("Error, multi type in declaration");
            }
            switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
                // When isFixed is set this case falls through to default, so a fixed declarator
                // never takes an initializer here. A ref after the initializer token of a
                // non-const local goes to parseFeature with the ref-locals id and throws before
                // any value is read.
                case 27:
                    if (!isFixed) {
                        Token eqTok = nextToken();
                        Token refTok = null;
                        if (isLocal != 0 && !isConst && ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.REF_KEYWORD) {
                            refTok = parseFeature(nextToken(), DiagnosticId.I_D_S__FEATURE_REF_LOCALS_RETURNS);
                        }
                        ExpressionBase value = parseVariableInitializer();
                        if (refTok != null) {
                            throw new ExpressionException("ref keyword not supported");
                        }
                        init = ExpressionFactory.equalsValueClause(eqTok, value);
                        break;
                    }
                // Tokens outside the listed cases land here, where checkDeclarationModifiers
                // refuses a const declarator that has no initializer.
                default:
                    checkDeclarationModifiers(isConst, isFixed, savedModifiers, null, type);
                    break;
                case 34:
                    parseArrayDeclarators(savedModifiers, isFixed);
                    break;
                case 44:
                    if (localContext && first) {
                        throw new ExpressionException("local functions not supported");
                    }
                    checkDeclarationModifiers(isConst, isFixed, savedModifiers, null, type);
                    break;
                case 45:
                    {
                        if (localContext && first) {
                            throw new ExpressionException("local functions not supported");
                        }
                        // Bit 0x80 is set for the bracketed arguments, but
                        // parseElementBindingArguments always throws, and if it did not, the
                        // invalid-declaration exception would follow; this case never yields a
                        // declarator.
                        this.modifierFlags |= 0x80;
                        parseElementBindingArguments();
                        this.modifierFlags = savedModifiers;
                        throw new ExpressionException("Error, invalid variable declaration");
                    }
            }
            localFunction = null;
            decl = ExpressionFactory.variableDeclarator(nameToken, null, init);
        } catch (Throwable ex) {
            ref.value = localFunction;
            throw ex;
        }
        ref.value = null;
        return decl;
    }

    /**
     * Refuses const without an initializer; for fixed declarators it refuses array types and
     * otherwise reads array dimensions. argumentList is not consulted.
     */
    private void checkDeclarationModifiers(boolean isConst, boolean isFixed, int savedModifiers, NodeDistributionQuery argumentList, ExpressionNode type) {
        if (isConst) {
            throw new ExpressionException("Error, expecting const value");
        }
        if (isFixed) {
            ExpressionNode type2 = type;
            if (ObjectFormatter.kindOf(type.rawKind()) == ExpressionContext.ARRAY_TYPE) {
                throw new ExpressionException("Error, fixed dims required");
            }
            parseArrayDeclarators(savedModifiers, isFixed);
        }
    }

    /**
     * Every call ends in an ExpressionException, starting with the one parseArrayRankSpecifier
     * throws before any size is examined.
     */
    private void parseArrayDeclarators(int savedModifiers, boolean isFixed) {
        this.modifierFlags |= 0x80;
        Ref boolRef;
        ParentSetQueryExpression rank = parseArrayRankSpecifier(boolRef = new Ref(Boolean.FALSE));
        boolean hasSizes = (Boolean) boolRef.value;
        this.modifierFlags = savedModifiers;
        ParentSetQueryExpression rank2 = rank;
        Token openBracket = rank.leftOperand;
        NodeList sizes = rank.getQueries();
        ParentSetQueryExpression rank3 = rank;
        Token closeBracket = rank.rightOperand;
        if (isFixed && !hasSizes) {
            throw new ExpressionException("Error, value expected");
        }
        NodeListBuilder sizeBuilder = this.listPool.allocateSeparatedList();
        try {
            NodeChain chain;
            for (Iterator iterator = (chain = sizes.chain()).iterator(); iterator.hasNext();) {
                CausalIdentifier element = (CausalIdentifier) iterator.next();
                CausalIdentifier element2;
                ExpressionBase expr;
                if ((expr = (element2 = element) instanceof ExpressionBase ? (ExpressionBase) element2 : null) != null) {
                    ExpressionBase expr2 = expr;
                    int omitted = ObjectFormatter.kindOf(expr.rawKind()) == ExpressionContext.OMITTED_ARRAY_SIZE_EXPRESSION ? 1 : 0;
                    if (!isFixed && omitted == 0) {
                        throw new ExpressionException("Error, array size in declaration");
                    }
                    sizeBuilder.add(ExpressionFactory.argument((CausalVisitable) null, (Token) null, expr));
                    continue;
                }
                sizeBuilder.addSeparator((Token) element2);
            }
            ExpressionFactory.arrayRankSpecifier(openBracket, sizeBuilder.toSeparatedList(), closeBracket);
            if (!isFixed) {
                throw new ExpressionException("Error, c style array not supported");
            }
        } finally {
            NodeBufferFactory pool = this.listPool;
            NodeListBuilder released = sizeBuilder;
            released.free();
        }
    }

    /**
     * One mapped kind, the array-initializer form, is refused; everything else is a full
     * expression at precedence 0.
     */
    private ExpressionBase parseVariableInitializer() {
        switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
            case 22:
                throw new ExpressionException("Array initialization syntax not supported");
            default:
                {
                    StatementParser parser = this;
                    return parseExpression(0);
                }
        }
    }

    /**
     * An expression statement is one full expression at precedence 0 followed by a semicolon taken
     * with eat.
     */
    private BinaryWithTail parseExpressionStatement() {
        StatementParser parser = this;
        return parseExpressionStatementBody(parseExpression(0));
    }

    /**
     * Membership test over four mapped kinds; together with isTypeStartKind it decides which
     * leading keywords parseLocalDeclarationStatement collects as modifiers.
     */
    private static boolean isFlagKeyword(ExpressionContext kind) {
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 28:
            case 29:
            case 30:
            case 31:
                return true;
            default:
                return false;
        }
    }

    private BinaryWithTail parseExpressionStatementBody(ExpressionBase expr) {
        return ExpressionFactory.expressionStatement(expr, eat(ExpressionContext.SEMICOLON_TOKEN));
    }

    /**
     * Precedence-climbing loop. Each iteration classifies the next token as a binary, assignment,
     * '..' or switch-expression operator, stops when its precedence is below minPrecedence, or
     * equal to it for a left-associative kind, and otherwise consumes it and parses the right
     * operand at that operator's precedence. After the loop a '?' starts a conditional expression
     * when minPrecedence is 0 or 1.
     */
    private ExpressionBase parseBinaryExpression(ExpressionBase left, int minPrecedence) {
        while (true) {
            ExpressionContext opKind = peek().contextualKind();
            int isAssignment = 0;
            ExpressionContext opKind2 = opKind;
            ExpressionContext binKind;
            if (DoubleHolder.isBinaryOperator(opKind)) {
                binKind = DoubleHolder.binaryKind(opKind);
            } else {
                ExpressionContext opKind3 = opKind;
                if (DoubleHolder.isAssignmentOperator(opKind)) {
                    binKind = DoubleHolder.assignmentKind(opKind);
                    isAssignment = 1;
                } else if (opKind == ExpressionContext.DOT_DOT_TOKEN) {
                    binKind = ExpressionContext.RANGE_EXPRESSION;
                } else {
                    // switch counts as an operator only when '{' follows it; any other
                    // unclassified token ends the loop and is left for the caller.
                    if (opKind != ExpressionContext.SWITCH_KEYWORD || ObjectFormatter.kindOf(peekAhead(1).rawKind()) != ExpressionContext.OPEN_BRACE_TOKEN) {
                        break;
                    }
                    binKind = ExpressionContext.SWITCH_EXPRESSION;
                }
            }
            int precedence = precedenceOf(binKind);
            int isShift = 0;
            // Adjacent '>' tokens arrive separately. They merge into a shift only when
            // the trailing trivia width of peek() and the leading trivia width of
            // peekAhead(1) are both 0. A '>' followed by '>=' merges into the shift assignment
            // instead.
            if (opKind == ExpressionContext.GREATER_THAN_TOKEN && (ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.GREATER_THAN_TOKEN
                    || ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.GREATER_THAN_EQUALS_TOKEN)) {
                peek();
                if (peek().trailingTriviaWidth() == 0) {
                    peekAhead(1);
                    if (peekAhead(1).leadingTriviaWidth() == 0) {
                        if (ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.GREATER_THAN_TOKEN) {
                            binKind = DoubleHolder.binaryKind(ExpressionContext.GREATER_THAN_GREATER_THAN_TOKEN);
                        } else {
                            binKind = DoubleHolder.assignmentKind(ExpressionContext.GREATER_THAN_GREATER_THAN_EQUALS_TOKEN);
                            isAssignment = 1;
                        }
                        precedence = precedenceOf(binKind);
                        isShift = 1;
                    }
                }
            }
            // A weaker operator ends this call and is applied by an outer call whose minimum is
            // lower, which is how lower-precedence operators end up above stronger ones in the
            // tree.
            if (precedence < minPrecedence) {
                break;
            }
            // Worked case for 'a op b op c' with op at precedence p and left-associative: the
            // right operand is parsed starting at p, meets the second op at a precedence equal to
            // its minimum and stops, returning b; the outer loop builds (a op b) and then applies
            // the second op to it. A right-associative kind continues instead, giving a op (b op
            // c).
            if (precedence == minPrecedence) {
                int rightAssociative;
                // Kinds mapped to cases 63 through 75 form the right-associative group;
                // precedenceOf gives cases 63 to 74 precedence 0 and case 75 precedence 2.
                switch (StatementParserSwitchMap.kindOrdinal[binKind.ordinal()]) {
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                        rightAssociative = 1;
                        break;
                    default:
                        rightAssociative = 0;
                        break;
                }
                if (rightAssociative == 0) {
                    break;
                }
            }
            Token opToken = eatContextual(opKind);
            ExpressionBase leftCopy = left;
            // An operator that binds more tightly than a preceding is-pattern expression may not
            // follow it, and the combination is refused with the operator's text.
            if (ObjectFormatter.kindOf(left.rawKind()) == ExpressionContext.IS_PATTERN_EXPRESSION) {
                ExpressionBase leftCopy2 = left;
                if (precedence > precedenceOf(ObjectFormatter.kindOf(left.rawKind()))) {
                    throw new ExpressionException(new StringBuilder("Unexpected token[").append(opToken.getText()).append("]")
                            .toString());
                }
            }
            // For a merged shift the second '>' or '>=' token is consumed here and opToken becomes
            // a new token of the combined kind from Token.forKind, so the node carries a single
            // operator token.
            if (isShift != 0) {
                Token shiftTok = nextToken();
                ExpressionContext shiftKind = ObjectFormatter.kindOf(shiftTok.rawKind()) == ExpressionContext.GREATER_THAN_TOKEN ? ExpressionContext.GREATER_THAN_GREATER_THAN_TOKEN
                        : ExpressionContext.GREATER_THAN_GREATER_THAN_EQUALS_TOKEN;
                opToken = Token.forKind(ObjectFormatter.toKind(shiftKind.getValue()));
            }
            // as takes a type on its right, parsed with the AS_EXPRESSION context, and the loop
            // continues so further operators apply to the resulting node.
            if (binKind == ExpressionContext.AS_EXPRESSION) {
                left = ExpressionFactory.binaryExpression(ObjectFormatter.toKind(binKind.getValue()), left, opToken, parseTypeOrRef(ArgumentContext.AS_EXPRESSION));
                continue;
            }
            if (binKind == ExpressionContext.IS_EXPRESSION) {
                throw syntaxNotSupported(peek());
            }
            // Assignments parse their right side at their own precedence and become
            // ConditionalCausalExpression nodes. '= ref' is refused before the right side is read;
            // the coalescing assignment is refused after it.
            if (isAssignment != 0) {
                if (binKind == ExpressionContext.SIMPLE_ASSIGNMENT_EXPRESSION && ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.REF_KEYWORD) {
                    throw syntaxNotSupported(peek());
                }
                ExpressionBase right = parseExpression(precedence);
                if (binKind == ExpressionContext.COALESCE_ASSIGNMENT_EXPRESSION) {
                    throw syntaxNotSupported(opToken);
                }
                ExpressionBase right2 = right;
                Token opToken2 = opToken;
                ExpressionBase left2 = left;
                ExpressionContext assignKind = binKind;
                switch (assignKind) {
                    case SIMPLE_ASSIGNMENT_EXPRESSION:
                    case ADD_ASSIGNMENT_EXPRESSION:
                    case SUBTRACT_ASSIGNMENT_EXPRESSION:
                    case MULTIPLY_ASSIGNMENT_EXPRESSION:
                    case DIVIDE_ASSIGNMENT_EXPRESSION:
                    case MODULO_ASSIGNMENT_EXPRESSION:
                    case AND_ASSIGNMENT_EXPRESSION:
                    case EXCLUSIVE_OR_ASSIGNMENT_EXPRESSION:
                    case OR_ASSIGNMENT_EXPRESSION:
                    case LEFT_SHIFT_ASSIGNMENT_EXPRESSION:
                    case RIGHT_SHIFT_ASSIGNMENT_EXPRESSION:
                    case COALESCE_ASSIGNMENT_EXPRESSION:
                        left = new ConditionalCausalExpression(ObjectFormatter.toKind(assignKind.getValue()), left2, opToken2, right2);
                        continue;
                    default:
                        throw new IllegalArgumentException("kind");
                }
            }
            // A switch expression is refused with the operator text.
            if (binKind == ExpressionContext.SWITCH_EXPRESSION) {
                Token opToken3 = opToken;
                throw syntaxNotSupported(opToken);
            }
            // '..' in operator position reads its optional right side, at the range precedence,
            // and then refuses the range.
            if (opKind == ExpressionContext.DOT_DOT_TOKEN) {
                StatementParser parser = this;
                if (isExpressionStart(false, false)) {
                    parseExpression(precedenceOf(binKind));
                }
                throw new ExpressionException(".. syntax not supported");
            }
            left = ExpressionFactory.binaryExpression(ObjectFormatter.toKind(binKind.getValue()), left, opToken, parseExpression(precedence));
        }
        // The conditional applies to everything the loop built, because it is checked only after
        // the loop ends. Both branches are full expressions at precedence 0, so in 'a ? b : c ? d
        // : e' the false branch is itself a conditional.
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.QUESTION_TOKEN && minPrecedence <= 1) {
            Token questionToken = nextToken();
            ExpressionBase whenTrue = parseRefOrExpressionOrNull();
            ObjectFormatter.kindOf(peek().rawKind());
            ExpressionContext endKind = ExpressionContext.END_OF_FILE_TOKEN;
            Token colon = eat(ExpressionContext.COLON_TOKEN);
            ExpressionBase whenFalse = parseRefOrExpressionOrNull();
            left = new TripleExpression(ExpressionContext.CONDITIONAL_EXPRESSION, left, questionToken, whenTrue, colon, whenFalse);
        }
        return left;
    }

    /**
     * Refuses a leading ref with its text in the message; otherwise returns a full expression at
     * precedence 0, which is never null.
     */
    private ExpressionBase parseRefOrExpressionOrNull() {
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.REF_KEYWORD) {
            throw syntaxNotSupported(nextToken());
        }
        StatementParser parser = this;
        ExpressionBase expr;
        return expr = parseExpression(0);
    }

    /**
     * Builds the exception for an unsupported construct without throwing it; each caller writes
     * throw in front.
     */
    private static ExpressionException syntaxNotSupported(Token token) {
        return new ExpressionException(new StringBuilder("[").append(token.getText()).append("] syntax not supported.")
                .toString());
    }

    /**
     * Parses one primary term and then its postfix chain. The identifier branch requires
     * isIdentifierAhead, refuses async delegates and lambda starts, routes declaration shapes to
     * parsePatternExpression and reads anything else as a qualified name with options 1. Other
     * branches build literal or keyword nodes, go to parseMemberAccessChain or
     * parseParenthesizedOrCast, or throw.
     */
    private ExpressionBase parsePrimaryExpression(int precedence) {
        ExpressionContext kind = ObjectFormatter.kindOf(peek().rawKind());
        ExpressionBase expr;
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 7:
            case 8:
                throw syntaxNotSupported(peek());
            case 24:
                if (isIdentifierAhead()) {
                    ExpressionContext asyncKind;
                    if ((asyncKind = peek().contextualKind()) == ExpressionContext.ASYNC_KEYWORD && ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.DELEGATE_KEYWORD) {
                        throw new ExpressionException("Anonymous expressions not supported");
                    }
                    // isLambdaStart looks only at the token after the identifier, so 'x => ...' is
                    // caught here at precedence 0 but not in an operand parsed at a higher
                    // precedence.
                    if (isLambdaStart(precedence)) {
                        throw new ExpressionException("Possible Lambda Expression not implemented");
                    }
                    if (isDeclarationExpressionAhead(precedence)) {
                        expr = parsePatternExpression(ArgumentContext.NORMAL, DiagnosticId.I_D_S__FEATURE_TUPLES);
                        break;
                    }
                    // Options 1 makes parseSimpleName run classifyLessThan's full scan when '<'
                    // follows the name, and because bit 2 is clear only a definite result starts
                    // type-argument parsing.
                    expr = parseQualifiedName(1);
                    break;
                }
                throw new ExpressionException(new StringBuilder("Invalid expression term [").append(peek().getText()).append("]")
                        .toString());
            case 32:
                throw new ExpressionException(new StringBuilder("Invalid expression term [").append(DoubleHolder.kindText(kind))
                        .append("]").toString());
            case 43:
                expr = parseMemberAccessChain(1);
                break;
            case 45:
                expr = parseParenthesizedOrCast(precedence);
                break;
            case 61:
                expr = ExpressionFactory.keywordExpression(nextToken());
                break;
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
                throw syntaxNotSupported(peek());
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
                // Literal tokens become literal nodes whose kind comes from
                // DoubleHolder.literalKind of the token's kind.
                expr = ExpressionFactory.literalExpression(ObjectFormatter.toKind(DoubleHolder.literalKind(kind).getValue()), nextToken());
                break;
            case 90:
                throw new ExpressionException("Interpolated strings not supported");
            case 91:
                {
                    peek();
                    expr = throwInterpolatedStringsNotSupported();
                    break;
                }
            case 92:
            case 93:
            case 94:
                throw syntaxNotSupported(peek());
            default:
                {
                    ExpressionContext kind2 = kind;
                    // A predefined keyword is a valid term only as the left side of member access:
                    // it must be followed by '.' and must not be void, otherwise the invalid-term
                    // error names the keyword.
                    if (DoubleHolder.isPredefinedType(kind)) {
                        expr = ExpressionFactory.predefinedType(nextToken());
                        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.DOT_TOKEN && kind != ExpressionContext.VOID_KEYWORD) {
                            break;
                        }
                        throw new ExpressionException(new StringBuilder("Invalid expression term [").append(DoubleHolder.kindText(kind))
                                .append("]").toString());
                    }
                    if (kind == ExpressionContext.END_OF_FILE_TOKEN) {
                        throw new ExpressionException("End of file found, but expression expected");
                    }
                    throw new ExpressionException(new StringBuilder("Invalid expression term [").append(DoubleHolder.kindText(kind))
                            .append("]").toString());
                }
        }
        return parsePostfixChain(expr);
    }

    /**
     * Decides between a cast and a parenthesized expression with a rewound scan of '(' type ')'.
     * POINTER_OR_MULTIPLY, NULLABLE, DEFINITE_TYPE and ALIAS_QUALIFIED results are casts outright;
     * GENERIC_NAME, POSSIBLE_GENERIC_NAME, SIMPLE_NAME and TUPLE are casts unless the token after
     * ')' falls in the listed group. A cast operand is parsed at precedence 16.
     */
    private ExpressionBase parseParenthesizedOrCast(int precedence) {
        ResetPoint reset = getReset();
        try {
            StatementParser parser = this;
            int unusedFlag = 0;
            StatementParser parser2 = this;
            int castKind;
            if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN) {
                parser2.nextToken();
                int scan;
                // Example: for '(int)x' the keyword scans as DEFINITE_TYPE with ')' next, so
                // castKind becomes 1 without looking past the parenthesis.
                if ((scan = parser2.scanGenericType(false)) != GenericScanResult.NOT_A_TYPE && ObjectFormatter.kindOf(parser2.peek().rawKind()) == ExpressionContext.CLOSE_PAREN_TOKEN) {
                    if (scan == GenericScanResult.POINTER_OR_MULTIPLY || scan == GenericScanResult.NULLABLE || scan == GenericScanResult.DEFINITE_TYPE || scan == GenericScanResult.ALIAS_QUALIFIED) {
                        castKind = 1;
                    } else {
                        parser2.nextToken();
                        // For a name such as '(a)' the decision rests on the token after ')',
                        // which this branch consumes ')' to reach; the rewind below undoes that.
                        if (scan == GenericScanResult.GENERIC_NAME || scan == GenericScanResult.POSSIBLE_GENERIC_NAME || scan == GenericScanResult.SIMPLE_NAME || scan == GenericScanResult.TUPLE) {
                            ExpressionContext afterKind = ObjectFormatter.kindOf(parser2.peek().rawKind());
                            int castFollows;
                            switch (StatementParserSwitchMap.kindOrdinal[afterKind.ordinal()]) {
                                case 17:
                                case 22:
                                case 23:
                                case 25:
                                case 26:
                                case 27:
                                case 34:
                                case 39:
                                case 40:
                                case 41:
                                case 42:
                                case 44:
                                case 59:
                                case 60:
                                case 98:
                                case 99:
                                case 100:
                                case 101:
                                case 102:
                                case 103:
                                case 104:
                                case 105:
                                case 106:
                                case 107:
                                case 108:
                                case 109:
                                case 110:
                                case 111:
                                case 112:
                                case 113:
                                case 114:
                                case 115:
                                case 116:
                                case 117:
                                case 118:
                                case 119:
                                case 120:
                                case 121:
                                case 122:
                                case 123:
                                case 124:
                                case 125:
                                case 126:
                                case 127:
                                case 128:
                                case 129:
                                case 130:
                                case 131:
                                case 132:
                                case 133:
                                    castFollows = 0;
                                    break;
                                default:
                                    castFollows = 1;
                                    break;
                            }
                            castKind = castFollows != 0 ? 1 : 0;
                        } else {
                            castKind = 0;
                        }
                    }
                } else {
                    castKind = 0;
                }
            } else {
                castKind = 0;
            }
            // Both outcomes rewind to the snapshot first, so the cast path re-reads '(' and the
            // type for real with eat and parseTypeOrRef.
            if (castKind != 0) {
                StatementParser parser3 = this;
                Ref<ResetPoint> resetRef = new Ref<>(reset);
                lookaheadReset(resetRef);
                reset = resetRef.value;
                Token openParen = eat(ExpressionContext.OPEN_PAREN_TOKEN);
                StatementParser parser4 = this;
                ExpressionNode type = parseTypeOrRef(ArgumentContext.NORMAL);
                Token closeParen = eat(ExpressionContext.CLOSE_PAREN_TOKEN);
                // With minimum 16 the operand absorbs only operators whose precedenceOf is 17, 18
                // or 19: one at 16 equals the minimum but is outside the right-associative group,
                // and the conditional needs a minimum of 1 or less.
                ExpressionBase operand = parseExpression(16);
                return new ChoiceCausalExpression(CausalExpressionContext.CAST_EXPRESSION, openParen, type, closeParen, operand);
            }
            // Not a cast: rewind, refuse a lambda parameter list, rewind again, then read one
            // parenthesized element. A comma, or an identifier name followed by ':', after that
            // element is tuple syntax and refused.
            Ref<ResetPoint> resetRef = new Ref<>(reset);
            lookaheadReset(resetRef);
            reset = resetRef.value;
            if (isLambdaParameterAhead(precedence)) {
                throw new ExpressionException("Lambda expressions not supported.");
            }
            Ref<ResetPoint> resetRef2 = new Ref<>(reset);
            lookaheadReset(resetRef2);
            reset = resetRef2.value;
            Token openParen = eat(ExpressionContext.OPEN_PAREN_TOKEN);
            // The first element is read in the possible-tuple context, where isArgumentStartAhead
            // allows a parenthesized designation after a predefined type or var.
            ExpressionBase first = parseArgumentWithContext(ArgumentContext.FIRST_ELEMENT_OF_POSSIBLE_TUPLE_LITERAL, DiagnosticId.NONE, true);
            if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN) {
                throw new ExpressionException("Tuple syntax not supported");
            }
            ExpressionBase first2 = first;
            if (ObjectFormatter.kindOf(first.rawKind()) == ExpressionContext.IDENTIFIER_NAME && ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COLON_TOKEN) {
                throw new ExpressionException("Tuple syntax not supported");
            }
            Token closeParen = eat(ExpressionContext.CLOSE_PAREN_TOKEN);
            return new BetweenExpression(CausalExpressionContext.PARENTHESIZED_EXPRESSION, openParen, first, closeParen);
        } finally {
            restoreReset(new Ref<ResetPoint>(reset));
        }
    }

    /**
     * Speculatively walks a parenthesized list to see whether it reads as lambda parameters: each
     * element may carry modifier keywords and needs a type, optionally followed by a name. It is
     * false whenever precedence is above 0. The scan is rewound in finally, and the outer catch
     * hands any Throwable to sneakyThrow, which rethrows it unchanged.
     */
    private boolean isLambdaParameterAhead(int precedence) {
        try {
            if (precedence > 0) {
                return false;
            }
            ResetPoint reset = getReset();
            try {
                boolean sawModifier = false;
                while (true) {
                    // The first pass consumes the opening token and later passes the separator, so
                    // each iteration begins at an element.
                    nextToken();
                    switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
                        case 32:
                            {
                                nextToken();
                                sawModifier = true;
                                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.READ_ONLY_KEYWORD) {
                                    nextToken();
                                }
                                break;
                            }
                        case 95:
                        case 96:
                        case 97:
                            {
                                nextToken();
                                sawModifier = true;
                                break;
                            }
                        default:
                            break;
                    }
                    // Reaching end of input counts as a parameter list only if a modifier keyword
                    // has been seen.
                    if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.END_OF_FILE_TOKEN) {
                        return sawModifier;
                    }
                    StatementParser parser = this;
                    if (scanGenericType(false) == GenericScanResult.NOT_A_TYPE) {
                        return false;
                    }
                    if (isIdentifierAhead()) {
                        nextToken();
                    }
                    // After an element, one mapped kind returns true when a modifier was seen and
                    // otherwise loops to the next element, one returns whether '=>' comes right
                    // after it, and one returns whether a modifier was seen; anything else means
                    // not a parameter list.
                    switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
                        case 25:
                            if (sawModifier) {
                                return true;
                            }
                            continue;
                        case 26:
                            {
                                return ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.EQUALS_GREATER_THAN_TOKEN;
                            }
                        case 98:
                            return sawModifier;
                        default:
                            return false;
                    }
                }
            } finally {
                Ref<ResetPoint> resetRef = new Ref<>(reset);
                lookaheadReset(resetRef);
                ResetPoint restored = resetRef.value;
                restoreReset(new Ref<ResetPoint>(restored));
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Takes the declaration-style path when isArgumentStartAhead sees a type followed by a
     * designation, and an ordinary expression at precedence 0 otherwise.
     */
    private ExpressionBase parseArgumentWithContext(ArgumentContext context, DiagnosticId featureId, boolean allowPredefined) {
        if (isArgumentStartAhead(context, allowPredefined)) {
            return parsePatternExpression(context, featureId);
        }
        return parseExpression(0);
    }

    /**
     * Rewound scan for 'type designation' at the current token. var counts only when the next
     * token's mapped kind is outside a listed group. A parenthesized designation is allowed only
     * when allowPredefined is set and the type is var or its last scanned token is a predefined
     * keyword. Depending on context the designation must then be followed by ',', by ',' or ')',
     * or by anything.
     */
    private boolean isArgumentStartAhead(ArgumentContext context, boolean allowPredefined) {
        ResetPoint reset = getReset();
        boolean followedBySeparator;
        try {
            StatementParser parser = this;
            int i;
            if (!CausalUtils.isVarKeyword(peek())) {
                i = 0;
            } else {
                switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(parser.peekAhead(1).rawKind()).ordinal()]) {
                    case 34:
                    case 42:
                    case 43:
                    case 44:
                    case 59:
                    case 60:
                        i = 0;
                        break;
                    default:
                        i = 1;
                        break;
                }
            }
            int isVar = i;
            Ref<Token> ref = new Ref<>(null);
            // scanTypeCore leaves the last consumed token of the type in ref; for 'int x' that is
            // the int keyword, which the predefined test below reads.
            int scan = scanTypeCore(context, ref);
            Token scanned = ref.value;
            if (scan == GenericScanResult.NOT_A_TYPE) {
                return false;
            }
            boolean allowTuple;
            // A named type such as Foo leaves allowTuple false because its last scanned token is
            // not a predefined keyword, so only a single-name designation can follow it.
            if (allowPredefined) {
                if (isVar == 0) {
                    Token tok = scanned;
                    ExpressionContext kind;
                    if (!DoubleHolder.isPredefinedType(kind = ObjectFormatter.kindOf(scanned.rawKind()))) {
                        allowTuple = false;
                    } else {
                        allowTuple = true;
                    }
                } else {
                    allowTuple = true;
                }
            } else {
                allowTuple = false;
            }
            if (!isTupleTypeAhead(allowTuple)) {
                return false;
            }
            switch (StatementParserSwitchMap.argumentOrdinal[context.ordinal()]) {
                case 1:
                    {
                        return ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN;
                    }
                case 2:
                    {
                        followedBySeparator = ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN || ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.CLOSE_PAREN_TOKEN;
                        break;
                    }
                default:
                    return true;
            }
        } finally {
            Ref<ResetPoint> resetRef = new Ref<>(reset);
            lookaheadReset(resetRef);
            ResetPoint restored = resetRef.value;
            restoreReset(new Ref<ResetPoint>(restored));
        }
        return followedBySeparator;
    }

    /**
     * Checks a designation: an identifier-kind token, consumed, or a parenthesized group of nested
     * designations, allowed only when allowTuple is set. Nested elements always allow further
     * groups, and a group counts only if at least one separator was seen before its closing token,
     * so a single parenthesized name is not accepted.
     */
    private boolean isTupleTypeAhead(boolean allowTuple) {
        switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
            case 24:
                {
                    boolean identifier = isIdentifierAhead();
                    nextToken();
                    return identifier;
                }
            case 45:
                {
                    if (!allowTuple) {
                        return false;
                    }
                    boolean sawComma = false;
                    while (true) {
                        nextToken();
                        if (!isTupleTypeAhead(true)) {
                            return false;
                        }
                        switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
                            case 25:
                                sawComma = true;
                                continue;
                            case 26:
                                {
                                    nextToken();
                                    return sawComma;
                                }
                            default:
                                return false;
                        }
                    }
                }
            default:
                return false;
        }
    }

    /**
     * Scans a type from the current token and keeps only the result code, discarding the last
     * consumed token; definitePattern selects the DEFINITE_PATTERN scan context.
     */
    private int scanGenericType(boolean definitePattern) {
        int scan;
        return scan = scanType(definitePattern, new Ref<Token>(null));
    }

    /**
     * Same scan as scanType(false), with the last consumed token passed back through ref even when
     * the scan throws.
     */
    private int scanNonArrayType(Ref<Token> ref) {
        Token last = ref.value;
        try {
            Ref<Token> ref2 = new Ref<>(last);
            int scan = scanType(false, ref2);
            last = ref2.value;
            return scan;
        } finally {
            ref.value = last;
        }
    }

    /**
     * Maps the boolean to DEFINITE_PATTERN or NORMAL and forwards to scanTypeCore, copying the
     * last consumed token back to ref in finally.
     */
    private int scanType(boolean definitePattern, Ref<Token> ref) {
        Token last = ref.value;
        try {
            Ref<Token> ref2 = new Ref<>(last);
            int scan = scanTypeCore(definitePattern ? ArgumentContext.DEFINITE_PATTERN : ArgumentContext.NORMAL, ref2);
            last = ref2.value;
            return scan;
        } finally {
            ref.value = last;
        }
    }

    /**
     * Consumes tokens forming a possible type and returns a GenericScanResult code, storing in ref
     * the last token consumed, or null on some failures. It takes an optional ref and readonly,
     * then a dotted or '::'-qualified name, a predefined keyword or a parenthesized tuple, and
     * then at most one suffix: '?', '*' or a single rank. Each exit is a labelled break whose
     * block stores ref and returns; callers here take a reset point first.
     */
    private int scanTypeCore(ArgumentContext context, Ref<Token> ref) {
        Token last = ref.value;
        l1: {
            l2: {
                l3: {
                    l4: {
                        int i;
                        l5: {
                            l6: {
                                l7: {
                                    l8: {
                                        l9: {
                                            try {
                                                // A leading ref, with an optional readonly after it,
                                                // is skipped so the rest is scanned as the
                                                // referenced type.
                                                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.REF_KEYWORD) {
                                                    nextToken();
                                                    if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.READ_ONLY_KEYWORD) {
                                                        nextToken();
                                                    }
                                                }
                                                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.IDENTIFIER_TOKEN) {
                                                    Ref<Token> ref2 = new Ref<>(last);
                                                    int nameScan = scanNamedType(ref2);
                                                    last = ref2.value;
                                                    i = nameScan;
                                                    if (nameScan == GenericScanResult.NOT_A_TYPE) {
                                                        int notType = GenericScanResult.NOT_A_TYPE;
                                                        break l1;
                                                    }
                                                    // An alias qualifier counts only as the first
                                                    // separator. 'A::B' scans SIMPLE_NAME for A, sees
                                                    // '::', consumes it and scans B, then with no
                                                    // further separator returns ALIAS_QUALIFIED; in
                                                    // 'A::B.C' the second separator clears the flag, so
                                                    // the result is C's own scan result.
                                                    int aliasQualified = ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COLON_COLON_TOKEN ? 1 : 0;
                                                    int firstPart = 1;
                                                    while (true) {
                                                        if (!isMemberAccessAhead()) {
                                                            if (aliasQualified != 0) {
                                                                i = GenericScanResult.ALIAS_QUALIFIED;
                                                            }
                                                            break;
                                                        }
                                                        if (firstPart == 0 && aliasQualified != 0) {
                                                            aliasQualified = 0;
                                                        }
                                                        last = nextToken();
                                                        Ref<Token> ref3 = new Ref<>(last);
                                                        int partScan = scanNamedType(ref3);
                                                        last = ref3.value;
                                                        i = partScan;
                                                        if (partScan == GenericScanResult.NOT_A_TYPE) {
                                                            int notType = GenericScanResult.NOT_A_TYPE;
                                                            break l2;
                                                        }
                                                        firstPart = 0;
                                                    }
                                                } else {
                                                    ExpressionContext kind;
                                                    // A predefined keyword is a definite type by itself
                                                    // and is recorded as the last token.
                                                    if (DoubleHolder.isPredefinedType(kind = ObjectFormatter.kindOf(peek().rawKind()))) {
                                                        last = nextToken();
                                                        i = GenericScanResult.DEFINITE_TYPE;
                                                    } else {
                                                        if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_PAREN_TOKEN) {
                                                            last = null;
                                                            int notType = GenericScanResult.NOT_A_TYPE;
                                                            break l4;
                                                        }
                                                        last = nextToken();
                                                        Ref<Token> ref2 = new Ref<>(last);
                                                        int tupleScan = scanTupleType(ref2);
                                                        last = ref2.value;
                                                        i = tupleScan;
                                                        // A parenthesized type must scan as a tuple; in
                                                        // DEFINITE_PATTERN context it must also be followed
                                                        // by '['.
                                                        if (tupleScan == GenericScanResult.NOT_A_TYPE || context == ArgumentContext.DEFINITE_PATTERN
                                                                && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_BRACKET_TOKEN) {
                                                            int notType = GenericScanResult.NOT_A_TYPE;
                                                            break l3;
                                                        }
                                                    }
                                                }
                                                if (!isMakingProgress(new ClusterQueryRunner.ProgressGuard(-1))) {
                                                    break l5;
                                                }
                                                // '?' makes the type NULLABLE unless the last
                                                // consumed token was already '?' or '*'. Example:
                                                // 'Foo?' scans SIMPLE_NAME for Foo and then
                                                // NULLABLE, with the '?' as the last token.
                                                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.QUESTION_TOKEN) {
                                                    Token t4 = last;
                                                    if (ObjectFormatter.kindOf(last.rawKind()) != ExpressionContext.QUESTION_TOKEN) {
                                                        Token t5 = last;
                                                        if (ObjectFormatter.kindOf(last.rawKind()) != ExpressionContext.ASTERISK_TOKEN) {
                                                            last = nextToken();
                                                            i = GenericScanResult.NULLABLE;
                                                            break l5;
                                                        }
                                                    }
                                                }
                                                // '*' after anything but ']' depends on the context:
                                                // two contexts return the current result without
                                                // consuming it whether or not isPointerTypeSuffix
                                                // matches, a third also returns without consuming,
                                                // and the rest consume it, turning a simple or
                                                // possibly generic name into POINTER_OR_MULTIPLY and
                                                // a generic name into DEFINITE_TYPE.
                                                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.ASTERISK_TOKEN) {
                                                    Token t5 = last;
                                                    if (ObjectFormatter.kindOf(last.rawKind()) != ExpressionContext.CLOSE_BRACKET_TOKEN) {
                                                        switch (StatementParserSwitchMap.argumentOrdinal[context.ordinal()]) {
                                                            case 1:
                                                            case 2:
                                                                if (isPointerTypeSuffix()) {
                                                                    break l8;
                                                                }
                                                                break l7;
                                                            case 3:
                                                                break l6;
                                                            default:
                                                                last = nextToken();
                                                                if (i != GenericScanResult.POSSIBLE_GENERIC_NAME && i != GenericScanResult.SIMPLE_NAME) {
                                                                    if (i == GenericScanResult.GENERIC_NAME) {
                                                                        i = GenericScanResult.DEFINITE_TYPE;
                                                                    }
                                                                    break;
                                                                }
                                                                i = GenericScanResult.POINTER_OR_MULTIPLY;
                                                                break;
                                                        }
                                                        break l5;
                                                    }
                                                }
                                                // Only one rank is checked: '[' followed by commas
                                                // and ']' gives DEFINITE_TYPE, so 'int[,]' succeeds,
                                                // while '[' followed by anything else ends the scan
                                                // with 1, the value of NOT_A_TYPE, and ref null.
                                                if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_BRACKET_TOKEN) {
                                                    break l9;
                                                }
                                                nextToken();
                                                while (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN) {
                                                    nextToken();
                                                }
                                                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.CLOSE_BRACKET_TOKEN) {
                                                    last = nextToken();
                                                    i = GenericScanResult.DEFINITE_TYPE;
                                                    break l5;
                                                }
                                                last = null;
                                                int notType = GenericScanResult.NOT_A_TYPE;
                                            } catch (Throwable ex) {
                                                ref.value = last;
                                                throw ex;
                                            }
                                            ref.value = null;
                                            return 1;
                                        }
                                        int result = i;
                                        ref.value = last;
                                        return result;
                                    }
                                    int result = i;
                                    ref.value = last;
                                    return result;
                                }
                                int result = i;
                                ref.value = last;
                                return result;
                            }
                            int result = i;
                            ref.value = last;
                            return result;
                        }
                        int result = i;
                        ref.value = last;
                        return result;
                    }
                    ref.value = null;
                    return 1;
                }
                ref.value = last;
                return 1;
            }
            ref.value = last;
            return 1;
        }
        ref.value = last;
        return 1;
    }

    /**
     * Walks peekAhead from the current token, skipping any run of one mapped kind, and returns
     * true when the first other token has a second mapped kind; nothing is consumed.
     */
    private boolean isPointerTypeSuffix() {
        int i = 0;
        while (true) {
            switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peekAhead(i).rawKind()).ordinal()]) {
                case 34:
                    return true;
                case 59:
                    i++;
                    continue;
                default:
                    return false;
            }
        }
    }

    /**
     * Scans tuple elements after '(' has been consumed: each element is a type optionally followed
     * by a name, at least one ',' is required, and the list must end with ')'. It returns 9
     * (TUPLE) with ref on the ')', otherwise 1 (NOT_A_TYPE). '(int x, int y)' gives TUPLE; '(int)'
     * has no comma and gives NOT_A_TYPE with ref null.
     */
    private int scanTupleType(Ref<Token> ref) {
        Token last = ref.value;
        l1: {
            l2: {
                try {
                    Ref<Token> ref2 = new Ref<>(last);
                    int elementScan = scanNonArrayType(ref2);
                    last = ref2.value;
                    if (elementScan != GenericScanResult.NOT_A_TYPE) {
                        if (isIdentifierAhead()) {
                            last = nextToken();
                        }
                        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN) {
                            do {
                                last = nextToken();
                                Ref<Token> ref3 = new Ref<>(last);
                                int nextScan = scanNonArrayType(ref3);
                                last = ref3.value;
                                int i = nextScan;
                                // A failed element after a comma consumes one more token before
                                // returning NOT_A_TYPE, and ref keeps that token rather than null.
                                if (nextScan == GenericScanResult.NOT_A_TYPE) {
                                    last = nextToken();
                                    int notType = GenericScanResult.NOT_A_TYPE;
                                    break l1;
                                }
                                if (isIdentifierAhead()) {
                                    last = nextToken();
                                }
                            } while (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN);
                            if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.CLOSE_PAREN_TOKEN) {
                                last = nextToken();
                                int i = GenericScanResult.TUPLE;
                                break l2;
                            }
                        }
                    }
                    last = null;
                    int notType = GenericScanResult.NOT_A_TYPE;
                } catch (Throwable ex) {
                    ref.value = last;
                    throw ex;
                }
                ref.value = null;
                return 1;
            }
            ref.value = last;
            return 9;
        }
        ref.value = last;
        return 1;
    }

    /**
     * Scans one name segment: an identifier, optionally followed by a type-argument list whose
     * scan result is returned. A plain identifier returns 5 (SIMPLE_NAME); a non-identifier
     * returns 1 (NOT_A_TYPE) with ref null and nothing consumed.
     */
    private int scanNamedType(Ref<Token> ref) {
        Token last = ref.value;
        l1: {
            int i;
            l2: {
                try {
                    if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.IDENTIFIER_TOKEN || !isIdentifierAhead()) {
                        last = null;
                        int notType = GenericScanResult.NOT_A_TYPE;
                        break l1;
                    }
                    last = nextToken();
                    if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.LESS_THAN_TOKEN) {
                        Pair<Token, Boolean> pair = new Pair<>(last, Boolean.FALSE);
                        int argsScan = scanGenericArgs(pair);
                        last = pair.first;
                        (pair.second).booleanValue();
                        i = argsScan;
                        break l2;
                    }
                    int simpleName = GenericScanResult.SIMPLE_NAME;
                } catch (Throwable ex) {
                    ref.value = last;
                    throw ex;
                }
                ref.value = last;
                return 5;
            }
            ref.value = last;
            return i;
        }
        ref.value = null;
        return 1;
    }

    /**
     * Scans '<' arguments '>' after a name. The result starts as POSSIBLE_GENERIC_NAME and becomes
     * GENERIC_NAME when an argument's result branch reaches the end of the loop body; a '[' after
     * '<' or ',', one result branch, or a missing '>' fail the scan. pair.second reports whether a
     * ',' or '>' after an argument made the list definite. Without a leading '<' it returns 5 with
     * pair.second false.
     */
    private int scanGenericArgs(Pair<Token, Boolean> pair) {
        Token last = pair.first;
        boolean definite = pair.second.booleanValue();
        l1: {
            int i;
            l2: {
                l3: {
                    l4: {
                        int result;
                        l5: {
                            try {
                                // definite is cleared first, so the value passed in through pair
                                // is ignored.
                                definite = false;
                                if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.LESS_THAN_TOKEN) {
                                    int kind = GenericScanResult.POSSIBLE_GENERIC_NAME;
                                    do {
                                        last = nextToken();
                                        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.OPEN_BRACKET_TOKEN) {
                                            last = null;
                                            int notType = GenericScanResult.NOT_A_TYPE;
                                            break l1;
                                        }
                                        // A '>' right after '<' or ',' ends the list at once with
                                        // the current kind, so 'A<>' returns
                                        // POSSIBLE_GENERIC_NAME.
                                        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.GREATER_THAN_TOKEN) {
                                            last = nextToken();
                                            i = kind;
                                            break l2;
                                        }
                                        Ref<Token> ref = new Ref<>(last);
                                        int argScan = scanNonArrayType(ref);
                                        last = ref.value;
                                        switch (StatementParserSwitchMap.resultOrdinal[argScan - 1]) {
                                            case 1:
                                                {
                                                    last = null;
                                                    int notType = GenericScanResult.NOT_A_TYPE;
                                                    break l3;
                                                }
                                            case 2:
                                                definite = isGenericArgEnd(definite);
                                                break;
                                            case 3:
                                                if (definite = isGenericArgEnd(definite)) {
                                                    break;
                                                }
                                                continue;
                                            case 4:
                                                if (!definite) {
                                                    definite = ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN;
                                                    break;
                                                }
                                                continue;
                                            case 5:
                                                break;
                                            default:
                                                continue;
                                        }
                                        kind = GenericScanResult.GENERIC_NAME;
                                    } while (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN);
                                    // After the last argument only '>' is accepted; anything else
                                    // makes the whole scan NOT_A_TYPE with pair.first null.
                                    if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.GREATER_THAN_TOKEN) {
                                        last = null;
                                        int notType = GenericScanResult.NOT_A_TYPE;
                                        break l4;
                                    }
                                    last = nextToken();
                                    result = kind;
                                    break l5;
                                }
                                int simpleName = GenericScanResult.SIMPLE_NAME;
                            } catch (Throwable ex) {
                                pair.first = last;
                                pair.second = definite;
                                throw ex;
                            }
                            pair.first = last;
                            pair.second = Boolean.FALSE;
                            return 5;
                        }
                        pair.first = last;
                        pair.second = definite;
                        return result;
                    }
                    pair.first = null;
                    pair.second = definite;
                    return 1;
                }
                pair.first = null;
                pair.second = definite;
                return 1;
            }
            pair.first = last;
            pair.second = definite;
            return i;
        }
        pair.first = null;
        pair.second = definite;
        return 1;
    }

    /**
     * Keeps a definite result once set; otherwise becomes definite when the token after an
     * argument is ',' or '>'.
     */
    private boolean isGenericArgEnd(boolean definite) {
        if (!definite) {
            definite = ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN || ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.GREATER_THAN_TOKEN;
        }
        return definite;
    }

    /**
     * Applies postfix forms to expr until none follows: member access (simple or pointer),
     * invocation via parseBracketArgumentList, element access, null-conditional access and the
     * postfix unary kinds. '::' at this point, null-conditional access before '.' or '[', element
     * access and a postfix '!' all end in exceptions.
     */
    private ExpressionBase parsePostfixChain(ExpressionBase expr) {
        while (true) {
            ExpressionContext kind = ObjectFormatter.kindOf(peek().rawKind());
            switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
                case 34:
                    expr = ExpressionFactory.elementAccess(expr, parseElementBindingArguments());
                    continue;
                case 42:
                    expr = ExpressionFactory.memberAccess(CausalExpressionContext.SIMPLE_MEMBER_ACCESS_EXPRESSION, expr, nextToken(), parseSimpleName(1));
                    continue;
                case 43:
                    {
                        if (ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.IDENTIFIER_TOKEN) {
                            Token t3 = nextToken();
                            throw new ExpressionException(new StringBuilder("Unexpected Aliased Name [").append(t3.getText())
                                    .append("]").toString());
                        }
                        throw new ExpressionException("Trailing :: detected");
                    }
                case 45:
                    expr = ExpressionFactory.invocation(expr, parseBracketArgumentList());
                    continue;
                case 60:
                    {
                        // The null-conditional form parses the whole binding chain before
                        // parseFeature throws for the null-propagating id; when the next token is
                        // neither '.' nor '[', expr is returned and the '?' is left for the
                        // conditional operator.
                        if (isMemberAccessStart(ObjectFormatter.kindOf(peekAhead(1).rawKind()))) {
                            PairedExpression nullProp;
                            expr = parseFeature(nullProp = ExpressionFactory.conditionalAccess(expr, nextToken(), parseMemberBindingChain()), DiagnosticId.I_D_S__FEATURE_NULL_PROPAGATING_OPERATOR);
                            continue;
                        }
                        return expr;
                    }
                case 129:
                case 130:
                    {
                        // Each postfix token kind maps through DoubleHolder.postfixUnaryKind to
                        // post-increment, post-decrement or suppress-nullable-warning; any other
                        // result is an IllegalArgumentException.
                        ExpressionContext postKind = DoubleHolder.postfixUnaryKind(kind);
                        Token postTok = nextToken();
                        ExpressionBase expr2 = expr;
                        ExpressionContext postKind2 = postKind;
                        switch (postKind2) {
                            case POST_INCREMENT_EXPRESSION:
                            case POST_DECREMENT_EXPRESSION:
                            case SUPPRESS_NULLABLE_WARNING_EXPRESSION:
                                {
                                    SubscriptExpression postfix;
                                    expr = postfix = new SubscriptExpression(ObjectFormatter.toKind(postKind2.getValue()), expr2, postTok);
                                    continue;
                                }
                            default:
                                throw new IllegalArgumentException("kind");
                        }
                    }
                case 131:
                    expr = ExpressionFactory.memberAccess(CausalExpressionContext.POINTER_MEMBER_ACCESS_EXPRESSION, expr, nextToken(), parseSimpleName(1));
                    continue;
                case 134:
                    throw new ExpressionException("Postfix ! syntax not supported");
                default:
                    return expr;
            }
        }
    }

    /**
     * Tokens that may follow '?' in a null-conditional access: '.' and '['.
     */
    private static boolean isMemberAccessStart(ExpressionContext kind) {
        if (kind != ExpressionContext.DOT_TOKEN && kind != ExpressionContext.OPEN_BRACKET_TOKEN) {
            return false;
        }
        return true;
    }

    /**
     * Reads what follows a null-conditional token: an element binding or a '.' name, then further
     * member access, element access and invocation suffixes. A nested null-conditional before '.'
     * or '[' recurses and ends the chain, as does any other token.
     */
    private ExpressionBase parseMemberBindingChain() {
        ExpressionContext kind = ObjectFormatter.kindOf(peek().rawKind());
        ExpressionBase expr = null;
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 34:
                {
                    NodeDistributionQuery bracket = parseElementBindingArguments();
                    LeafExpression binding;
                    expr = binding = new LeafExpression(ExpressionContext.ELEMENT_BINDING_EXPRESSION, bracket);
                    break;
                }
            case 42:
                {
                    Token dot = nextToken();
                    NamedDeclaration name = parseSimpleName(1);
                    MemberBindingExpression member;
                    expr = member = new MemberBindingExpression(ExpressionContext.MEMBER_BINDING_EXPRESSION, dot, name);
                    break;
                }
            default:
                break;
        }
        while (true) {
            ExpressionContext kind2 = ObjectFormatter.kindOf(peek().rawKind());
            switch (StatementParserSwitchMap.kindOrdinal[kind2.ordinal()]) {
                case 34:
                    expr = ExpressionFactory.elementAccess(expr, parseElementBindingArguments());
                    continue;
                case 42:
                    expr = ExpressionFactory.memberAccess(CausalExpressionContext.SIMPLE_MEMBER_ACCESS_EXPRESSION, expr, nextToken(), parseSimpleName(1));
                    continue;
                case 45:
                    expr = ExpressionFactory.invocation(expr, parseBracketArgumentList());
                    continue;
                case 60:
                    {
                        if (isMemberAccessStart(ObjectFormatter.kindOf(peekAhead(1).rawKind()))) {
                            expr = ExpressionFactory.conditionalAccess(expr, nextToken(), parseMemberBindingChain());
                        }
                        return expr;
                    }
                default:
                    return expr;
            }
        }
    }

    /**
     * Reads a parenthesized argument list; parseBracketedList stores the open token in the Holder
     * and returns the argument list and close token through pair.
     */
    private NodeTerm parseBracketArgumentList() {
        Holder<Token> open = new Holder<>((byte) 0);
        Pair pair = new Pair<>(null, null);
        parseBracketedList(open, ExpressionContext.OPEN_PAREN_TOKEN, ExpressionContext.CLOSE_PAREN_TOKEN, pair);
        NodeList args = (NodeList) pair.first;
        Token close = (Token) pair.second;
        return ExpressionFactory.argumentList(open.value, args, close);
    }

    /**
     * parseBracketedList refuses the '[' form at once with UnsupportedOperationException, so this
     * method always ends in that exception.
     */
    private NodeDistributionQuery parseElementBindingArguments() {
        Pair pair = new Pair<>(null, null);
        parseBracketedList(null, ExpressionContext.OPEN_BRACKET_TOKEN, ExpressionContext.CLOSE_BRACKET_TOKEN, pair);
        NodeList args = (NodeList) pair.first;
        Token close = (Token) pair.second;
        return ExpressionFactory.bracketedArgumentList((Token) ((Holder) null).value, args, close);
    }

    /**
     * One pass of argument parsing. The builder in pair is allocated from listPool on first use,
     * when isNull reports the placeholder made in parseBracketedList. Arguments are read until
     * ')', ']' or ';', and a token that is neither ',' nor an argument start throws via
     * throwBadArgumentList. keepGoing is reset to false and written back with the builder in
     * finally, so a normal return never asks for another pass.
     */
    private void parseArgumentList(boolean flag, Holder<Token> open, ExpressionContext closeKind, Pair<NodeListBuilder<CausalStateDistribution>, Boolean> pair) {
        NodeListBuilder builder = pair.first;
        boolean keepGoing = pair.second.booleanValue();
        try {
            keepGoing = false;
            if (builder.isNull()) {
                builder = this.listPool.allocateSeparatedList();
            }
            // A list may begin with ','; parseArgument then reaches parseIdentifierName with ','
            // current, which throws, so a missing leading argument is an error.
            if (isArgumentStart() || ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN) {
                builder.add(parseArgument(false));
                while (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CLOSE_PAREN_TOKEN
                        && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CLOSE_BRACKET_TOKEN
                        && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                    if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.COMMA_TOKEN && !isArgumentStart()) {
                        ExpressionContext commaKind = ExpressionContext.COMMA_TOKEN;
                        if (throwBadArgumentList() == ContinuationResult.ABORT) {
                            return;
                        }
                    } else {
                        builder.addSeparator(eat(ExpressionContext.COMMA_TOKEN));
                        builder.add(parseArgument(false));
                    }
                }
                return;
            }
            ExpressionContext identifierKind = ExpressionContext.IDENTIFIER_TOKEN;
            if (throwBadArgumentList() == ContinuationResult.CONTINUE) {
                keepGoing = true;
            }
        } finally {
            pair.first = builder;
            pair.second = keepGoing;
        }
    }

    /**
     * Reads the open token, arguments and close token. The '[' form is refused first. Bit 0x40000
     * is set while arguments are read. eat is used when the current token is neither '(' nor '[',
     * eatKind when it is one of them, and the close token is chosen the same way with ')' and ']'.
     */
    private void parseBracketedList(Holder<Token> open, ExpressionContext openKind, ExpressionContext closeKind, Pair<NodeList<CausalStateDistribution>, Token> pair) {
        NodeList args = pair.first;
        Token close = pair.second;
        try {
            int i;
            if ((i = openKind == ExpressionContext.OPEN_BRACKET_TOKEN ? 1 : 0) != 0) {
                throw new UnsupportedOperationException("Indexer syntax [] not supported.");
            }
            if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_PAREN_TOKEN && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_BRACKET_TOKEN) {
                open.value = eat(openKind);
            } else {
                open.value = eatKind(openKind);
            }
            int savedModifiers = this.modifierFlags;
            this.modifierFlags |= 0x40000;
            // The builder starts as a placeholder and is freed in finally only if
            // parseArgumentList replaced it with a pooled builder.
            NodeListBuilder argBuilder = new NodeListBuilder<>(null);
            try {
                if (ObjectFormatter.kindOf(peek().rawKind()) != closeKind && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.SEMICOLON_TOKEN) {
                    Pair argPair;
                    for (boolean more = true; more; more = (Boolean) argPair.second) {
                        argPair = new Pair<>(argBuilder, more);
                        parseArgumentList(false, open, closeKind, argPair);
                        argBuilder = (NodeListBuilder) argPair.first;
                    }
                }
                this.modifierFlags = savedModifiers;
                if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CLOSE_PAREN_TOKEN && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.CLOSE_BRACKET_TOKEN) {
                    close = eat(closeKind);
                } else {
                    close = eatKind(closeKind);
                }
                args = argBuilder.toList();
            } finally {
                if (!argBuilder.isNull()) {
                    NodeBufferFactory pool = this.listPool;
                    NodeListBuilder released = argBuilder;
                    released.free();
                }
            }
        } finally {
            pair.first = args;
            pair.second = close;
        }
    }

    private static int throwBadArgumentList() {
        throw new ExpressionException("Bad argument list.");
    }

    /**
     * An argument may start with one of the modifier kinds that parseArgument consumes, or with
     * anything isExpressionStart(true, true) accepts.
     */
    private boolean isArgumentStart() {
        if (!isSimpleArgumentKind(ObjectFormatter.kindOf(peek().rawKind()))) {
            StatementParser parser = this;
            if (!isExpressionStart(true, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one argument: an optional 'name:' prefix, refused through parseFeature after it is
     * read, an optional modifier token, then the value. in refuses through parseFeature; out
     * allows a declaration-style value through parseArgumentWithContext, whose declaration path
     * also refuses. A value missing before ',' or ']' reaches parseIdentifierName, which throws
     * because no identifier is current.
     */
    private CausalStateDistribution parseArgument(boolean inBrackets) {
        CausalVisitable nameNode = null;
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.IDENTIFIER_TOKEN && ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.COLON_TOKEN) {
            StatementParser parser = this;
            CausalVisitable nameColon;
            nameNode = parseFeature(nameColon = ExpressionFactory.nameColon(parseIdentifierName(DiagnosticCode.E_R_R__IDENTIFIER_EXPECTED), eat(ExpressionContext.COLON_TOKEN)), DiagnosticId.I_D_S__FEATURE_NAMED_ARGUMENT);
        }
        Token nameTok = null;
        if (isSimpleArgumentKind(ObjectFormatter.kindOf(peek().rawKind()))) {
            nameTok = nextToken();
        }
        ExpressionBase value;
        if (inBrackets && (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN || ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.CLOSE_BRACKET_TOKEN)) {
            value = parseIdentifierName(DiagnosticCode.E_R_R__VALUE_EXPECTED);
        } else {
            if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COMMA_TOKEN) {
                value = parseIdentifierName(DiagnosticCode.E_R_R__MISSING_ARGUMENT);
            } else {
                ExpressionContext modKind;
                if (nameTok == null) {
                    modKind = null;
                } else {
                    Token modTok = nameTok;
                    modKind = ObjectFormatter.kindOf(nameTok.rawKind());
                }
                ExpressionContext modKind2 = modKind;
                if (modKind == ExpressionContext.IN_KEYWORD) {
                    nameTok = parseFeature(nameTok, DiagnosticId.I_D_S__FEATURE_READ_ONLY_REFERENCES);
                }
                value = modKind2 == ExpressionContext.OUT_KEYWORD ? parseArgumentWithContext(ArgumentContext.NORMAL, DiagnosticId.I_D_S__FEATURE_OUT_VAR, false) : parseExpression(0);
            }
        }
        ExpressionBase valueExpr = value;
        return ExpressionFactory.argument(nameNode, nameTok, valueExpr);
    }

    /**
     * Gate for optional language features: returns node unchanged only for
     * I_D_S__FEATURE_USING_DECLARATIONS and throws an ExpressionException for every other id, with
     * its own messages for named arguments and the null-propagating operator and the id's name in
     * the message otherwise.
     */
    private static <TNode> TNode parseFeature(TNode node, DiagnosticId featureId) {
        if (featureId == DiagnosticId.I_D_S__FEATURE_NAMED_ARGUMENT) {
            throw new ExpressionException("Named arguments not supported.");
        }
        if (featureId == DiagnosticId.I_D_S__FEATURE_USING_DECLARATIONS) {
            return node;
        }
        if (featureId == DiagnosticId.I_D_S__FEATURE_NULL_PROPAGATING_OPERATOR) {
            throw new ExpressionException("Null propagating operator not supported.");
        }
        throw new ExpressionException(new StringBuilder("Feature not supported [").append(featureId.toString()).append("]")
                .toString());
    }

    /**
     * Always throws; the ExpressionBase return type lets it stand where a primary term is
     * assigned.
     */
    private static ExpressionBase throwInterpolatedStringsNotSupported() {
        throw new ExpressionException("Interpolated strings not supported");
    }

    /**
     * Mapped kinds accepted as argument modifiers; parseArgument consumes such a token before
     * reading the value.
     */
    private static boolean isSimpleArgumentKind(ExpressionContext kind) {
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 32:
            case 95:
            case 96:
                return true;
            default:
                return false;
        }
    }

    /**
     * Lambda check at an identifier: true when the following token is '=>' and precedence is 0 or
     * below, or when isAsyncLambdaStart agrees.
     */
    private boolean isLambdaStart(int precedence) {
        if (precedence <= 0 && ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.EQUALS_GREATER_THAN_TOKEN) {
            return true;
        }
        if (isAsyncLambdaStart(precedence)) {
            return true;
        }
        return false;
    }

    /**
     * Recognises async followed by 'name =>' directly, or by '(' whose contents
     * isLambdaParameterAhead accepts. For the parenthesized form the async token is consumed with
     * eat(IDENTIFIER_TOKEN) so that the parameter scan's first nextToken takes the '(', and the
     * position is rewound afterwards.
     */
    private boolean isAsyncLambdaStart(int precedence) {
        if (precedence > 0) {
            return false;
        }
        if (peek().contextualKind() != ExpressionContext.ASYNC_KEYWORD) {
            return false;
        }
        if (ObjectFormatter.kindOf(peekAhead(1).rawKind()) == ExpressionContext.IDENTIFIER_TOKEN && ObjectFormatter.kindOf(peekAhead(2).rawKind()) == ExpressionContext.EQUALS_GREATER_THAN_TOKEN) {
            return true;
        }
        if (ObjectFormatter.kindOf(peekAhead(1).rawKind()) != ExpressionContext.OPEN_PAREN_TOKEN) {
            return false;
        }
        // The snapshot is taken before async is consumed, so the rewind returns to async itself
        // and the caller sees no tokens consumed.
        ResetPoint reset = getReset();
        eat(ExpressionContext.IDENTIFIER_TOKEN);
        boolean lambda = isLambdaParameterAhead(precedence);
        Ref<ResetPoint> resetRef = new Ref<>(reset);
        lookaheadReset(resetRef);
        ResetPoint restored = resetRef.value;
        restoreReset(new Ref<ResetPoint>(restored));
        return lambda;
    }

    /**
     * A single identifier becomes a single-variable designation, and _ is refused. A parenthesized
     * designation is read completely, including nested ones, and then refused; with allowEmpty
     * false the group must hold at least two designations, since one is read and a ',' is eaten
     * before the loop.
     */
    private Statement parseDesignation(boolean allowEmpty) {
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN) {
            eat(ExpressionContext.OPEN_PAREN_TOKEN);
            NodeListBuilder designations = listPool.allocateSeparatedList();
            int i = 0;
            if (allowEmpty) {
                i = ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.CLOSE_PAREN_TOKEN ? 1 : 0;
            } else {
                designations.add(parseDesignation(allowEmpty));
                designations.addSeparator(eat(ExpressionContext.COMMA_TOKEN));
            }
            if (i == 0) {
                while (true) {
                    designations.add(parseDesignation(allowEmpty));
                    if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.COMMA_TOKEN) {
                        break;
                    }
                    designations.addSeparator(eat(ExpressionContext.COMMA_TOKEN));
                }
            }
            throw new ExpressionException("Parenthesized variable designation not supported");
        }
        StatementParser parser = this;
        if (peek().contextualKind() == ExpressionContext.UNDERSCORE_TOKEN) {
            throw new ExpressionException("Underscore discard designation not supported");
        }
        Token ident;
        Token ident2 = ident = parser.eat(ExpressionContext.IDENTIFIER_TOKEN);
        EmptyStatement designation = new EmptyStatement(CausalExpressionContext.SINGLE_VARIABLE_DESIGNATION, ident2);
        EmptyStatement designation2 = designation;
        EmptyStatement designation3 = designation;
        return designation;
    }

    /**
     * Builds a declaration expression from a type and a designation. With featureId NONE the
     * designation is kept; any other id except the using-declarations one makes parseFeature throw
     * after both parts have been read.
     */
    private ExpressionBase parsePatternExpression(ArgumentContext context, DiagnosticId featureId) {
        ExpressionNode type = parseTypeOrRef(context);
        Statement designation = parseDesignation(false);
        if (featureId != DiagnosticId.NONE) {
            designation = parseFeature(designation, featureId);
        }
        return ExpressionFactory.declarationExpression(type, designation);
    }

    /**
     * Refuses ref before the type; every type is then read by parseTypeCore.
     */
    private ExpressionNode parseTypeOrRef(ArgumentContext context) {
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.REF_KEYWORD) {
            throw new ExpressionException("ref keyword not supported");
        }
        return parseTypeCore(context);
    }

    /**
     * Parses a type in the given context. The context selects the name options passed to
     * parseMemberAccessChain through the argumentOrdinal table, and a context outside its cases
     * throws. After a predefined keyword or a name, a suffix loop handles '?', '*' and '[' until
     * none follows or isMakingProgress returns false.
     */
    private ExpressionNode parseTypeCore(ArgumentContext context) {
        int i;
        switch (StatementParserSwitchMap.argumentOrdinal[context.ordinal()]) {
            case 1:
                i = 129;
                break;
            case 2:
                i = 65;
                break;
            case 3:
                i = 21;
                break;
            case 4:
                i = 13;
                break;
            case 5:
                i = 33;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                i = 0;
                break;
            default:
                throw new ExpressionException(new StringBuilder("Unexpected Value ").append(context).toString());
        }
        int nameOptions = i;
        StatementParser parser = this;
        ExpressionContext kind;
        ExpressionNode type;
        if (DoubleHolder.isPredefinedType(kind = ObjectFormatter.kindOf(peek().rawKind()))) {
            Token keyword = parser.nextToken();
            Token keyword2 = keyword;
            Token keyword3 = keyword;
            // void is a type only before '*'; the pointer form then meets the '*' handling below,
            // which refuses it whenever that path reaches parsePointerNotSupported.
            if (ObjectFormatter.kindOf(keyword.rawKind()) == ExpressionContext.VOID_KEYWORD && ObjectFormatter.kindOf(parser.peek().rawKind()) != ExpressionContext.ASTERISK_TOKEN) {
                throw new ExpressionException("Error, void syntax not allowed here");
            }
            type = ExpressionFactory.predefinedType(keyword2);
        } else {
            // A named type must start with an identifier; '(' is refused as tuple syntax and
            // anything else as a missing type.
            if (!parser.isIdentifierAhead()) {
                if (ObjectFormatter.kindOf(parser.peek().rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN) {
                    throw new ExpressionException("Tuple syntax not supported");
                }
                throw new ExpressionException("Error: Type expected");
            }
            type = parser.parseMemberAccessChain(nameOptions);
        }
        ExpressionNode type2 = type;
        ClusterQueryRunner.ProgressGuard guard = new ClusterQueryRunner.ProgressGuard(-1);
        while (isMakingProgress(guard)) {
            // '?' is considered only when the type is not already nullable or a pointer: always
            // when '[' follows the '?', otherwise never in DEFINITE_PATTERN, and in NEW_EXPRESSION
            // not for a tuple type unless '(' or '{' follows. parseNullableMarker either throws or
            // rewinds and returns null, and a null ends the type before the '?'.
            if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.QUESTION_TOKEN) {
                ArgumentContext ctx = context;
                ExpressionNode typeNode = type2;
                StatementParser parser2 = this;
                ExpressionNode typeNode2 = typeNode;
                int nullableAllowed;
                if (ObjectFormatter.kindOf(typeNode.rawKind()) != ExpressionContext.NULLABLE_TYPE) {
                    ExpressionNode typeNode3 = typeNode;
                    if (ObjectFormatter.kindOf(typeNode.rawKind()) != ExpressionContext.POINTER_TYPE) {
                        if (ObjectFormatter.kindOf(parser2.peekAhead(1).rawKind()) != ExpressionContext.OPEN_BRACKET_TOKEN) {
                            if (ctx == ArgumentContext.DEFINITE_PATTERN) {
                                nullableAllowed = 0;
                            } else if (ctx == ArgumentContext.NEW_EXPRESSION) {
                                ExpressionNode typeNode4 = typeNode;
                                if (ObjectFormatter.kindOf(typeNode.rawKind()) == ExpressionContext.TUPLE_TYPE && ObjectFormatter.kindOf(parser2.peekAhead(1).rawKind()) != ExpressionContext.OPEN_PAREN_TOKEN
                                        && ObjectFormatter.kindOf(parser2.peekAhead(1).rawKind()) != ExpressionContext.OPEN_BRACE_TOKEN) {
                                    nullableAllowed = 0;
                                } else {
                                    nullableAllowed = 1;
                                }
                            } else {
                                nullableAllowed = 1;
                            }
                        } else {
                            nullableAllowed = 1;
                        }
                    } else {
                        nullableAllowed = 0;
                    }
                } else {
                    nullableAllowed = 0;
                }
                if (nullableAllowed != 0) {
                    Token t3;
                    if ((t3 = parseNullableMarker(context)) != null) {
                        ProjectionExpression nullable;
                        type2 = nullable = new ProjectionExpression(CausalExpressionContext.NULLABLE_TYPE, type2, t3);
                        continue;
                    }
                    return type2;
                }
            }
            // '*' after a non-array type: in four of the mapped contexts it is a pointer only when
            // isPointerTypeSuffix agrees, otherwise the type ends before it; in the other listed
            // contexts it is always a pointer, and parsePointerNotSupported refuses every pointer.
            if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.ASTERISK_TOKEN) {
                ExpressionNode typeNode5 = type2;
                if (ObjectFormatter.kindOf(type2.rawKind()) != ExpressionContext.ARRAY_TYPE) {
                    switch (StatementParserSwitchMap.argumentOrdinal[context.ordinal()]) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (isPointerTypeSuffix()) {
                                type2 = parsePointerNotSupported();
                                continue;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            type2 = parsePointerNotSupported();
                            continue;
                        default:
                            break;
                    }
                    return type2;
                }
            }
            // Ranks would be collected into a buffer before wrapping the type, but
            // parseArrayRankSpecifier always throws, so a '[' after a type ends in an
            // ExpressionException.
            if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.OPEN_BRACKET_TOKEN) {
                return type2;
            }
            TypedNodeBuffer ranks = listPool.allocateList();
            try {
                while (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.OPEN_BRACKET_TOKEN) {
                    Ref rankRef;
                    ParentSetQueryExpression rank = parseArrayRankSpecifier(rankRef = new Ref(Boolean.FALSE));
                    ((Boolean) rankRef.value).booleanValue();
                    ranks.add(rank);
                }
                NodeChain rankChain = ranks.toChain();
                NodeReferenceExpression arrayType;
                type2 = arrayType = new NodeReferenceExpression(CausalExpressionContext.ARRAY_TYPE, type2, rankChain.getHead());
            } finally {
                ranks.free();
            }
        }
        return type2;
    }

    /**
     * Always throws; the finally block writes the incoming flag back to ref before the exception
     * leaves.
     */
    private static ParentSetQueryExpression parseArrayRankSpecifier(Ref<Boolean> ref) {
        boolean hasSizes = ref.value.booleanValue();
        try {
            throw new ExpressionException("Array rank specifier not support");
        } finally {
            ref.value = hasSizes;
        }
    }

    /**
     * Always throws; typed as returning a node so callers can assign it in the type suffix loop.
     */
    private static ExpressionNode parsePointerNotSupported() {
        throw new ExpressionException("Pointer syntax not supported.");
    }

    /**
     * Consumes '?' and decides whether it belongs to the type: in three contexts when no
     * expression can start after it, in one when '(', '[' or '{' follows, and in the rest always.
     * If not, the position is rewound so '?' stays for the conditional operator and null is
     * returned; if so, parseFeature throws for the nullable id.
     */
    private Token parseNullableMarker(ArgumentContext context) {
        ResetPoint reset = getReset();
        try {
            Token questionToken = nextToken();
            ArgumentContext ctx = context;
            StatementParser parser = this;
            int i;
            switch (StatementParserSwitchMap.argumentOrdinal[ctx.ordinal()]) {
                case 3:
                case 4:
                case 7:
                    {
                        StatementParser parser2 = parser;
                        i = !parser.isExpressionStart(false, false) ? 1 : 0;
                        break;
                    }
                case 6:
                    {
                        i = ObjectFormatter.kindOf(parser.peek().rawKind()) != ExpressionContext.OPEN_PAREN_TOKEN
                                && ObjectFormatter.kindOf(parser.peek().rawKind()) != ExpressionContext.OPEN_BRACKET_TOKEN
                                && ObjectFormatter.kindOf(parser.peek().rawKind()) != ExpressionContext.OPEN_BRACE_TOKEN ? 0 : 1;
                        break;
                    }
                default:
                    i = 1;
                    break;
            }
            if (i == 0) {
                Ref<ResetPoint> resetRef = new Ref<>(reset);
                lookaheadReset(resetRef);
                reset = resetRef.value;
                return null;
            }
            return parseFeature(questionToken, DiagnosticId.I_D_S__FEATURE_NULLABLE);
        } finally {
            restoreReset(new Ref<ResetPoint>(reset));
        }
    }

    /**
     * Reads a qualified name, then appends '.', '::' or '..' segments while the token after the
     * separator is not this; each append consumes the separator and parses a simple name.
     */
    private AbstractCausalNode parseMemberAccessChain(int options) {
        AbstractCausalNode name = parseQualifiedName(options);
        // Example: 'A.B.C' reads A, then passes each '.' with the name after it to
        // appendMemberAccess; a separator followed by this ends the loop and is left for the
        // caller.
        while ((isMemberAccessAhead() || ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.DOT_DOT_TOKEN) && ObjectFormatter.kindOf(peekAhead(1).rawKind()) != ExpressionContext.THIS_KEYWORD) {
            name = appendMemberAccess(options, name, nextToken());
        }
        return name;
    }

    /**
     * The right-hand name is parsed before the separator is examined. One separator kind builds a
     * qualified name, an alias separator is refused with the same message on both paths, another
     * kind reports a missing identifier, and anything else gets the unreachable message.
     */
    private AbstractCausalNode appendMemberAccess(int options, AbstractCausalNode left, Token separator) {
        NamedDeclaration right = parseSimpleName(options);
        int[] ordinals = StatementParserSwitchMap.kindOrdinal;
        Token separator2 = separator;
        switch (ordinals[ObjectFormatter.kindOf(separator.rawKind()).ordinal()]) {
            case 42:
                return ExpressionFactory.qualifiedName(left, separator, right);
            case 43:
                {
                    AbstractCausalNode left2 = left;
                    if (ObjectFormatter.kindOf(left.rawKind()) != ExpressionContext.IDENTIFIER_NAME) {
                        throw new ExpressionException("Error: Unexpected Aliased Name");
                    }
                    throw new ExpressionException("Error: Unexpected Aliased Name");
                }
            case 133:
                throw new ExpressionException("Error: Identifier Expected");
            default:
                throw new ExpressionException("Unreachable code detected");
        }
    }

    private boolean isMemberAccessAhead() {
        if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.DOT_TOKEN && ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.COLON_COLON_TOKEN) {
            return false;
        }
        return true;
    }

    /**
     * One simple name, with a single '::' alias segment appended when it follows.
     */
    private AbstractCausalNode parseQualifiedName(int options) {
        AbstractCausalNode name = parseSimpleName(options);
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.COLON_COLON_TOKEN) {
            name = appendMemberAccess(options, name, nextToken());
        }
        return name;
    }

    /**
     * The diagnostic code is not consulted; a failure always carries the identifier-expected
     * message from parseIdentifierTokenChecked.
     */
    private IdentifierName parseIdentifierName(DiagnosticCode code) {
        return ExpressionFactory.identifierName(parseIdentifierTokenChecked());
    }

    private Token parseIdentifierToken() {
        DiagnosticCode code = DiagnosticCode.E_R_R__IDENTIFIER_EXPECTED;
        return parseIdentifierTokenChecked();
    }

    /**
     * Requires the current token's raw kind to be identifier and refuses the contextual partial
     * keyword before consuming it.
     */
    private Token parseIdentifierTokenChecked() {
        ExpressionContext kind;
        if ((kind = ObjectFormatter.kindOf(peek().rawKind())) == ExpressionContext.IDENTIFIER_TOKEN) {
            checkPartialKeyword();
            StatementParser parser = this;
            Token t2;
            return t2 = nextToken();
        }
        throw new ExpressionException("Error: Identifier Expected");
    }

    /**
     * Throws with the token's text when the current contextual kind is partial; otherwise returns
     * false and consumes nothing.
     */
    private boolean checkPartialKeyword() {
        if (peek().contextualKind() == ExpressionContext.PARTIAL_KEYWORD) {
            throw syntaxNotSupported(peek());
        }
        return false;
    }

    /**
     * Reads an identifier and, when '<' follows, classifies it with a rewound call to
     * classifyLessThan. DEFINITE_TYPE_ARGUMENTS, or POSSIBLE_TYPE_ARGUMENTS with bit 2 of options,
     * leads to parseGenericArgsChecked, which throws. Otherwise the name is returned and '<' is
     * left for parseBinaryExpression: in 'a < b;' no '>' follows b, the scan fails, and the '<'
     * becomes a comparison.
     */
    private NamedDeclaration parseSimpleName(int options) {
        StatementParser parser = this;
        IdentifierName name = parseIdentifierName(DiagnosticCode.E_R_R__IDENTIFIER_EXPECTED);
        IdentifierName name2 = name;
        IdentifierName name3 = name;
        Token identifier = name.token;
        NamedDeclaration result = name2;
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.LESS_THAN_TOKEN) {
            ResetPoint reset = getReset();
            int lookahead = classifyLessThan(options);
            Ref<ResetPoint> resetRef = new Ref<>(reset);
            lookaheadReset(resetRef);
            ResetPoint restored = resetRef.value;
            restoreReset(new Ref<ResetPoint>(restored));
            if (lookahead == LookaheadResult.DEFINITE_TYPE_ARGUMENTS || lookahead == LookaheadResult.POSSIBLE_TYPE_ARGUMENTS && (options & 2) != 0) {
                NodeListBuilder args = this.listPool.allocateSeparatedList();
                Pair pair = new Pair<>(null, null);
                parseGenericArgsChecked(pair);
                Token lessThan = (Token) pair.first;
                Token greaterThan = (Token) pair.second;
                IdentifierName name4 = name2;
                result = ExpressionFactory.genericName(name2.token, ExpressionFactory.typeArgumentList(lessThan, args.toSeparatedList(), greaterThan));
                NodeBufferFactory pool = this.listPool;
                NodeListBuilder released = args;
                released.free();
            }
        }
        return result;
    }

    /**
     * Eats '<' and throws; the finally block still stores the eaten token in pair.first.
     */
    private void parseGenericArgsChecked(Pair<Token, Token> pair) {
        Token lessThan = pair.first;
        Token greaterThan = pair.second;
        try {
            lessThan = eat(ExpressionContext.LESS_THAN_TOKEN);
            throw new ExpressionException("Generics not supported");
        } finally {
            pair.first = lessThan;
            pair.second = greaterThan;
        }
    }

    /**
     * Decides whether '<' after a name opens type arguments. Without bit 1 in options the answer
     * is definite at once. Otherwise the list is scanned: a failed scan means not type arguments,
     * a definite scan means type arguments, and else the token after '>' decides. Closing
     * punctuation, '.', '?', comparison and logical operators, is, as, '{' and end of input make
     * it definite; other tokens give possible.
     */
    private int classifyLessThan(int options) {
        if (ObjectFormatter.kindOf(peek().rawKind()) != ExpressionContext.LESS_THAN_TOKEN) {
            return LookaheadResult.NOT_TYPE_ARGUMENTS;
        }
        if ((options & 1) == 0) {
            return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
        }
        Pair<Token, Boolean> pair = new Pair<>(null, Boolean.FALSE);
        int scan = scanGenericArgs(pair);
        boolean definite = pair.second;
        if (scan == GenericScanResult.NOT_A_TYPE) {
            return LookaheadResult.NOT_TYPE_ARGUMENTS;
        }
        if (definite) {
            return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
        }
        ExpressionContext kind2;
        // Example: for 'F<A>(x)' the scan ends after '>' with '(' current, which is in this first
        // list, so the result is definite and parseSimpleName goes on to parseGenericArgsChecked.
        if ((kind2 = ObjectFormatter.kindOf(peek().rawKind())) != ExpressionContext.OPEN_PAREN_TOKEN && kind2 != ExpressionContext.CLOSE_PAREN_TOKEN
                && kind2 != ExpressionContext.CLOSE_BRACKET_TOKEN && kind2 != ExpressionContext.CLOSE_BRACE_TOKEN && kind2 != ExpressionContext.COLON_TOKEN
                && kind2 != ExpressionContext.SEMICOLON_TOKEN && kind2 != ExpressionContext.COMMA_TOKEN && kind2 != ExpressionContext.DOT_TOKEN && kind2 != ExpressionContext.QUESTION_TOKEN
                && kind2 != ExpressionContext.EQUALS_EQUALS_TOKEN && kind2 != ExpressionContext.EXCLAMATION_EQUALS_TOKEN && kind2 != ExpressionContext.BAR_TOKEN
                && kind2 != ExpressionContext.CARET_TOKEN) {
            if (kind2 != ExpressionContext.AMPERSAND_AMPERSAND_TOKEN && kind2 != ExpressionContext.BAR_BAR_TOKEN && kind2 != ExpressionContext.AMPERSAND_TOKEN
                    && kind2 != ExpressionContext.OPEN_BRACKET_TOKEN && kind2 != ExpressionContext.LESS_THAN_TOKEN && kind2 != ExpressionContext.LESS_THAN_EQUALS_TOKEN
                    && kind2 != ExpressionContext.GREATER_THAN_EQUALS_TOKEN && kind2 != ExpressionContext.IS_KEYWORD && kind2 != ExpressionContext.AS_KEYWORD) {
                if (kind2 == ExpressionContext.OPEN_BRACE_TOKEN) {
                    return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
                }
                // '>' after the list is definite only when option bit 8 is set and no second '>'
                // follows it.
                if (kind2 == ExpressionContext.GREATER_THAN_TOKEN && (options & 8) != 0 && ObjectFormatter.kindOf(peekAhead(1).rawKind()) != ExpressionContext.GREATER_THAN_TOKEN) {
                    return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
                }
                // An identifier after the list gives possible unless bits 0x38 are set, or bit
                // 0x40 is set and ',' or ')' follows the identifier, or bit 0x80 is set and ','
                // follows it; each of those makes it definite.
                if (kind2 == ExpressionContext.IDENTIFIER_TOKEN) {
                    if ((options & 0x38) == 0 && ((options & 0x40) == 0 || ObjectFormatter.kindOf(peekAhead(1).rawKind()) != ExpressionContext.COMMA_TOKEN
                            && ObjectFormatter.kindOf(peekAhead(1).rawKind()) != ExpressionContext.CLOSE_PAREN_TOKEN)
                            && ((options & 0x80) == 0 || ObjectFormatter.kindOf(peekAhead(1).rawKind()) != ExpressionContext.COMMA_TOKEN)) {
                        return LookaheadResult.POSSIBLE_TYPE_ARGUMENTS;
                    }
                    return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
                }
                if (kind2 == ExpressionContext.END_OF_FILE_TOKEN) {
                    return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
                }
                return LookaheadResult.POSSIBLE_TYPE_ARGUMENTS;
            }
            return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
        }
        return LookaheadResult.DEFINITE_TYPE_ARGUMENTS;
    }

    private boolean isIdentifierAhead() {
        if (ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.IDENTIFIER_TOKEN) {
            return true;
        }
        return false;
    }

    /**
     * True when, at precedence 0 or below, var or a predefined keyword is followed by '(' , a
     * group that isTupleDeclarationAhead accepts, and then '='. The lookahead consumes tokens and
     * is always rewound in finally.
     */
    private boolean isDeclarationExpressionAhead(int precedence) {
        ExpressionContext kind;
        if (precedence <= 0 && ((peek().contextualKind() == ExpressionContext.VAR_KEYWORD ? 1 : 0) != 0 || DoubleHolder.isPredefinedType(kind = ObjectFormatter.kindOf(peek().rawKind())))) {
            ResetPoint reset = getReset();
            try {
                nextToken();
                return ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.OPEN_PAREN_TOKEN && isTupleDeclarationAhead() && ObjectFormatter.kindOf(peek().rawKind()) == ExpressionContext.EQUALS_TOKEN;
            } finally {
                Ref<ResetPoint> resetRef = new Ref<>(reset);
                lookaheadReset(resetRef);
                ResetPoint restored = resetRef.value;
                restoreReset(new Ref<ResetPoint>(restored));
            }
        }
        return false;
    }

    /**
     * Consumes a designation shape: an identifier-kind token, or a parenthesized group of nested
     * shapes. Unlike isTupleTypeAhead it keeps no separator flag, so a group can succeed after a
     * single element.
     */
    private boolean isTupleDeclarationAhead() {
        switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
            case 24:
                {
                    if (!isIdentifierAhead()) {
                        return false;
                    }
                    nextToken();
                    return true;
                }
            case 45:
                while (true) {
                    nextToken();
                    if (!isTupleDeclarationAhead()) {
                        return false;
                    }
                    switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peek().rawKind()).ordinal()]) {
                        case 25:
                            continue;
                        case 26:
                            {
                                nextToken();
                                return true;
                            }
                        default:
                            return false;
                    }
                }
            default:
                return false;
        }
    }

    /**
     * Throws when the current contextual kind is from; otherwise returns false without consuming
     * anything.
     */
    private boolean checkFromQuerySyntax() {
        if (peek().contextualKind() == ExpressionContext.FROM_KEYWORD) {
            throw new ExpressionException("From query syntax not supported");
        }
        return false;
    }

    /**
     * await starts an await expression only when the next token's mapped kind is in the listed
     * group; otherwise this returns false and parseUnaryExpression continues with its other tests.
     */
    private boolean isAwaitExpressionStart() {
        if (peek().contextualKind() == ExpressionContext.AWAIT_KEYWORD) {
            switch (StatementParserSwitchMap.kindOrdinal[ObjectFormatter.kindOf(peekAhead(1).rawKind()).ordinal()]) {
                case 7:
                case 8:
                case 24:
                case 61:
                case 76:
                case 77:
                case 82:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 94:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Cheap test of whether the current token can begin an expression: a fixed group of mapped
     * kinds, an identifier or contextual from, a predefined keyword other than void, a unary
     * operator, and binary or assignment operators when the matching flag is set. Nothing is
     * consumed.
     */
    private boolean isExpressionStart(boolean allowBinary, boolean allowAssignment) {
        ExpressionContext kind = ObjectFormatter.kindOf(peek().rawKind());
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 7:
            case 8:
            case 18:
            case 32:
            case 43:
            case 45:
            case 61:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 133:
                return true;
            case 24:
                if (!isIdentifierAhead() && peek().contextualKind() != ExpressionContext.FROM_KEYWORD) {
                    return false;
                }
                return true;
            default:
                {
                    ExpressionContext kind2 = kind;
                    if (DoubleHolder.isPredefinedType(kind) && kind != ExpressionContext.VOID_KEYWORD || DoubleHolder.isUnaryOperator(kind) || allowBinary && DoubleHolder.isBinaryOperator(kind) || allowAssignment && DoubleHolder.isAssignmentOperator(kind)) {
                        return true;
                    }
                    return false;
                }
        }
    }

    /**
     * Mapped kinds that cannot begin a term; parseUnaryExpression throws on them before any other
     * test.
     */
    private static boolean isInvalidTermStart(ExpressionContext kind) {
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 28:
            case 135:
                return true;
            default:
                return false;
        }
    }

    /**
     * Binding strength of an operator or expression kind, between 0 and 19; a larger value binds
     * more tightly in parseBinaryExpression, and several groups share 0. Kinds outside the table
     * throw, so every kind that parseBinaryExpression or parseUnaryExpression passes in must
     * appear here.
     */
    private static int precedenceOf(ExpressionContext kind) {
        switch (StatementParserSwitchMap.kindOrdinal[kind.ordinal()]) {
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                return 0;
            case 75:
            case 140:
                return 2;
            case 136:
                return 0;
            case 137:
            case 138:
            case 139:
                return 0;
            case 141:
                return 3;
            case 142:
                return 4;
            case 143:
                return 5;
            case 144:
                return 6;
            case 145:
                return 7;
            case 146:
            case 147:
                return 8;
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
                return 9;
            case 155:
                return 13;
            case 156:
            case 157:
                return 10;
            case 158:
            case 159:
                return 11;
            case 160:
            case 161:
            case 162:
                return 12;
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                return 15;
            case 178:
                return 16;
            case 179:
                return 17;
            case 180:
                return 18;
            case 181:
                return 14;
            case 182:
                return 0;
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
                return 19;
            default:
                throw new ExpressionException(new StringBuilder("Unexpected Value [").append(kind).append("]").toString());
        }
    }

    /**
     * Rethrows any Throwable unchanged: the unchecked cast to T lets a checked exception leave
     * without a throws clause. The RuntimeException return type lets callers write throw
     * sneakyThrow(...), though the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Result codes of classifyLessThan, compared by value in parseSimpleName.
     */
    static final class LookaheadResult {
        public static final int NOT_TYPE_ARGUMENTS;
        public static final int POSSIBLE_TYPE_ARGUMENTS;
        public static final int DEFINITE_TYPE_ARGUMENTS;

        static {
            NOT_TYPE_ARGUMENTS = 1;
            POSSIBLE_TYPE_ARGUMENTS = 2;
            DEFINITE_TYPE_ARGUMENTS = 3;
            int[] values = {1, 2, 3};
        }
    }

    /**
     * Context passed to type parsing and argument scanning; scanTypeCore, parseTypeCore,
     * parseNullableMarker and isArgumentStartAhead switch on its ordinal through
     * StatementParserSwitchMap.argumentOrdinal.
     */
    enum ArgumentContext {
        NORMAL,
        PARAMETER,
        AFTER_IS,
        DEFINITE_PATTERN,
        AFTER_OUT,
        AFTER_REF,
        AFTER_TUPLE_COMMA,
        AS_EXPRESSION,
        NEW_EXPRESSION,
        FIRST_ELEMENT_OF_POSSIBLE_TUPLE_LITERAL;

        public static ArgumentContext[] copyValues() {
            return values().clone();
        }
    }

    /**
     * Codes compared against the int results of the throw helpers in the list-parsing loops.
     */
    static final class ContinuationResult {
        public static final int CONTINUE;
        public static final int ABORT;

        static {
            CONTINUE = 1;
            ABORT = 2;
            int[] values = {1, 2};
        }
    }

    /**
     * Mutable one-slot box that carries the opening token out of parseBracketedList; the
     * byte-marker constructor only delegates to the private no-argument one.
     */
    static final class Holder<T> {
        public T value;

        private Holder() {}

        Holder(byte marker) {
            this();
        }
    }

    /**
     * Result codes of the type scanners, 1 to 9. Several scanners return the literals 1, 5 and 9
     * directly, which equal NOT_A_TYPE, SIMPLE_NAME and TUPLE, so these values must keep matching
     * those literals.
     */
    static final class GenericScanResult {
        public static final int NOT_A_TYPE;
        public static final int DEFINITE_TYPE;
        public static final int GENERIC_NAME;
        public static final int POSSIBLE_GENERIC_NAME;
        public static final int SIMPLE_NAME;
        public static final int ALIAS_QUALIFIED;
        public static final int NULLABLE;
        public static final int POINTER_OR_MULTIPLY;
        public static final int TUPLE;
        private static final int[] ALL;

        static {
            NOT_A_TYPE = 1;
            DEFINITE_TYPE = 2;
            GENERIC_NAME = 3;
            POSSIBLE_GENERIC_NAME = 4;
            SIMPLE_NAME = 5;
            ALIAS_QUALIFIED = 6;
            NULLABLE = 7;
            POINTER_OR_MULTIPLY = 8;
            TUPLE = 9;
            ALL = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        }

        /**
         * Returns a clone, so callers cannot change the ALL array held by this class.
         */
        public static int[] copyValues() {
            return ALL.clone();
        }
    }
}
