/*
 * Interprets statement and expression syntax trees by visiting each node and returning either a
 * value or a completion marker. InstanceHolder marks a statement that finished normally, and
 * BreakSignal, ContinueSignal or ReturnValue mark a transfer of control, which blocks, for loops
 * and switch sections inspect to decide whether to go on. Variables live in two stacks kept in
 * lockstep: symbol scopes record what a name is, and value frames record what it holds;
 * declarations write to both and identifier reads consult both. Calls into Java go through
 * reflection: member access yields a field value or a BoundMethodInvocation, and invocation
 * resolves that by scoring overloads against the argument types. Only target types registered in
 * the symbol table by simple name, and members carrying an annotation named
 * ExpressionMemberPresent, can be reached.
 */
package com.selreto;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Evaluates expression syntax trees by visiting each node.
 */
final class ExpressionEvaluator extends ExpressionVisitor<Object>
{
    /**
     * Runtime value frames, one per active scope. Identifier reads, assignments and declarations
     * all use the top frame through peek, and pushScope/popScope keep this stack at the same depth
     * as the symbol stack below.
     */
    private ScopeStack scopes = new ScopeStack();
    /**
     * Declaration scopes parallel to the value frames. A name must be declared here as a
     * VariableSymbol, TypeSymbol or NamespaceSymbol before visitIdentifier will read its value
     * from the matching frame.
     */
    private Stack<SymbolScope> symbols = new Stack<SymbolScope>();


    /**
     * Starts with only the built-in type names and the DoubleProxy entries in the global scope.
     */
    public ExpressionEvaluator()
    {
        this(null);
    }

    /**
     * Builds the global scope pair and declares the names that getTypeSymbol looks up for int,
     * double, bool and string declarations and for var inference. Caller symbols, when given, go
     * into the same global scope after the built-ins.
     */
    public ExpressionEvaluator(List<Symbol> symbols)
    {
        this.pushScope("Global", ScopeKind.GLOBAL);
        SymbolScope scope = this.symbols.peek();
        scope.declare(new NamedValue("int"));
        scope.declare(new NamedValue("double"));
        scope.declare(new NamedValue("bool"));
        scope.declare(new NamedValue("string"));

        // Double is an alias for DoubleProxy.
        scope.declare(new TypeSymbol("DoubleProxy", DoubleProxy.class));
        // checkTargetType looks up DoubleProxy.class by its simple name, so the DoubleProxy entry
        // above is the one that lets member access and invocation on DoubleProxy pass; this second
        // entry is the name scripts write.
        scope.declare(new TypeSymbol("Double", DoubleProxy.class));

        // A null list is allowed and leaves only the built-ins.
        if (symbols != null)
        {
            for (Symbol symbol : symbols)
            {
                scope.declare(symbol);
            }
        }
    }

    /**
     * Handles x++ and x-- on a named variable only. The operand is visited once and its result is
     * unused; the current value is then read from the top frame, shifted by one through addInt,
     * and written back. Example: with x holding Integer 5, x++ stores 6 and returns 5; with x
     * holding Double 2.5, x-- stores 1.5 and returns 2.5.
     */
    @Override
    public final Object visitPostfixUnary(PostfixUnaryExpression node)
    {
        node.operand.accept(this);

        switch (SyntaxKindHelper.toSyntaxKind(node.operator.kind()))
        {
            case MINUS_MINUS_TOKEN:
            case PLUS_PLUS_TOKEN:
                // Targets such as (a + b)++ or obj.field++ are rejected here, before any value is
                // read.
                if (!(node.operand instanceof IdentifierExpression))
                    throw new ExpressionException("The operand of an increment or decrement operator must be a variable.");
                IdentifierExpression id = (IdentifierExpression)node.operand;

                // Retrieve value
                ScopeFrame scope = scopes.peek();
                Object value = scope.get(id.name.text(), true);

                // Increment or decrement it
                int mult;
                if (SyntaxKindHelper.toSyntaxKind(node.operator.kind()) == SyntaxKind.PLUS_PLUS_TOKEN)
                    mult = +1;
                else if (SyntaxKindHelper.toSyntaxKind(node.operator.kind()) == SyntaxKind.MINUS_MINUS_TOKEN)
                    mult = -1;
                else
                    throw new IllegalStateException();
                // addInt keeps the value's numeric type: Integer stays Integer, and
                // Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE, while Double and Float stay as
                // they are; any other type throws.
                Object newValue = addInt(value, mult);

                // And store it back again
                scopes.peek().set(id.name.text(), newValue);

                // Postfix operators yield the value before the change
                return value;
            
            default:
                throw new ExpressionException("Expressions do not currently support postfix unary expressions of kind [" + node.describe() + "].");
        }
    }

    /**
     * Adds an int to a boxed number and keeps the value's own type: Double 2.5 + 1 gives Double
     * 3.5, Integer 4 + -1 gives Integer 3, and Float 1.5f + 1 gives Float 2.5f. Used for ++, --
     * and for += or -= with an Integer right side; null or any other type, such as a String,
     * throws.
     */
    private static Object addInt(Object value, int operand)
    {
        if (value instanceof Double)
            return (((Double)value) + operand);
        if (value instanceof Integer)
            return (((Integer)value) + operand);
        if (value instanceof Float)
            return (((Float)value) + operand);
        throw new ExpressionException("Addition/subtraction not supported on [" + value + "]");
    }

    /**
     * Counterpart for a double right side. The result is always a Double because Java promotes
     * Integer or Float plus double to double, so Integer 3 + 0.5 gives Double 3.5 and the variable
     * changes type from int to double.
     */
    private static Object addDouble(Object value, double operand)
    {
        if (value instanceof Double)
            return (((Double)value) + operand);
        if (value instanceof Integer)
            return (((Integer)value) + operand);
        if (value instanceof Float)
            return (((Float)value) + operand);
        throw new ExpressionException("Addition/subtraction not supported on [" + value + "]");
    }

    /**
     * Any node routed here ends evaluation with an ExpressionException describing it.
     */
    @Override
    protected final Object visitUnsupported(SyntaxNode node)
    {
        throw new ExpressionException("Expressions do not currently support syntax kind [" + node.describe() + "].");
    }


    /**
     * Declares the variable in the current scope pair and returns the shared InstanceHolder
     * marker, which block and loop code read as normal completion with no value.
     */
    @Override
    public final Object visitLocalDeclaration(LocalDeclarationStatement node)
    {
        declareVariables(node);
        return InstanceHolder.Instance;
    }


    /**
     * Pushes a value frame and a symbol scope together, each linked to the current top as its
     * parent; the first, global pair gets null parents. Every push must be balanced by popScope
     * with the same kind so the two stacks keep equal depth.
     */
    private void pushScope(String name, int kind)
    {
        ScopeFrame parent = null;
        if (scopes.size() > 0)
            parent = scopes.peek();
        ScopeFrame scope = new ScopeFrame(name, kind, parent);
        scopes.push(scope);

        SymbolScope parentSymbolScope = null;
        if (symbols.size() > 0)
            parentSymbolScope = symbols.peek();
        SymbolScope symbolScope = new SymbolScope(name, parentSymbolScope);
        symbols.push(symbolScope);
    }

    /**
     * Pops both stacks. A kind that differs from the frame on top, such as popping FOR while a
     * BLOCK frame is on top, throws IllegalStateException.
     */
    private void popScope(int kind)
    {
        ScopeFrame old = scopes.pop();
        if (old.kind() != kind)
            throw new IllegalStateException();
        symbols.pop();
    }

    /**
     * Runs a for loop inside its own FOR scope so the loop variable is gone afterwards. The
     * declaration or the initializer expressions run once; then each pass checks the condition,
     * runs the body and runs the incrementors. Example: for (int i = 0; i < 3; i++) runs the body
     * with i = 0, 1 and 2, and the check with i = 3 ends it. A return inside hands its ReturnValue
     * out after the finally block pops the scope.
     */
    @Override
    public final Object visitFor(ForStatement node)
    {
        pushScope("For", ScopeKind.FOR);
        boolean failed = false;
        try
        {
            if (node.declaration != null)
            {
                // Goes through the same path as a plain local declaration, so the variable is
                // declared in the FOR frame just pushed.
                Object result = visitLocalDeclaration(node.declaration);
                if (!(result instanceof InstanceHolder))
                    throw new ExpressionException("Unexpected return value from variable declaration in for loop initializer.");
            }
            for (int i = 0; i < node.initializers().size(); i++)
            {
                ((ExpressionSyntax)node.initializers().get(i)).accept(this);
            }
            while (true)
            {
                // The check sits inside the loop, so a missing condition throws only after the
                // initializers have run.
                if (node.condition == null)
                    throw new ExpressionException("Missing condition in for loop not supported.");

                Object condition = node.condition.accept(this);
                // Only a real Boolean lets the loop go on; an int such as 1, or null, is rejected
                // instead of being treated as true or false.
                if (!(condition instanceof Boolean))
                    throw new ExpressionException("For loop condition must return a bool.");
                if (!(boolean)condition)
                    break;

                // When the body is a block, visitBlock pushes a fresh BLOCK scope on each pass, so
                // variables declared in the body do not carry over between passes.
                Object result = node.body.accept(this);
                if (result instanceof InstanceHolder)
                {
                    // Normal case
                }
                else if (result instanceof BreakSignal)
                {
                    break; // while
                }
                else if (result instanceof ContinueSignal)
                {
                    // Continue
                }
                else if (result instanceof ReturnValue)
                {
                    return result;
                }
                else
                {
                    // Any other result means the body produced a plain value instead of a
                    // completion marker, and it is rejected.
                    throw new ExpressionException("Non void/break loop statement not supported.");
                }
                // Reached after a normal body or a continue, so continue still runs the
                // incrementors: the loop still advances i when its body is only continue.
                for (int i = 0; i < node.incrementors().size(); i++)
                {
                    ((ExpressionSyntax)node.incrementors().get(i)).accept(this);
                }
            }
            return InstanceHolder.Instance;
        }
        catch (Exception ex)
        {
            failed = true;
            throw ex;
        }
        finally
        {
            // The scope is only removed when no exception was thrown
            if (!failed)
                popScope(ScopeKind.FOR);
        }
    }


    /**
     * Casts a numeric value to int or double through Number. (int)3.9 gives 3 and (int)-3.9 gives
     * -3 because intValue truncates toward zero, and (double)3 gives 3.0. The operand is evaluated
     * before the target type is inspected; strings, null, other predefined keywords and named
     * types such as (Foo)x all throw.
     */
    @Override
    public final Object visitCast(CastExpression node)
    {
        Object value = node.expression.accept(this);

        ExpressionNode type = node.type;
        PredefinedTypeExpression pt = type instanceof PredefinedTypeExpression ? (PredefinedTypeExpression)type : null;
        if (pt != null)
        {
            // Rejected before the keyword switch, so the cases below only see values that are
            // neither null nor String.
            if (value instanceof String)
                throw new ExpressionException("Cast from string to other types not supported.");
            if (value == null)
                throw new ExpressionException("Cast from null to other types not supported.");

            switch (SyntaxKindHelper.toSyntaxKind(pt.token.kind()))
            {
                case INT_KEYWORD:
                    // String to int casts are not directly supported
                    if (value instanceof String)
                        throw new ExpressionException("Conversion from string to double not directly supported.");
                    // A Boolean is not a Number and ends in the IllegalStateException below.
                    if (value instanceof Number)
                        return ((Number)value).intValue();
                    throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
                case DOUBLE_KEYWORD:
                    // String to double casts are not directly supported
                    if (value instanceof String)
                        throw new ExpressionException("Conversion from string to double not directly supported.");
                    if (value instanceof Number)
                        return ((Number)value).doubleValue();
                    throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
                default:
                    throw new ExpressionException("Cast to type [" + pt.token.describe() + "] not supported.");
            }
        }

        IdentifierExpression id = type instanceof IdentifierExpression ? (IdentifierExpression)type : null;
        if (id != null)
            throw new ExpressionException("Cast to type [" + id.name + "] not supported.");

        throw new ExpressionException("Cast to type [" + type + "] not supported.");
    }

    /**
     * Makes double.Member work by returning the DoubleProxy singleton; visitMemberAccess then
     * treats it as an instance target whose class is DoubleProxy. Member access on any other
     * keyword, such as int, throws.
     */
    @Override
    public final Object visitPredefinedTypeMember(PredefinedTypeExpression node)
    {
        switch (SyntaxKindHelper.toSyntaxKind(node.token.kind()))
        {
            case DOUBLE_KEYWORD:
                // Member access on double goes through DoubleProxy
                return DoubleProxy.Instance;
            default:
                throw new ExpressionException("Member access on predefined type [" + node.token + "] not supported.");
        }
    }

    /**
     * Evaluates the expression for its side effects and drops its value. Returning InstanceHolder
     * matters because executeBlock stops at any other result and would take a bare value as a
     * block result.
     */
    @Override
    public final Object visitExpressionStatement(ExpressionStatement node)
    {
        node.expression.accept(this);
        return InstanceHolder.Instance;
    }

    /**
     * Parentheses only group; the inner value is returned unchanged.
     */
    @Override
    public final Object visitParenthesized(ParenthesizedExpression node)
    {
        return node.inner.accept(this);
    }

    /**
     * Runs a section's statements in the current scope with blockMustReturn set, so a section must
     * end in break or return; falling off its end throws "Block did not return a value".
     */
    @Override
    public final Object visitSwitchSectionBody(SwitchSection node)
    {
        // Switch label section
        ExpressionList<Operation> statements = new ExpressionList<Operation>(node.right);
        return executeBlock(statements, true);
    }

    /**
     * Evaluates the switch value once, then scans sections and their labels in source order,
     * evaluating each label only until a match. The first matching label runs its section, and no
     * match yields InstanceHolder. Example: with switch value 2 and sections case 1: and case 2:,
     * label 1 is evaluated and compared, then label 2 matches and the second section runs.
     */
    @Override
    public final Object visitSwitch(ConditionalOperation node)
    {
        Object valueWhenTrue = node.condition.accept(this);

        ExpressionList<SwitchSection> list = new ExpressionList<SwitchSection>(node.body);
        for (SwitchSection sla : list)
        {
            ExpressionList<AbstractExpression> labels = new ExpressionList<AbstractExpression>(sla.left);
            for (AbstractExpression label : labels)
            {
                // A default label is taken as soon as the scan reaches it, so a default written
                // before a matching case wins over it, and later labels are never evaluated.
                if (label instanceof DefaultSwitchLabel)
                    return switchSectionResult(visitSwitchSectionBody(sla));
                Object labelValue = label.accept(this);
                // Equality goes through ScopeFrame.valuesEqual rather than reference comparison of
                // the boxed values.
                if (ScopeFrame.valuesEqual(labelValue, valueWhenTrue))
                {
                    return switchSectionResult(visitSwitchSectionBody(sla));
                }
            }
        }

        return InstanceHolder.Instance;
    }

    /**
     * Maps a section's outcome for the enclosing statement list: break is consumed here and
     * becomes normal completion, a ReturnValue passes up to the enclosing block or loop, and
     * continue is rejected.
     */
    private static Object switchSectionResult(Object value)
    {
        if (value instanceof InstanceHolder)
            throw new ExpressionException("Unexpected void return value from switch label section.");
        else if (value instanceof BreakSignal)
            return InstanceHolder.Instance;
        else if (value instanceof ContinueSignal)
            throw new ExpressionException("Continue statement not supported in switch section.");
        else if (value instanceof ReturnValue)
            return value;
        else
            throw new ExpressionException("Switch label return value [" + value + "] not supported.");
    }

    /**
     * Unary plus returns the operand with its type kept, and minus negates an Integer, Double or
     * Float; negating Integer.MIN_VALUE wraps back to itself. The ! operator flips a Boolean. A
     * null operand or any other type throws.
     */
    @Override
    public final Object visitPrefixUnary(PrefixUnaryExpression node)
    {
        Object value = node.operand.accept(this);
        switch (SyntaxKindHelper.toSyntaxKind(node.operator.kind()))
        {
            case PLUS_TOKEN:
                if (value instanceof Integer)
                    return (int)value;
                if (value instanceof Double)
                    return (double)value;
                if (value instanceof Float)
                    return (float)value;
                throw new ExpressionException("Unary plus operator not supported on type [" + value + "].");
            case MINUS_TOKEN:
                if (value instanceof Integer)
                    return -(int)value;
                if (value instanceof Double)
                    return -(double)value;
                if (value instanceof Float)
                    return -(float)value;
                throw new ExpressionException("Unary minus operator not support on type [" + value + "].");
            case EXCLAMATION_TOKEN:
                if (value instanceof Boolean)
                    return !(boolean)value;
                throw new ExpressionException("Unary exclamation operator not support on type [" + value + "].");
        
            default:
                throw new ExpressionException("Unary prefix operator [" + node.operator.describe() + "] not supported");
        }
    }

    /**
     * Returns the wrapped expression's value unchanged.
     */
    @Override
    public final Object visitParenthesizedValue(ParenthesizedValue node)
    {
        return node.expression.accept(this);
    }

    /**
     * Wraps the value in a ReturnValue so that executeBlock, visitFor and switchSectionResult stop
     * and hand it outward unchanged instead of treating it as an ordinary value.
     */
    @Override
    public final Object visitReturn(ReturnStatement node)
    {
        return new ReturnValue(node.expression.accept(this));
    }


    /**
     * Runs statements in order and stops at the first result that is not an InstanceHolder, which
     * is then a ReturnValue, BreakSignal or ContinueSignal, and hands it to the caller to act on.
     * When every statement completes normally the result is an InstanceHolder, unless
     * blockMustReturn is set, as for switch sections, in which case it throws. An empty list
     * behaves the same way: InstanceHolder, or the throw.
     */
    private Object executeBlock(ExpressionList<Operation> list, boolean blockMustReturn)
    {
        for (Operation operation : list)
        {
            Object result = operation.accept(this);
            if (!(result instanceof InstanceHolder))
            {
                // Return, Break or Continue
                return result;
            }
        }
        if (blockMustReturn)
        {
            throw new ExpressionException("Block did not return a value");
        }
        return new InstanceHolder();
    }

    /**
     * Gives the block its own BLOCK scope pair, so variables declared inside are dropped at
     * popScope. A break, continue or return from inside is passed back unchanged for the enclosing
     * loop or switch.
     */
    @Override
    public final Object visitBlock(KeyedNode node)
    {
        pushScope("Block", ScopeKind.BLOCK);
        ExpressionList<Operation> list = new ExpressionList<Operation>(node.key);
        Object result = executeBlock(list, false);
        popScope(ScopeKind.BLOCK);
        return result;
    }

    /**
     * Returns the shared BreakSignal, which visitFor turns into loop exit and switchSectionResult
     * turns into normal completion.
     */
    @Override
    public final Object visitBreak(LeafNode node)
    {
        return BreakSignal.Instance;
    }

    /**
     * Returns the shared ContinueSignal; visitFor moves on to the incrementors, while a switch
     * section rejects it.
     */
    @Override
    public final Object visitContinue(ContinueStatement node)
    {
        return ContinueSignal.Instance;
    }

    /**
     * While loops are rejected outright; of the loop forms, only for loops are evaluated here.
     */
    @Override
    public final Object visitWhile(ConditionalNode node)
    {
        throw new ExpressionException("While statement not supported.");
    }


    /**
     * Evaluates the condition, then only the chosen branch, so c ? a() : b() never calls b() when
     * c is true. A non-Boolean condition throws.
     */
    @Override
    public final Object visitConditional(TripleNode node)
    {
        Object first = node.first.accept(this); // Condition
        if (!(first instanceof Boolean))
            throw new ExpressionException("Conditional expression returned [" + first + "] instead of a Boolean result");

        if ((boolean)first)
            return node.second.accept(this); // When true
        else
            return node.third.accept(this); // When false
    }


    /**
     * Resolves and calls a public Java method by reflection. Arguments are evaluated left to right
     * before the target, and the target must be a BoundMethodInvocation from visitMemberAccess.
     * Methods of that type with the same name and arity are scored per argument. A single fitting
     * method is called directly; several fitting methods are narrowed to one whose every argument
     * is EXACT. The chosen method must carry the ExpressionMemberPresent annotation before
     * Method.invoke runs.
     */
    @Override
    public final Object visitInvocation(InvocationExpression node)
    {
        // Evaluate arguments
        int count = node.argumentList.arguments().size();
        Object[] args = new Object[count];
        Class<?>[] types = new Class<?>[count];
        for (int i = 0; i < count; i++)
        {
            Item item = (Item)node.argumentList.arguments().get(i);
            args[i] = item.expression.accept(this);
            if (args[i] != null)
            {
                types[i] = args[i].getClass();
                // Boxed argument classes are mapped to primitives so they compare EXACT against
                // primitive parameters from getParameterTypes: Integer 2 becomes int.class and
                // matches max(int, int) exactly. A null argument leaves types[i] null.
                if (types[i] == Double.class)
                    types[i] = double.class;
                else if (types[i] == Float.class)
                    types[i] = float.class;
                else if (types[i] == Integer.class)
                    types[i] = int.class;
                else if (types[i] == Boolean.class)
                    types[i] = boolean.class;
            }
        }

        // Evaluate the target

        // Use reflection on the target
        Object target = node.target.accept(this);
        if (target instanceof BoundMethodInvocation)
        {
            BoundMethodInvocation method = (BoundMethodInvocation)target;
            // The class must be registered by simple name in the symbol table, or the call throws
            // before any method lookup.
            checkTargetType(method.getType());
            String methodName = method.getMemberAccess().identifier().text();
            // getMethods lists public methods only, inherited ones included, so non-public methods
            // are never candidates.
            Method[] methods = method.getType().getMethods();
            List<MethodCandidate> candidates = new ArrayList<>();
            for (Method m : methods)
            {
                Parameter[] ps = m.getParameters();
                if (m.getName() != null ? !m.getName().equals(methodName) : methodName != null)
                    continue;
                if (ps.length != types.length)
                    continue;

                int[] matchLevels = new int[types.length];
                boolean match = true;
                Class<?>[] sourceTypes = m.getParameterTypes();
                for (int j = 0; j < types.length; j++)
                {
                    // Is there a match at this level
                    Class<?> s = sourceTypes[j];
                    Class<?> t = types[j];

                    // A null argument fits any reference parameter but never a primitive one.
                    if (t == null)
                    {
                        // Can't be anything but an object
                        if (!s.isPrimitive())
                            matchLevels[j] = MatchLevel.NULL_ARGUMENT;
                        else
                            matchLevels[j] = MatchLevel.MISMATCH;
                    }
                    else if (t == null ? s == null : t.equals(s))
                    {
                        matchLevels[j] = MatchLevel.EXACT;
                    }
                    else if (s.isAssignableFrom(t))
                    {
                        matchLevels[j] = MatchLevel.ASSIGNABLE;
                    }
                    else if (t == null ? int.class == null : t.equals(int.class) && (s == null ? double.class == null : s.equals(double.class)))
                    {
                        matchLevels[j] = MatchLevel.WIDENING;
                    }
                    else if (t == null ? int.class == null : t.equals(int.class) && (s == null ? Double.class == null : s.equals(Double.class)))
                    {
                        matchLevels[j] = MatchLevel.WIDENING;
                    }
                    else if (t == null ? Integer.class == null : t.equals(Integer.class) && (s == null ? Double.class == null : s.equals(Double.class)))
                    {
                        matchLevels[j] = MatchLevel.WIDENING;
                    }
                    else if (t == null ? int.class == null : t.equals(int.class) && (s == null ? float.class == null : s.equals(float.class)))
                    {
                        matchLevels[j] = MatchLevel.WIDENING;
                    }
                    else if (t == null ? float.class == null : t.equals(float.class) && (s == null ? double.class == null : s.equals(double.class)))
                    {
                        matchLevels[j] = MatchLevel.WIDENING;
                    }
                    else
                    {
                        matchLevels[j] = MatchLevel.MISMATCH;
                    }
                    // One MISMATCH rules the method out. A zero-parameter method called with no
                    // arguments has no levels and always fits.
                    if (matchLevels[j] == MatchLevel.MISMATCH)
                        match = false;
                }
                if (match)
                {
                    candidates.add(new MethodCandidate(m, matchLevels));
                }                
            }
            if (candidates.size() > 0)
            {
                // Choose an appropriate match
                Method mi = null;
                // Example: an Integer argument against f(int) and f(double) gives an EXACT and a
                // WIDENING candidate; with two candidates, the all-EXACT f(int) is chosen. Against
                // f(double) and f(float), an int argument is WIDENING for both, neither is
                // all-EXACT, and the call throws as ambiguous.
                if (candidates.size() == 1)
                {
                    // No ambiguity exists as there is only one compatible method
                    mi = candidates.get(0).getMethod();
                }
                else
                {
                    // Multiple matches found, only consider exact matches
                    for (MethodCandidate candidate : candidates)
                    {
                        // The first all-EXACT candidate in getMethods order is taken, and the
                        // reflection API leaves that order unspecified.
                        if (candidate.getExactCount() == candidate.getMatchLevels().length)
                        {
                            mi = candidate.getMethod();
                            break;
                        }
                    }
                    if (mi == null)
                    {
                        throw new ExpressionException("Multiple matching methods found [" + methodName + "]. Try casting to the exact types required.");
                    }
                }
            
                try
                {
                    // Only members marked with ExpressionMemberPresent are available in expressions.
                    if (!hasExpressionMemberAnnotation(mi.getAnnotations()))
                        throw noMemberException(mi.getName(), method.getType());
                    // The annotation is checked only on the method selected above. For a static
                    // method reached through a type symbol the target is null, which Method.invoke
                    // ignores for static methods.
                    return mi.invoke(method.getTarget(), args);
                }
                catch (InvocationTargetException ex) {
                    // Exceptions thrown by the called method arrive wrapped in
                    // InvocationTargetException. Unchecked ones are rethrown as they are, so
                    // callers see the original exception; checked ones are wrapped in a
                    // RuntimeException.
                    if (ex.getTargetException() instanceof RuntimeException)
                        throw (RuntimeException)ex.getTargetException();
                    if (ex.getCause() instanceof RuntimeException)
                        throw (RuntimeException)ex.getCause();
                    else
                        throw new RuntimeException(ex);
                }
                catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }

            // Provide a detailed exception for debugging
            List<String> typeList = new ArrayList<>();
            // Lists the argument types for the message, with primitive names for boxed numbers and
            // booleans and "null" for null arguments, for example (int,String,null).
            for (Class<?> t : types)
            {
                typeList.add(t == null ? "null" : t.getSimpleName());
            }
            throw new ExpressionException("Method [" + method.getType().getSimpleName() + "." + method.getMemberAccess().identifier().value() + "] that accepts the arguments (" + String.join(",", typeList) + ") not found.");
        }
        else
        {
            // Any other target, such as a type or namespace symbol or a plain value, cannot be
            // called; its name or toString text goes into the message.
            String targetName = 
                target == null ? 
                "(null)" : 
                target.toString();
           
            if (target instanceof TypeSymbol)
                targetName = ((TypeSymbol)target).getName();
            else if (target instanceof NamespaceSymbol)
                targetName = ((NamespaceSymbol)target).getName();
            else
                targetName = target == null ? "(null)" : target.toString();            
            
            throw new ExpressionException("Cannot invoke [" + targetName + "] directly.  Are you missing .MethodName ?");
        }
    }


    /**
     * Whether an annotation named ExpressionMemberPresent exists.
     */
    private static boolean hasExpressionMemberAnnotation(Annotation[] atts)
    {
        // Matches by simple name, so an annotation type with that name in any package counts.
        // getAnnotations only returns annotations retained at runtime, so the annotation must have
        // runtime retention to be seen. The same test guards fields in visitMemberAccess.
        for (Annotation att : atts)
        {
            if (att.annotationType().getSimpleName() != null && att.annotationType().getSimpleName().equals("ExpressionMemberPresent"))
                return true;
        }
        return false;
    }

    /**
     * Returns the token's own value object, so literal types come straight from the token and then
     * drive the type checks in visitBinary and getTypeSymbol.
     */
    @Override
    public final Object visitLiteral(LiteralExpression node)
    {
        return node.token.value();
    }


    /**
     * Returns the wrapped expression's value as is.
     */
    @Override
    public final Object visitExpressionValue(ExpressionWrapper node)
    {
        return node.expression.accept(this);
    }

    /**
     * Writes through the current top frame, so the effect depends on which scope is active at the
     * call; after construction that is the global frame.
     */
    final void setVariable(String name, Object value)
    {
        ScopeFrame scope = scopes.peek();
        scope.set(name, value);
    }

    /**
     * Admits null, Integer, Boolean, Double and String as binary operands. Anything else, such as
     * a Float or an object returned from a method call, throws before coercion.
     */
    private static void checkComparable(Object value)
    {
        if (value == null)
            return;
        if (value instanceof Integer)
            return;
        if (value instanceof Boolean)
            return;
        if (value instanceof Double)
            return;
        if (value instanceof String)
            return;
        throw new ExpressionException("Value [" + value + "], has type [" + value.getClass() + "], which is not currently supported in a comparison.");
    }

    /**
     * Supports + as concatenation and == or != by equals, so two distinct String objects with the
     * same text compare equal. A null side concatenates as "null", so "a" + null gives "anull";
     * other operators, such as <, throw.
     */
    private static Object evaluateStringOperation(String s1, PairNode node, String s2)
    {
        switch (SyntaxKindHelper.toSyntaxKind(node.kind()))
        {
            case ADD_EXPRESSION:
                return s1 + s2;
            case EQUALS_EXPRESSION:
                return s1 == null ? s2 == null : s1.equals(s2);
            case NOT_EQUALS_EXPRESSION:
                return s1 == null ? s2 != null : !s1.equals(s2);
            default:
                throw new ExpressionException(node.describe() + " not currently supported on type [string].");
        }
    }

    /**
     * Evaluates both operands first, left then right, so && and || do not short-circuit: in false
     * && f(), f() still runs. The operands are checked, coerced toward each other through
     * ScopeFrame.coerce, with the right side coerced against the already coerced left, and then
     * dispatched on their pair of runtime types. Strings are handled last, so a String on either
     * side turns the other side into text only when no numeric or boolean pair matched.
     */
    @Override
    public final Object visitBinary(PairNode node)
    {
        Object l = node.left.accept(this);
        Object r = node.right.accept(this);
           
        checkComparable(l);
        checkComparable(r);
            
        // Try and coerce types
        l = ScopeFrame.coerce(l, r);
        r = ScopeFrame.coerce(r, l);

        // Java double semantics apply: 7.0 / 2.0 gives 3.5, 1.0 / 0.0 gives Infinity, and 7.5 %
        // 2.0 gives 1.5.
        if (l instanceof Double && r instanceof Double)
        {
            double dl = (double)l;
            double dr = (double)r;
            switch (SyntaxKindHelper.toSyntaxKind(node.kind()))
            {
                case ADD_EXPRESSION:
                    return dl + dr;
                case DIVIDE_EXPRESSION:
                    return dl / dr;
                case GREATER_THAN_EXPRESSION:
                    return dl > dr;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return dl >= dr;
                case LESS_THAN_EXPRESSION:
                    return dl < dr;
                case EQUALS_EXPRESSION:
                    return dl == dr;
                case NOT_EQUALS_EXPRESSION:
                    return dl != dr;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return dl <= dr;
                case MULTIPLY_EXPRESSION:
                    return dl * dr;
                case SUBTRACT_EXPRESSION:
                    return dl - dr;
                case MODULO_EXPRESSION:
                    return dl % dr;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [double].");
            }
        }

        else if (l instanceof Integer && r instanceof Integer)
        {
            // Integer division truncates, so 7 / 2 gives 3 and -7 / 2 gives -3. Dividing by zero
            // throws ArithmeticException, and +, - and * wrap on overflow.
            int il = (int)l;
            int ir = (int)r;

            switch (SyntaxKindHelper.toSyntaxKind(node.kind()))
            {
                case ADD_EXPRESSION:
                    return il + ir;
                case DIVIDE_EXPRESSION:
                    return il / ir;
                case GREATER_THAN_EXPRESSION:
                    return il > ir;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return il >= ir;
                case LESS_THAN_EXPRESSION:
                    return il < ir;
                case EQUALS_EXPRESSION:
                    return il == ir;
                case NOT_EQUALS_EXPRESSION:
                    return il != ir;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return il <= ir;
                case MULTIPLY_EXPRESSION:
                    return il * ir;
                case SUBTRACT_EXPRESSION:
                    return il - ir;
                case MODULO_EXPRESSION:
                    return il % ir;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [int].");
            }
        }

        else if (l instanceof Boolean && r instanceof Boolean)
        {
            // Booleans support ==, !=, && and ||; ordering operators such as < throw.
            boolean bl = (boolean)l;
            boolean br = (boolean)r;

            switch (SyntaxKindHelper.toSyntaxKind(node.kind()))
            {
                case EQUALS_EXPRESSION:
                    return bl == br;
                case NOT_EQUALS_EXPRESSION:
                    return bl != br;
                case LOGICAL_AND_EXPRESSION:
                    return bl && br;
                case LOGICAL_OR_EXPRESSION:
                    return bl || br;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [bool].");
            }
        }

        else if (l instanceof Float && r instanceof Float)
        {
            // Same operator set as for double, computed in float precision.
            float fl = (float)l;
            float fr = (float)r;

            switch (SyntaxKindHelper.toSyntaxKind(node.kind()))
            {
                case ADD_EXPRESSION:
                    return fl + fr;
                case DIVIDE_EXPRESSION:
                    return fl / fr;
                case GREATER_THAN_EXPRESSION:
                    return fl > fr;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return fl >= fr;
                case LESS_THAN_EXPRESSION:
                    return fl < fr;
                case EQUALS_EXPRESSION:
                    return fl == fr;
                case NOT_EQUALS_EXPRESSION:
                    return fl != fr;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return fl <= fr;
                case MULTIPLY_EXPRESSION:
                    return fl * fr;
                case SUBTRACT_EXPRESSION:
                    return fl - fr;
                case MODULO_EXPRESSION:
                    return fl % fr;
                default:
                    throw new ExpressionException(node.describe() + " not currently supported on type [float].");
            }
        }

        else if (l instanceof String)
        {
            // A null right side is passed as null, not as the text "null", so "a" == null gives
            // false.
            return evaluateStringOperation((String)l, node, r == null ? null : r.toString());
        }

        else if (r instanceof String)
        {
            return evaluateStringOperation(l == null ? null : l.toString(), node, (String)r);
        }

        // Reached for pairs no branch covers, such as a Boolean with an Integer that coercion
        // leaves unchanged.
        throw new ExpressionException("Binary operations do not currently support combination of [" + l + "] and [" + r + "].");
    }

    /**
     * Evaluates the right side before checking the target, then writes a plain variable in the top
     * frame and returns the stored value, so x = y = 3 sets both. For += and -=, the current value
     * is read and combined through addInt or addDouble: with x holding Integer 5, x += 2.5 stores
     * Double 7.5 and x -= 2 stores Integer 3. A String right side, as in s += "a", throws.
     */
    @Override
    public final Object visitAssignment(ChoiceNode node)
    {
        Object assignedValue = node.last.accept(this);

        MemberAccessExpression member = node.first instanceof MemberAccessExpression ? (MemberAccessExpression)node.first : null;
        if (member != null)
            throw new ExpressionException("Assignment to member not currently supported.");

        IdentifierExpression id = node.first instanceof IdentifierExpression ? (IdentifierExpression)node.first : null;
        if (id == null)
            throw new ExpressionException("Expected identifier name syntax in assignment.");

        ScopeFrame scope;
        switch (SyntaxKindHelper.toSyntaxKind(node.middle.kind()))
        {
            // VS: X = Y;
            case EQUALS_TOKEN:
                scope = scopes.peek();
                scope.set(id.name.text(), assignedValue);
                return assignedValue;
            // VS: X += D;
            // VS: X += I;
            case PLUS_EQUALS_TOKEN:
                scope = scopes.peek();
                Object lhs = scope.get(id.name.text(), true);
                Object rhs = assignedValue;
                if (rhs instanceof Integer)
                    assignedValue = addInt(lhs, (int)rhs);
                else if (rhs instanceof Double)
                    assignedValue = addDouble(lhs, (double)rhs);
                else
                    throw new ExpressionException("Add/subtraction of [" + rhs + "] not supported.");
                scope.set(id.name.text(), assignedValue);
                return assignedValue;
            // VS: X -= D;
            // VS: X -= I;
            case MINUS_EQUALS_TOKEN:
                scope = scopes.peek();
                lhs = scope.get(id.name.text(), true);
                rhs = assignedValue;
                // -= reuses the addition helpers with the right side negated, so 5 -= 2 becomes
                // addInt(5, -2).
                if (rhs instanceof Integer)
                    assignedValue = addInt(lhs, -(int)rhs);
                else if (rhs instanceof Double)
                    assignedValue = addDouble(lhs, -(double)rhs);
                else
                    throw new ExpressionException("Add/subtraction of [" + rhs + "] not supported.");
                scope.set(id.name.text(), assignedValue); 
                return assignedValue;

            default:
                throw new ExpressionException("Assignment operator [" + SyntaxKindHelper.toSyntaxKind(node.middle.kind()) + "] not supported.");
        }
    }


    /**
     * Acts as an if statement. The condition must evaluate to a Boolean: the cast throws
     * ClassCastException for other types and NullPointerException for null. The then-branch result
     * is returned as is, including break, continue and return signals. With no else clause, a
     * false condition yields InstanceHolder.
     */
    @Override
    public final Object visitConditionalAnd(ConditionalAndExpression node)
    {
        // Condition is evaluated first
        boolean condition = (boolean)node.condition.accept(this);

        if (condition)
        {
            return node.whenTrue.accept(this);
        }
        else if (node.whenFalse != null)
        {
            return visitElseClause(node.whenFalse);
        }
        else
        {
            return InstanceHolder.Instance;
        }
    }

    /**
     * Resolves a name through the symbol scopes first. Type and namespace symbols are returned
     * themselves so that member access can use them; variables are then read from the top value
     * frame by the symbol's name. Any other symbol, such as the built-in NamedValue for int, ends
     * in the exception.
     */
    @Override
    public final Object visitIdentifier(IdentifierExpression node)
    {
        SymbolScope scope = symbols.peek();
        Symbol symbol = scope.lookup(node.name.text(), true);
        if (symbol instanceof TypeSymbol)
            return symbol;
        if (symbol instanceof NamespaceSymbol)
            return symbol;
        if (symbol instanceof VariableSymbol)
        {
            ScopeFrame variableScope = scopes.peek();
            return variableScope.get(symbol.getName(), true);
        }
        throw new ExpressionException("Symbol type [" + symbol + "] not recognized.");
    }


    /**
     * Makes sure the target type of a member access or invocation is known to the symbol table.
     */
    private void checkTargetType(Class<?> type)
    {
        // Lookup is by simple name only, so a class passes whenever any registered symbol has the
        // same simple name, even if it belongs to another package.
        Symbol symbol = symbols.peek().lookup(type.getSimpleName(), false);
        if (symbol == null)
            throw new ExpressionException("The target type [" + type.getSimpleName() + "] of a member access or invocation, not found in symbol table.  Only recognised targets are supported.");            
    }

    /**
     * Turns target.name into a value or a callable. A type symbol gives static access, a namespace
     * gives its nested symbol, and a non-null plain value gives instance access on its runtime
     * class. Public fields are checked before methods: a field is read at once, while a method
     * name only produces a BoundMethodInvocation for visitInvocation to resolve against the
     * arguments.
     */
    @Override
    public final Object visitMemberAccess(MemberAccessExpression node)
    {
        Object target = node.target.accept(this);

        Class<?> type = null;
        Object instance = null;
        if (target instanceof TypeSymbol)
        {
            // Static members
            TypeSymbol typeSymbol = (TypeSymbol)target;
            type = typeSymbol.getType();
        }
        else if (target instanceof NamespaceSymbol)
        {
            NamespaceSymbol ns = (NamespaceSymbol)target;
            Map<?, ?> members = ns.getMembers();
            // Members are looked up by the identifier text and returned as symbols, so a.b.C walks
            // nested namespaces one step per access.
            Symbol symbol = (Symbol)members.get(node.name.identifier().text());

            if (symbol != null)
            {
                return symbol;
            }
            throw new ExpressionException("Type or nested namesapce [" + node.name.identifier().text() + "] not found.");
        }
        else if (target instanceof Symbol)
        {
            Symbol symbol = (Symbol)target;
            throw new ExpressionException("Member access not supported for symbol [" + symbol + "].");
        }
        else if (target == null)
        {
            throw new ExpressionException("Member access [" + node.name.identifier().text() + "] attempted on null object.");
        }
        else
        {
            // Instance members
            instance = target;
            // The runtime class, not the declared variable type, decides which members are
            // reachable and which class must be registered.
            type = target.getClass();
        }

        checkTargetType(type);

        // Check for fields first
        Field field = null;
        try {
            // getField finds public fields, inherited ones included. A missing field is not an
            // error here and falls through to the method search.
            field = type.getField(node.name.identifier().text());
        }
        catch (NoSuchFieldException ex) {
        }
        if (field != null)
        {
            // Only members marked with ExpressionMemberPresent are available in expressions.
            if (!hasExpressionMemberAnnotation(field.getAnnotations()))
                throw noMemberException(field.getName(), field.getDeclaringClass());

            try {
                // For a static field reached through a type symbol, instance is null, which
                // Field.get ignores for static fields.
                return field.get(instance);
            }
            catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }

        boolean found = false;
        Method[] ms = type.getMethods();
        if (ms != null)
        {
            for (Method m : ms)
            {
                // Only the name is matched here; arity, argument types and the annotation check
                // wait for visitInvocation. Naming a method without calling it therefore yields a
                // BoundMethodInvocation value.
                if ((m.getName() == null && node.name.identifier().text() == null) || (m.getName() != null && m.getName().equals(node.name.identifier().text())))
                {
                    found = true;            
                    break;
                }
            }
        }
        if (found)
        {
            return new BoundMethodInvocation(type, instance, node.name);
        }
        throw noMemberException(node.name.identifier().text(), type);
    }

    /**
     * Also used when a member exists but lacks the ExpressionMemberPresent annotation, so such
     * members are reported as not found.
     */
    private static ExpressionException noMemberException(String name, Class<?> type)
    {
        return new ExpressionException("No method or field [" + name + "] found on [" + type.getSimpleName() + "].");
    }


    /**
     * Gives the simple class name of a non-null value; it is used both to look up the symbol for
     * var and to compare against an explicit type name.
     */
    private static String typeNameOf(Object value)
    {
        if (value == null)
            throw new NullPointerException("value");
        return value.getClass().getSimpleName();
    }

    /**
     * Chooses the symbol for a declaration's type and, for explicit types, checks that the initial
     * value already has that type, since declarations do no conversion. var picks the symbol from
     * the runtime value: Integer 3 gives int and a DoubleProxy value gives the DoubleProxy symbol,
     * while null throws. The keywords int, double and bool need a non-null value of exactly that
     * boxed type, so double d = 1 and int i = 2.0 both throw; string also accepts null.
     */
    private static Symbol getTypeSymbol(ExpressionNode node, Object initialValue, SymbolScope scope, boolean checkValueType)
    {
        IdentifierExpression id = node instanceof IdentifierExpression ? (IdentifierExpression)node : null;
        if (id != null)
        {
            if (id.name.text() != null && id.name.text().equals("var"))
            {
                // Choose symbol based on the type of the evaluated expression
                if (initialValue instanceof Integer)
                    return scope.lookup("int", true);
                else if (initialValue instanceof Double)
                    return scope.lookup("double", true);
                else if (initialValue instanceof Boolean)
                    return scope.lookup("bool", true);
                else if (initialValue instanceof String)
                    return scope.lookup("string", true);
                else
                {
                    if (initialValue == null)
                        throw new ExpressionException("Cannot assign null to var declaration.");
                    
                    return scope.lookup(typeNameOf(initialValue), true);
                }
            }
            
            // Look the symbol up
            String valueToResolve = id.name.text();
            
            // For a named type the symbol is resolved first, then the value's simple class name
            // must equal the written name: Foo f = value passes only if the value's class is named
            // Foo. A null value skips the check.
            Symbol symbol = scope.lookup(valueToResolve, true);
                
            // Check this symbol's type against the type of the result
            if (checkValueType && initialValue != null)
            {
                if (!typeNameOf(initialValue).equals(id.name.text()))
                {
                    throwImplicitCast(id.name.text(), initialValue.toString());            
                }
            }
        
            return symbol;
        }

        PredefinedTypeExpression ptx = node instanceof PredefinedTypeExpression ? (PredefinedTypeExpression)node : null; 
        if (ptx != null)
        {
            Symbol symbol;
            switch (SyntaxKindHelper.toSyntaxKind(ptx.token.kind()))
            {
                case INT_KEYWORD:
                    if (initialValue == null)
                        throw new IllegalStateException("int cannot be initialized to null.");
                    symbol = scope.lookup("int", true);
                    if (initialValue instanceof Integer)
                    {
                        // All good
                    }
                    else
                    {
                        throwImplicitCast("int", initialValue);
                    }
                    break;
                case DOUBLE_KEYWORD:
                    if (initialValue == null)
                        throw new IllegalStateException("double cannot be initialized to null.");
                    symbol = scope.lookup("double", true);
                    if (initialValue instanceof Double)
                    {
                        // All good
                    }
                    else
                    {
                        throwImplicitCast("double", initialValue);
                    }
                    break;
                case BOOL_KEYWORD:
                    if (initialValue == null)
                        throw new IllegalStateException("bool cannot be initialized to null.");
                    symbol = scope.lookup("bool", true);
                    if (initialValue instanceof Boolean)
                    {
                        // All good
                    }
                    else
                    {
                        throwImplicitCast("bool", initialValue);
                    }
                    break;
                case STRING_KEYWORD:
                    symbol = scope.lookup("string", true);
                    if (initialValue != null)
                    {
                        if (initialValue instanceof String)
                        {
                            // All good - it's a string
                        }
                        else
                        {
                            throwImplicitCast("string", initialValue);
                        }
                    }
                    break;
                default:
                    throw new ExpressionException("Predefined type [" + SyntaxKindHelper.toSyntaxKind(ptx.token.kind()) + "] not supported.");
            }
            return symbol;
        }

        // Any other type node ends here.
        throw new ExpressionException("GetTypeSymbol failed for " + initialValue);
    }

    /**
     * Always throws, and throws UnsupportedOperationException rather than ExpressionException, so
     * a catch of ExpressionException alone does not catch declaration type mismatches.
     */
    private static void throwImplicitCast(String type, Object initialValue)
    {
        throw new UnsupportedOperationException("Implicit cast not currently supported in variable declarations. Identifier [" + type + "], initial value [" + initialValue.toString() + "]");
    }

    /**
     * Rejects await, using and any modifier, then declares through the same path as
     * visitLocalDeclaration. It returns a new InstanceHolder rather than the shared one, which
     * still counts as normal completion because callers test with instanceof.
     */
    @Override
    public final Object visitLocalVariableDeclaration(LocalVariableDeclaration node)
    {
        if (node.awaitKeyword != null)
            throw new ExpressionException("await keyword not supported");
        if (node.usingKeyword != null)
            throw new ExpressionException("using keyword not supported");

        if (new ExpressionList<>(node.modifiers).size() > 0)
            throw new ExpressionException("Local variable declaration modifiers not supported.");

        // Just re-use other declaration code
        declareVariables(node.declaration);

        return new InstanceHolder();
    }



    /**
     * Declares one initialized variable. The initializer is evaluated before the name is declared,
     * so int x = x + 1 cannot see the x it is declaring. The type symbol is checked against the
     * value, then the name goes into the top symbol scope as a VariableSymbol and into the top
     * frame with its value; visitIdentifier needs both.
     */
    private void declareVariables(LocalDeclarationStatement node)
    {
        // Because of this check, the loop below runs at most once.
        if (node.declarators().size() > 1)
            throw new ExpressionException("Multi-variable declarations not supported.");

        // Separate the type from individual variable declarations

        ExpressionNode type = node.type;
        VariableDeclarator declarator;

        for (int i = 0; i < node.declarators().size(); i++)
        {
            declarator = (VariableDeclarator)node.declarators().get(i);
            if (declarator.arguments != null && declarator.arguments.arguments().size() > 0)
                throw new ExpressionException("Variable declaration argument lists not supported.");

            String name = declarator.name.text();
            // Every variable needs an initializer, because getTypeSymbol checks the declared type
            // against the value.
            if (declarator.initializer == null)
                throw new ExpressionException("Uninitialized variables not supported.");

            EqualsValueClause initializerClause = declarator.initializer;
            Object initialValue = initializerClause.value.accept(this);

            SymbolScope scope = symbols.peek();
            Symbol symbolType = getTypeSymbol(type, initialValue,  scope, true);
            scope.declare(new VariableSymbol(name, symbolType));

            // Get value and store against variable
            ScopeFrame variableScope = scopes.peek();
            variableScope.declare(name, initialValue);
        }
    }

    /**
     * How well an argument type matches a parameter type.
     */
    static final class MatchLevel 
    {
        /**
         * Higher numbers mean closer matches, with NULL_ARGUMENT ranked above ASSIGNABLE.
         * visitInvocation only tells MISMATCH apart and, through getExactCount, EXACT.
         */
        public static final int MISMATCH = 1;
        public static final int WIDENING = 2;
        public static final int ASSIGNABLE = 3;
        public static final int NULL_ARGUMENT = 4;
        public static final int EXACT = 5;

        private static final int[] LEVELS = new int[] {MISMATCH, WIDENING, ASSIGNABLE, NULL_ARGUMENT, EXACT};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values() {
            return LEVELS.clone();
        }
    }

    /**
     * Holds a method that passed every argument check, together with its per-argument levels; the
     * resolver compares its EXACT count with the argument count.
     */
    static final class MethodCandidate
    {
        private Method method;
        private int[] matchLevels;
        private int wideningCount;
        private int nullCount;
        private int assignableCount;
        private int exactCount;

        /**
         * Tallies the levels. For levels {EXACT, WIDENING} the counts become exactCount 1 and
         * wideningCount 1. A MISMATCH throws IllegalStateException, because visitInvocation only
         * builds candidates without one, and a value outside the five levels throws
         * UnsupportedOperationException.
         */
        public MethodCandidate(Method method, int[] matchLevels)
        {
            this.method = method;
            this.matchLevels = matchLevels;
            for (int level : matchLevels)
            {
                switch (level)
                {
                    case MatchLevel.EXACT:
                        exactCount++;
                        break;
                    case MatchLevel.NULL_ARGUMENT:
                        nullCount++;
                        break;
                    case MatchLevel.ASSIGNABLE:
                        assignableCount++;
                        break;
                    case MatchLevel.WIDENING:
                        wideningCount++;
                        break;

                    case MatchLevel.MISMATCH:
                        throw new IllegalStateException();

                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }

        public final Method getMethod() {
            return method;
        }

        public final int[] getMatchLevels() {
            // Returns the stored array itself, not a copy.
            return matchLevels;
        }
            
        public final int getExactCount() {
            return exactCount;
        }        
    }
}
