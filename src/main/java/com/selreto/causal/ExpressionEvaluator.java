package com.selreto.causal;

import com.selreto.ExpressionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Every visit method returns Object, so callers must tell real values apart from the marker
 * objects by their type.
 */
final class ExpressionEvaluator extends ExpressionVisitor<Object>
{
    /**
     * Runtime value contexts, one per open scope. Reads and writes always go to the top entry, and
     * each new entry is linked to the previous top as its parent.
     */
    private ContextStack frames = new ContextStack();
    /**
     * Symbol tables kept in step with frames. Name lookups always start from the top entry and can
     * reach the entries below it through the parent links set in pushScope.
     */
    private Stack<Scope>  scopes = new Stack<Scope>();

    public ExpressionEvaluator()
    {
        // Delegates with no parameters, so the global scope holds only the predefined names and
        // proxy types.
        this(null);
    }
    
    /**
     * 
     * @param parameters at global level
     */
    public ExpressionEvaluator(List<LocalSymbol> parameters)
    {
        // The global level is pushed before anything else, so frames and scopes are never empty
        // when a visit method calls peek().
        pushScope("Global", CausalConstants.GLOBAL_SCOPE);

        Scope gbl = scopes.peek();
        // These type names are what resolveDeclaredType looks up for int, double, bool, string and
        // var declarations. Without them, those declarations could not resolve a type symbol.
        gbl.declare(new TextIdentifier("int"));
        gbl.declare(new TextIdentifier("double"));
        gbl.declare(new TextIdentifier("bool"));
        gbl.declare(new TextIdentifier("string"));

        // Binds a name to a class for reflective member access. checkTypeExists looks up a class
        // by its simple name, so the "DoubleProxy" entry is the one that lets members of
        // DoubleProxy.class through, whichever name the expression used.
        gbl.declare(new NamedProxyType("DoubleProxy", DoubleProxy.class));
        gbl.declare(new NamedProxyType("Double", DoubleProxy.class)); // Shortcut for DoubleProxy

        // A null parameter list is allowed and simply adds nothing.
        if(parameters != null)
        {            
            for(LocalSymbol param : parameters)
            {
                // Only the symbol is declared here. For a variable symbol, visit(IdentifierName)
                // reads the value from the frame, so its value has to be supplied separately, for
                // example through defineVariable.
                gbl.declare(param);            
            }                                
        }
    }

    @Override
    public final Object visit(SubscriptExpression node)
    {
        // Postfix ++/--. The operand is evaluated first and its result is discarded. Then, for an
        // identifier, the current value is read, stepped by ±1 through addInt, written back, and
        // the old value is returned. Example: with x = 4, x++ yields 4 and leaves x at 5; with x =
        // 2.5, x-- yields 2.5 and leaves 1.5.
        node.expression.accept(this);

        switch(KindConverter.toKind(node.bound.getKind()))
        {
            case MINUS_MINUS_TOKEN:
            case PLUS_PLUS_TOKEN:
                if(node.expression instanceof IdentifierName)
                {
                    IdentifierName id = (IdentifierName)node.expression;

                    CausalUtils ctx = frames.peek();
                    Object prefixResult = ctx.getValue(id.token.getText(), true);

                    // The step is derived again from the token kind. Only the two case labels
                    // above can reach this point, so the final else branch only guards the
                    // mapping.
                    int updateGain;
                    if(KindConverter.toKind(node.bound.getKind()) == CausalExpressionContext.PLUS_PLUS_TOKEN)
                    {
                        updateGain = 1;
                    }
                    else if(KindConverter.toKind(node.bound.getKind()) == CausalExpressionContext.MINUS_MINUS_TOKEN)
                    {
                        updateGain = -1;
                    }
                    else
                    {
                        throw new IllegalStateException();
                    }
                    Object updatedValue = addInt(prefixResult, updateGain);

                    // The write goes through assignValue on the top frame, the same path that
                    // plain assignment uses.
                    frames.peek().assignValue(id.token.getText(), updatedValue);

                    return prefixResult; 
                }
                // Only a bare variable can be incremented; an operand such as (a + b)++ is
                // rejected here.
                throw new ExpressionException("The operand of an increment or decrement operator must be a variable.");
        }

        // Any other postfix operator kind falls out of the switch and is reported with the node's
        // description.
        throw new ExpressionException(new StringBuilder("Expressions do not currently support postfix unary expressions of kind [").append(node.describe()).append("].").toString());
    }


    /**
     * Adds an int step while keeping the value's boxed type: Double stays Double, Integer stays
     * Integer, Float stays Float. Integer addition wraps on overflow, so 2147483647 + 1 gives
     * -2147483648. A null or non-numeric value ends in the exception, with the value printed in
     * the message.
     */
    private static Object addInt(Object val, int i)
    {
        if(val instanceof Double)
        {
            return ((Double)val).doubleValue() + i;
        }
        if(val instanceof Integer)
        {
            return ((Integer)val).intValue() + i;
        }
        if(val instanceof Float)
        {
            return ((Float)val).floatValue() + i;
        }
        throw new ExpressionException(new StringBuilder("Addition/subtraction not supported on [").append(val).append("]").toString());
    }

    /**
     * Like addInt, but the result is always at least double: Integer 3 plus 0.5 gives Double 3.5,
     * and a Float also widens to a Double result.
     */
    private static Object addDouble(Object val, double d)
    {
        if(val instanceof Double)
        {
            return ((Double)val).doubleValue() + d;
        }
        if(val instanceof Integer)
        {
            return ((Integer)val).intValue() + d;
        }
        if(val instanceof Float)
        {
            return ((Float)val).floatValue() + d;
        }
        throw new ExpressionException(new StringBuilder("Addition/subtraction not supported on [").append(val).append("]").toString());
    }

    @Override
    protected final Object visitDefault(CausalExpression node)
    {
        // Any node type without its own visit override lands here, so new syntax is rejected with
        // an error instead of being silently ignored.
        throw new ExpressionException(new StringBuilder("Expressions do not currently support syntax kind [").append(node.describe()).append("].").toString());        
    }


    @Override
    public final Object visit(ExpressionSyntax node)
    {
        // A bare variable declaration. The no-value marker is returned so that the for-loop
        // initializer check, and evaluateBlock, treat it as a statement with no value.
        declareVariables(node);
        
        return SharedEmptyExpression.instance;
    }


    private void pushScope(String type, int kind)
    {
        // Each new frame and scope takes the current tops as parents, so names from outer levels
        // stay visible. Each push must be matched by popScope with the same kind.
        CausalUtils parentContext = null;
        if(frames.size() > 0)
        {
            parentContext = frames.peek();
        }
        CausalUtils ctx = new CausalUtils(type, kind, parentContext);
        this.frames.push(ctx);

        Scope parentLocalScope = null;
        if(scopes.size() > 0)
        {
            parentLocalScope = scopes.peek();
        }

        Scope currentScope = new Scope(type, parentLocalScope);
        this.scopes.push(currentScope);
    }

    /**
     * The kind must match the one used in pushScope. A mismatch means pushes and pops are
     * unbalanced. Only the frame is checked; the scope is popped unconditionally.
     */
    private void popScope(int kind)
    {
        CausalUtils x = this.frames.pop();
        if(x.getKind() != kind)
        {
            throw new IllegalStateException();
        }

        this.scopes.pop();
    }


    /**
     * Evaluates a for statement.
     *
     */
    @Override
    public final Object visit(CompositeExpression node)
    {
        // Order of evaluation: push a "For" scope; run the lhs declaration; run each getFirst
        // entry; then loop over four steps: node.body as the condition, node.tail as the loop
        // body, marker handling, and each getSecond entry. For i = 0 with the condition i < 3, the
        // condition runs 4 times and the body and getSecond entries 3 times each.
        boolean exitInvoked = false;
        pushScope("For", CausalConstants.FOR_SCOPE);
        try
        {
            // The declaration part is optional. When present it must produce the no-value marker,
            // which visit(ExpressionSyntax) always returns.
            if(node.lhs != null)
            {
                Object initResult = visit(node.lhs);
                if(!(initResult instanceof SharedEmptyExpression))
                {
                    throw new ExpressionException("Unexpected return value from variable declaration in for loop initializer.");
                }
            }

            // The extra initializers run in list order after the declaration, and their results
            // are discarded.
            for(int i = 0; i < node.getFirst().size(); i++)
            {
                node.getFirst().get(i).accept(this);    
            }

            while(true)
            {

                // The null check sits inside the loop but fires before any body run, so a loop
                // without a condition never executes at all.
                if(node.body == null)
                {
                    throw new ExpressionException("Missing condition in for loop not supported.");
                }
                // The condition is evaluated inside the for scope, so it can see the loop variable
                // declared by lhs.
                Object condResult = node.body.accept(this);
                if(!(condResult instanceof Boolean))
                {
                    throw new ExpressionException("For loop condition must return a bool.");
                }
                // Only a Boolean result is accepted; null and numbers fail the check just above.
                boolean bResult = ((Boolean)condResult).booleanValue();
                if(!bResult)
                {
                    break;
                }

                // The result of node.tail decides whether the loop goes on. Ordinary statements
                // yield the no-value marker, and control markers stop or redirect the loop.
                Object bodyResult = node.tail.accept(this);

                if(bodyResult instanceof SharedEmptyExpression)
                {
                }
                else if(bodyResult instanceof SharedEmptyState)
                {
                    // break
                    return SharedEmptyExpression.instance;
                }
                else if(bodyResult instanceof SingletonHolder)
                {
                    // continue
                }
                else if(bodyResult instanceof Wrapper)
                {
                    // return
                    return bodyResult;
                }
                else
                {
                    // A raw value from the body, one that is not a marker, is rejected rather than
                    // ignored.
                    throw new ExpressionException("Non void/break loop statement not supported.");
                }

                // The getSecond entries run after a normal body and after a continue, but not
                // after break or return, and always before the next condition check.
                for(int i = 0; i < node.getSecond().size(); i++)
                {
                    node.getSecond().get(i).accept(this);    
                }                
            }

            return SharedEmptyExpression.instance;
        }
        catch(Exception e)
        {
            // The scope is left in place when evaluation fails
            exitInvoked = true;
            throw e;
        }
        finally
        {
            // The scope is popped only when no exception was caught, and that covers normal
            // completion, break and return.
            if(!exitInvoked)
            {
                popScope(CausalConstants.FOR_SCOPE);
            }

        }
    }

    @Override
    public final Object visit(ChoiceCausalExpression node)
    {
        // Cast. The operand is evaluated before the target type is looked at, so its side effects
        // happen even when the cast is then rejected.
        Object castValue = node.result.accept(this);

        // Target type of the cast, either a predefined type (int, double etc) or an identifier for a type
        ExpressionNode castTypeExpression = node.guard;

        NotExpression predefinedType = castTypeExpression instanceof NotExpression ? (NotExpression)castTypeExpression : null;
        if(predefinedType != null)
        {
            // Strings and null are rejected up front, before the target keyword is checked.
            if(castValue instanceof String)
            {
                // Cast from string to other types not supported
                throw new ExpressionException("Cast from string to other types not supported.");
            }

            if(castValue == null)
            {
                // Cast from null to other types
                throw new ExpressionException("Cast from null to other types not supported.");            
            }

            switch (KindConverter.toKind(predefinedType.operand.getKind()))
            {
                case INT_KEYWORD:
                    Object intValue = castValue;
                    if(intValue instanceof String)
                    {

                        throw new ExpressionException("Conversion from string to double not directly supported.");
                    }

                    if(intValue instanceof Number)
                    {                        
                        // Number.intValue truncates toward zero: casting 3.9 to int gives 3, and
                        // -3.9 gives -3.
                        return ((Number)intValue).intValue();
                    }

                    // Non-numeric values that are not strings, such as a Boolean, end here with an
                    // IllegalStateException rather than an ExpressionException.
                    throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", intValue));

                case DOUBLE_KEYWORD:
                    Object theValue = castValue;
                    if(theValue instanceof String)
                    {
                        // Cast from string to other types not supported

                        throw new ExpressionException("Conversion from string to double not directly supported.");
                    }

                    if(theValue instanceof Number)
                    {
                        // Widens any Number, so casting 7 to double gives 7.0.
                        return ((Number)theValue).doubleValue();
                    }

                    throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", theValue));
                default:
                    // Other predefined keywords, such as bool or string, are not valid cast
                    // targets.
                    throw new ExpressionException(new StringBuilder("Cast to type [").append(predefinedType.operand.describe()).append("] not supported.").toString());
            }            
        }

        IdentifierName typeId = castTypeExpression instanceof IdentifierName ? (IdentifierName)castTypeExpression : null;
        if(typeId != null)
        {
            // A type named by an identifier is always rejected as a cast target, even when that
            // name is declared in a scope.
            throw new ExpressionException(new StringBuilder("Cast to type [").append(typeId.token).append("] not supported.").toString());
        }

        throw new ExpressionException(new StringBuilder("Cast to type [").append(castTypeExpression).append("] not supported.").toString());    
    }

    @Override
    public final Object visit(NotExpression context)
    {
        // A predefined type keyword used as a value. Only double is mapped, to the
        // DoubleProxy.instance object, which then goes through visit(MemberAccess) like any other
        // target value.
        switch (KindConverter.toKind(context.operand.getKind()))
        {
            case DOUBLE_KEYWORD:
                return DoubleProxy.instance;
            default:
                throw new ExpressionException(new StringBuilder("Member access on predefined type [").append(context.operand).append("] not supported.").toString());
        }
    }

    /**
     * The operand is evaluated only for its side effect and its value is dropped. The no-value
     * marker is returned so that evaluateBlock carries on to the next statement instead of
     * treating the assigned value as a result.
     */
    @Override
    public final Object visit(BinaryWithTail node)
    {
        // z = 5
        node.operand.accept(this);

        return SharedEmptyExpression.instance;
    }

    @Override
    public final Object visit(UnaryCausalExpression node)
    {
        // Passes the operand's value through unchanged.
        return node.operand.accept(this);
    }

    @Override
    public final Object visit(BinaryExpression node)
    {
        // Evaluates node.right as a block that must produce something other than the no-value
        // marker. A switch section whose statements never reach break, continue or return
        // therefore fails with "Block did not return a value".
        return evaluateBlock(new NodeChain<PrimaryExpression>(node.right), true);
    }

    @Override
    public final Object visit(AssignmentExpression node)
    {
        // Switch. The subject is evaluated once. Sections and then labels are tried in source
        // order, and the first label that matches runs its section. A default label matches as
        // soon as it is reached, so with labels case 1, default, case 2 and a subject of 2, the
        // default section runs.
        Object check = node.target.accept(this);

        for (BinaryExpression f : new NodeChain<BinaryExpression>(node.value))
        {
            for (AbstractExpression labelLocated : new NodeChain<AbstractExpression>(f.left))
            {
                if (labelLocated instanceof DualDeclaration)
                {
                    // Default, always evaluates to true
                    return checkSwitchResult(visit(f));
                }

                // Each label expression is evaluated afresh as it is reached, and labels after the
                // first match are never evaluated.
                Object labelValue = labelLocated.accept(this);

                if (CausalUtils.valuesEqual(labelValue, check))
                {
                    return checkSwitchResult(visit(f));
                }
            }
        }
        
        // When no label matches, no section runs and the switch yields no value.
        return SharedEmptyExpression.instance;        
    }
    
    /**
     * Turns a section's result into the switch's result. Break completes the switch with no value,
     * and a return wrapper is passed up. Continue, a plain value, or falling through with no value
     * is an error.
     */
    private static Object checkSwitchResult(Object result)
    {
        if(result instanceof SharedEmptyExpression)
        {
            throw new ExpressionException("Unexpected void return value from switch label section.");
        }
        else if(result instanceof SharedEmptyState)
        {
            //Break
            return SharedEmptyExpression.instance;
        }
        else if(result instanceof SingletonHolder)
        {
            //Continue
            throw new ExpressionException("Continue statement not supported in switch section.");
        }
        else if(result instanceof Wrapper)
        {
            //Return
            return result;
        }
        else
        {
            throw new ExpressionException(new StringBuilder("Switch label return value [").append(result).append("] not supported.").toString());
        }
    }

    @Override
    public final Object visit(InExpression node)
    {
        // Prefix unary operator. The operand is evaluated first, and each operator keeps the
        // operand's boxed type (Integer, Double or Float).
        Object o = node.values.accept(this);

        switch(KindConverter.toKind(node.target.getKind()))
        {
            case PLUS_TOKEN:
                if(o instanceof Integer)
                {
                    // Unary plus only unboxes and reboxes the value. It exists so that non-numeric
                    // operands are rejected.
                    return (int)o;
                }

                if(o instanceof Double)
                {
                    return (double)o;
                }
                if(o instanceof Float)
                {
                    return (float)o;
                }
                throw new ExpressionException(new StringBuilder("Unary plus operator not supported on type [").append(o).append("].").toString());
            case MINUS_TOKEN:
                if(o instanceof Integer)
                {
                    // Integer negation wraps: negating -2147483648 gives -2147483648 again.
                    return -(int)o;
                }

                if(o instanceof Double)
                {
                    return -(double)o;
                }

                if(o instanceof Float)
                {
                    return -(float)o;
                }

                throw new ExpressionException(new StringBuilder("Unary minus operator not support on type [").append(o).append("].").toString());

            case EXCLAMATION_TOKEN:
                if(o instanceof Boolean)
                {
                    // Logical not accepts only Boolean; a null operand falls through to the error.
                    return !(boolean)o;
                }

                throw new ExpressionException(new StringBuilder("Unary exclamation operator not support on type [").append(o).append("].").toString());

            default:
                throw new ExpressionException(new StringBuilder("Unary prefix operator [").append(node.target.describe()).append("] not supported").toString());
        }
    }

    @Override
    public final Object visit(WrappedUnaryExpression node)
    {
        // Returns the inner expression's value unchanged.
        return node.inner.accept(this);
    }

    @Override
    public final Object visit(ReturnStatement node)
    {
        // Wrapping the value lets loops and switch sections recognise a return and pass it outward
        // instead of treating it as an ordinary value.
        return new Wrapper(node.target.accept(this));
    }

    /**
     * Runs statements in order and stops at the first result that is not the no-value marker (a
     * value, break, continue or return), returning it; later statements are skipped. For [x = 1;
     * break; y = 2], the break marker is returned and y = 2 never runs. When nothing stops it,
     * including an empty list, the method throws if a value is required and otherwise returns a
     * new no-value marker.
     */
    private Object evaluateBlock(NodeChain<PrimaryExpression> statements, final boolean requireResultValue)
    {
        for (PrimaryExpression statement : statements)
        {
            Object expStatementResult = statement.accept(this);
            if (!(expStatementResult instanceof SharedEmptyExpression))
            {
                return expStatementResult;
            }
        }

        if (requireResultValue)
        {
            throw new ExpressionException("Block did not return a value");
        }
        else
        {
            return new SharedEmptyExpression();
        }

    }

    @Override
    public final Object visit(DistributionQueryExpression node)
    {
        // Statements in the block run in a fresh scope, so variables declared inside are dropped
        // by popScope once the block ends.
        pushScope("Block", CausalConstants.BLOCK_SCOPE);
        Object returnValue = evaluateBlock(new NodeChain<PrimaryExpression>(node.node), false);
        popScope(CausalConstants.BLOCK_SCOPE);

        return returnValue;
    }

    @Override
    public final Object visit(SimpleCausalExpression node)
    {
        // Produces the shared break marker, which loops and switch sections consume.
        return SharedEmptyState.instance;
    }

    @Override
    public final  Object visit(DualExpression node)
    {
        // Produces the shared continue marker, which the for loop treats as a skip to the
        // increment step.
        return SingletonHolder.INSTANCE;
    }

    @Override
    public final Object visit(InterventionQueryExpression node)
    {
        // This node kind is always rejected.
        throw new ExpressionException("While statement not supported.");
    }

    /**
     * Conditional expression. Only the chosen branch is evaluated, so side effects in the other
     * branch never happen. With x = 1, x == 1 ? 13 : 0 yields 13.
     */
    @Override
    public final Object visit(TripleExpression node)
    {
        // x == 1 ? 13 : 0    

        Object condResultValue = node.first.accept(this);
        if(condResultValue instanceof Boolean)
        {
            boolean condResult = (boolean)condResultValue;
            if(condResult)
            {
                return node.second.accept(this);
            }
            return node.third.accept(this);            
        }
        else
        {
            // A non-Boolean condition, null included, is an error; there is no truthiness
            // conversion.
            throw new ExpressionException(new StringBuilder("Conditional expression returned [").append(condResultValue).append("] instead of a Boolean result").toString());
        }
    }

    @Override
    public final Object visit(InvocationExpression node)
    {
        // Method call. The arguments are evaluated left to right before the target, and their
        // runtime classes are recorded for overload matching.
        Object[] args = new Object[ node.arguments.getItems().size()];
        Class[] argTypes = new Class[args.length];
        for(int i = 0; i < args.length; i++)
        {
            CausalStateDistribution param = node.arguments.getItems().get(i);
            args[i] = param.expression.accept(this);
            // A null argument leaves its type entry null; it is later matched against any
            // non-primitive parameter.
            if(args[i] != null)
            {
                argTypes[i] = args[i].getClass();
                // Boxed values are recorded as primitive classes because reflected parameter types
                // for primitive parameters are int.class, double.class and so on. An Integer
                // argument 5 therefore matches a parameter declared as int as EXACT.
                if(argTypes[i] == Double.class)
                {
                    argTypes[i] = double.class;
                }
                else if(argTypes[i] == Float.class)
                {
                    argTypes[i] = float.class;
                }
                else if(argTypes[i] == Integer.class)
                {
                    argTypes[i] = int.class;
                }
                else if(argTypes[i] == Boolean.class)
                {
                    argTypes[i] = boolean.class;
                }
            }
        }


        // The target must evaluate to a BoundMethod, which only visit(MemberAccess) produces.
        // Anything else is reported below as a direct-invocation error.
        Object methodResult = node.target.accept(this);
        BoundMethod method = methodResult instanceof BoundMethod ? (BoundMethod)methodResult : null;
        if(method != null)
        {
            // Same registration check as member access, repeated because the BoundMethod carries
            // the class it was resolved on.
            checkTypeExists(method.getType());

            String memberName = method.getAccess().getToken().getText();
            // getMethods returns public methods, including inherited ones. Candidates are filtered
            // first by name and then by argument count.
            Method[] allMethods = method.getType().getMethods();
            List<MethodCandidate> candidates = new ArrayList<MethodCandidate>();
            for(Method candidate : allMethods)
            {
                Parameter[] candidateParams = candidate.getParameters();
                if(!(candidate.getName() == null ? memberName == null : candidate.getName().equals(memberName)))
                {
                    continue;
                }
                if(candidateParams.length != argTypes.length)
                {
                    continue;
                }

                // Grades each argument against the candidate's parameter. If any argument is
                // INCOMPATIBLE, the whole candidate is dropped.
                int[] matchKinds = new int[argTypes.length];
                int overallMatch = ArgumentMatch.EXACT;
                Class[] candidateParamTypes = candidate.getParameterTypes();
                for(int i = 0; i < argTypes.length; i++)
                {
                    Class expectedArgType = candidateParamTypes[i];
                    Class passedArgType = argTypes[i];

                    int matchKind;

                    if(passedArgType == null)
                    {
                        // Null could be matched with anything but primitive 
                        if(!expectedArgType.isPrimitive())
                        {
                            matchKind = ArgumentMatch.NULL_ARGUMENT;
                        }
                        else
                        {
                            matchKind = ArgumentMatch.INCOMPATIBLE;
                        }
                    }
                    else if(passedArgType == null ? expectedArgType == null : passedArgType.equals(expectedArgType))
                    {
                        // Exact match
                        matchKind = ArgumentMatch.EXACT;
                    }
                    else if(expectedArgType.isAssignableFrom(passedArgType))
                    {
                        // Assignable but not an exact match
                        matchKind = ArgumentMatch.ASSIGNABLE;
                    }
                    else if((passedArgType == null ? int.class == null : passedArgType.equals(int.class)) && (expectedArgType == null ? double.class == null : expectedArgType.equals(double.class)))
                    {
                        // Promotion not an exact match
                        matchKind = ArgumentMatch.PROMOTION;
                    }
                    else if((passedArgType == null ? int.class == null : passedArgType.equals(int.class))&& (expectedArgType == null ? Double.class == null : expectedArgType.equals(Double.class)))
                    {
                        // Promotion not an exact match
                        matchKind = ArgumentMatch.PROMOTION;
                    }
                    else if((passedArgType == null ? Integer.class == null : passedArgType.equals(Integer.class)) && (expectedArgType == null ? Double.class == null : expectedArgType.equals(Double.class)))
                    {
                        // Promotion not an exact match
                        matchKind = ArgumentMatch.PROMOTION;
                    }
                    else if((passedArgType == null ? int.class == null : passedArgType.equals(int.class)) && (expectedArgType == null ? float.class == null : expectedArgType.equals(float.class)))
                    {
                        // Promotion not an exact match
                        matchKind = ArgumentMatch.PROMOTION;
                    }
                    else if((passedArgType == null ? float.class == null : passedArgType.equals(float.class)) && (expectedArgType == null ? double.class == null : expectedArgType.equals(double.class)))
                    {
                        // Promotion not an exact match
                        matchKind = ArgumentMatch.PROMOTION;
                    }
                    else
                    {                        
                        matchKind = ArgumentMatch.INCOMPATIBLE;
                    }

                    matchKinds[i] = matchKind;
                    if(matchKinds[i] == ArgumentMatch.INCOMPATIBLE)
                    {
                        overallMatch = ArgumentMatch.INCOMPATIBLE;
                    }                    
                }                
                if(overallMatch != ArgumentMatch.INCOMPATIBLE)
                {
                    candidates.add(new MethodCandidate(candidate, matchKinds));
                }
            }

            // A single surviving candidate is used whatever its grades. With several, the first
            // one whose arguments are all EXACT wins; otherwise the call is ambiguous. Example:
            // foo(int) and foo(double) called with 3 both survive, and foo(int) is taken as
            // all-exact. foo(int,double) and foo(double,int) called with (3, 3) each have one
            // promotion, so the call fails.
            if(candidates.size() > 0)
            {
                Method m;
                if(candidates.size() == 1)
                {
                    m = candidates.get(0).getMethod();
                }
                else
                {                    
                    m = null;
                    for(MethodCandidate c : candidates)
                    {
                        if(c.getExactCount() == c.getMatchKinds().length)
                        {
                            // Breaking tie on a perfect match score
                            m = c.getMethod();
                            break;
                        }
                    }

                    if(m == null)
                    {
                        throw new ExpressionException(new StringBuilder("Multiple matching methods found [").append(memberName).append("]. Try casting to the exact types required.").toString());
                    }
                }


                try
                {
                    // The annotation is checked only after an overload is chosen. An unannotated
                    // method then produces the same "No method or field" message as a missing one.
                    if(!hasExpressionMemberAnnotation(m.getAnnotations()))
                    {
                        throw noMemberError(m.getName(), method.getType());
                    }

                    // The target is the instance captured by member access. For access through a
                    // named proxy type it is null, which Method.invoke accepts only for static
                    // methods.
                    Object result = m.invoke(method.getTarget(), args);
                    return result;
                }
                catch(InvocationTargetException e)
                {
                    // Unchecked exceptions thrown inside the invoked method are rethrown as they
                    // are, so an ExpressionException raised by called code reaches the caller
                    // unwrapped.
                    if(e.getTargetException() instanceof RuntimeException)
                    {
                        RuntimeException s = e.getTargetException() instanceof RuntimeException ? (RuntimeException)e.getTargetException() : null;
                        if(s != null)
                        {
                            throw s;
                        }
                    }

                    if(e.getCause() instanceof RuntimeException)
                    {
                        RuntimeException s2 = e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : null;
                        if(s2 != null)
                        {
                            throw s2;
                        }
                    }

                    // Checked exceptions from the invoked method are wrapped in a
                    // RuntimeException.
                    throw new RuntimeException(e);                   
                }
                catch(IllegalAccessException iae)
                {
                    throw new RuntimeException(iae);
                }
            }
            // No compatible overload. The message lists the argument types by simple name, with
            // primitives shown as int, double and so on and nulls as null, e.g. (int,String).
            List<String> argStringList = new ArrayList<>();
            for(Class s : argTypes)
            {
                argStringList.add(s == null ? "null" : s.getSimpleName());
            }
            String argString = String.join(",", argStringList);
            throw new ExpressionException(new StringBuilder("Method [").append(method.getType().getSimpleName()).append(".").append(method.getAccess().getToken().getValue()).append("] that accepts the arguments (").append(argString).append(") not found.").toString());
        }

        // The target was something other than a bound method. Proxy types and namespaces are shown
        // by their symbol name, so calling Double(...) directly reports [Double].
        String targetResultStr = methodResult == null ? "(null)" : methodResult.toString();
        if(methodResult instanceof NamedProxyType)
        {
            NamedProxyType proxyType = (NamedProxyType)methodResult;
            targetResultStr = proxyType.getName();
        }
        else if(methodResult instanceof NamespaceSymbol)
        {
            NamespaceSymbol namespaceSymbol = (NamespaceSymbol)methodResult;
            targetResultStr = namespaceSymbol.getName();
        }

        throw new ExpressionException(new StringBuilder("Cannot invoke [").append(targetResultStr).append("] directly.  Are you missing .MethodName ?").toString());
    }

    /**
     * Matches on the annotation's simple name only, so an annotation type named
     * ExpressionMemberPresent in any package qualifies. Only annotations retained at runtime are
     * visible through reflection.
     */
    private static boolean hasExpressionMemberAnnotation(Annotation[] candidateMethodAnnotations)
    {
        for(Annotation annot : candidateMethodAnnotations)
        {
            if(annot.annotationType().getSimpleName() != null && annot.annotationType().getSimpleName().equals("ExpressionMemberPresent"))
            {
                return true;
            }
        }

        return false;
    }
    
    @Override
    public final Object visit(SpecialMath context)
    {
        SpecialMath access = context;
        // Returns the value already stored on the node's symbol, with no evaluation or scope
        // lookup.
        return access.symbol.getValue();
    }

    @Override
    public final Object visit(BetweenExpression context)
    {
        // Evaluates node.value and returns its result unchanged.
        Object valueExpression = context.value.accept(this);

        return valueExpression;
    }

    /**
     * Writes a value into the top frame from outside the visitor. visit(IdentifierName) reads
     * frame values only for names whose symbol in the scope stack is a VariableSymbol, for example
     * a parameter passed to the constructor.
     */
    final void defineVariable(String identifierName, Object value)
    {
        CausalUtils ctx = frames.peek();
        ctx.assignValue(identifierName, value);
    }    

    /**
     * Every binary operator passes both operands through this check, arithmetic included. Only
     * null, Integer, Boolean, Double and String get through; any other class is rejected.
     */
    private static void checkComparable(Object result)
    {
        if(result == null)
        {
            return;
        }

        if(result instanceof Integer)
        {
            return;
        }

        if(result instanceof Boolean)
        {
            return;
        }

        if(result instanceof Double)
        {
            return;
        }

        if(result instanceof String)
        {
            return;
        }

        throw new ExpressionException(new StringBuilder("Value [").append(result).append("], has type [").append(result.getClass()).append("], which is not currently supported in a comparison.").toString());
    }


    /**
     * String rules. + concatenates, and a null operand appears as "null" through Java's
     * concatenation, so null + "x" gives "nullx". == and != compare with equals, and two nulls
     * count as equal. Every other operator is rejected.
     */
    private static Object evaluateStringOperator(String a, BinaryCausalExpression context, String b)
    {
        switch (KindConverter.toKind(context.getOperator()))
        {
            case ADD_EXPRESSION:
                return a + b;
            case EQUALS_EXPRESSION:
                return a == null ? b == null : a.equals(b);
            case NOT_EQUALS_EXPRESSION:
                return a == null ? b != null : !a.equals(b);

        }

        throw new ExpressionException(context.describe() + " not currently supported on type [string].");

    }

    @Override
    public final Object visit(BinaryCausalExpression node)
    {
        // Both operands are always evaluated, left first. && and || get no short-circuit here, so
        // in false && f() the call f() still runs.
        Object leftResult = node.first.accept(this);
        Object rightResult = node.second.accept(this);

        checkComparable(leftResult);
        checkComparable(rightResult);        

        // Each side is coerced with the other as reference. The right side is coerced against the
        // left value that has already been coerced.
        leftResult = CausalUtils.coerceNumeric(leftResult, rightResult);
        rightResult = CausalUtils.coerceNumeric(rightResult, leftResult);

        // Double arithmetic follows IEEE rules: dividing by 0.0 gives Infinity or NaN instead of
        // throwing, and % keeps the sign of the dividend.
        if(leftResult instanceof Double && rightResult instanceof Double)
        {
            double a, b;
            a = (double)leftResult;
            b = (double)rightResult;
            switch (KindConverter.toKind(node.getOperator()))
            {
                case ADD_EXPRESSION:
                    return a + b;
                case SUBTRACT_EXPRESSION:
                    return a - b;
                case MULTIPLY_EXPRESSION:
                    return a * b;
                case DIVIDE_EXPRESSION:
                    return a / b;                
                case MODULO_EXPRESSION:
                    return a % b;
                case EQUALS_EXPRESSION:
                    return a == b;
                case NOT_EQUALS_EXPRESSION:
                    return a != b;
                case LESS_THAN_EXPRESSION:
                    return a < b;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return a <= b;
                case GREATER_THAN_EXPRESSION:
                    return a > b;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return a >= b;                
            }

            throw new ExpressionException(node.describe() + " not currently supported on type [double].");
        }

        // Integer division truncates toward zero (7 / 2 is 3, -7 / 2 is -3), and -7 % 3 is -1.
        // Division or modulo by zero throws ArithmeticException, and overflow wraps.
        if(leftResult instanceof Integer && rightResult instanceof Integer)
        {
            int a, b;
            a = (int)leftResult;
            b = (int)rightResult;
            switch (KindConverter.toKind(node.getOperator()))
            {
                case ADD_EXPRESSION:
                    return a + b;
                case MULTIPLY_EXPRESSION:
                    return a * b;
                case DIVIDE_EXPRESSION:
                    return a / b;
                case SUBTRACT_EXPRESSION:
                    return a - b;
                case EQUALS_EXPRESSION:
                    return a == b;
                case NOT_EQUALS_EXPRESSION:
                    return a != b;
                case LESS_THAN_EXPRESSION:
                    return a < b;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return a <= b;
                case GREATER_THAN_EXPRESSION:
                    return a > b;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return a >= b;
                case MODULO_EXPRESSION:
                    return a % b;
            }

            throw new ExpressionException(node.describe() + " not currently supported on type [int].");
        }

        // Booleans support only equality and logical and/or; arithmetic and ordering operators
        // reach the error below.
        if (leftResult instanceof Boolean && rightResult instanceof Boolean)
        {
            boolean a, b;
            a = (boolean)leftResult;
            b = (boolean)rightResult;

            switch (KindConverter.toKind(node.getOperator()))
            {                        
                case EQUALS_EXPRESSION:
                    return a == b;
                case NOT_EQUALS_EXPRESSION:
                    return a != b;
                case LOGICAL_AND_EXPRESSION:
                    return a && b;
                case LOGICAL_OR_EXPRESSION:
                    return a || b;
            }

            throw new ExpressionException(node.describe() + " not currently supported on type [bool].");
        }

        if(leftResult instanceof Float && rightResult instanceof Float)
        {
            float a, b;
            a = (float)leftResult;
            b = (float)rightResult;
            switch (KindConverter.toKind(node.getOperator()))
            {
                case ADD_EXPRESSION:
                    return a + b;
                case MULTIPLY_EXPRESSION:
                    return a * b;
                case DIVIDE_EXPRESSION:
                    return a / b;
                case SUBTRACT_EXPRESSION:
                    return a - b;
                case EQUALS_EXPRESSION:
                    return a == b;
                case NOT_EQUALS_EXPRESSION:                
                    return a != b;
                case LESS_THAN_EXPRESSION:
                    return a < b;
                case LESS_THAN_OR_EQUAL_EXPRESSION:
                    return a <= b;
                case GREATER_THAN_EXPRESSION:
                    return a > b;
                case GREATER_THAN_OR_EQUAL_EXPRESSION:
                    return a >= b;
                case MODULO_EXPRESSION:
                    return a % b;
            }

            throw new ExpressionException(node.describe() + " not currently supported on type [float].");
            
        }

        // If either side is a String, the other side is converted with toString (null stays
        // null). Only +, == and != are supported for strings.
        if(leftResult instanceof String)
        {
            // Example: "n=" + 5 converts 5 with toString and gives "n=5".
            return evaluateStringOperator((String)leftResult, node, rightResult == null ? null : rightResult.toString());
        }

        if(rightResult instanceof String)
        {
            // Example: 5 + "x" gives "5x". A null left side passes null through and prints as
            // "null".
            return evaluateStringOperator(leftResult == null ? null : leftResult.toString(), node, (String)rightResult);
        }


        // Mixed or unsupported pairs end here, for example 1 + true, or two null operands.
        throw new ExpressionException(new StringBuilder("Binary operations do not currently support combination of [").append(leftResult).append("] and [").append(rightResult).append("].").toString());
    }

    /**
     * Assignment. node.alternative is the right-hand value and is evaluated first; node.condition
     * is the target and node.variable is the operator token. The value's side effects therefore
     * happen even if the target is then rejected.
     */
    @Override
    public final Object visit(ConditionalCausalExpression node)
    {
        // z = 5        
        
        Object leftResult = node.alternative.accept(this);

        MemberAccess memberAccess = node.condition instanceof MemberAccess ? (MemberAccess)node.condition : null;

        if(memberAccess != null)
        {
            throw new ExpressionException("Assignment to member not currently supported.");
        }

        // Only a bare variable name can be assigned to.
        IdentifierName id = node.condition instanceof IdentifierName ? (IdentifierName)node.condition : null;
        if(id == null)
        {
            throw new ExpressionException("Expected identifier name syntax in assignment.");
        }

        // Only =, += and -= are supported
        switch (KindConverter.toKind(node.variable.getKind()))
        {
            // Plain assignment stores the value in the top frame without checking it against the
            // declared type, and returns it, so a = b = 3 yields 3 for both.
            case EQUALS_TOKEN:          
                CausalUtils ctx = frames.peek();
                ctx.assignValue(id.token.getText(), leftResult);
                return leftResult;

            // The current value is read and the right side is added. An Integer right side goes
            // through addInt, which keeps the stored type; a Double goes through addDouble, which
            // makes the result Double. Example: x = 2; x += 1.5 stores Double 3.5. A String right
            // side is rejected, so there is no string append.
            case PLUS_EQUALS_TOKEN:
                CausalUtils ctx2 = frames.peek();
                Object prefixResult = ctx2.getValue(id.token.getText(), true);
                Object updateResult;
                if(leftResult instanceof Integer)
                {
                    // Coerce prefix to handle doubles returned as ints
                    updateResult = addInt(prefixResult, ((Integer)leftResult).intValue());
                }
                else if(leftResult instanceof Double)
                {
                    updateResult = addDouble(prefixResult, ((Double)leftResult).doubleValue());
                }
                else
                {
                    throw new ExpressionException(new StringBuilder("Add/subtraction of [").append(leftResult).append("] not supported.").toString());
                }
                CausalUtils ctx3 = frames.peek();
                ctx3.assignValue(id.token.getText(), updateResult);
                return updateResult;
                
            // Subtraction reuses the add helpers with a negated right side: x = 10; x -= 3 calls
            // addInt(10, -3) and stores 7.
            case MINUS_EQUALS_TOKEN:
                CausalUtils ctx4 = frames.peek();
                 prefixResult = ctx4.getValue(id.token.getText(), true);
                if(leftResult instanceof Integer)
                {
                    // Coerce prefix to handle doubles returned as ints
                    updateResult = addInt(prefixResult, -((Integer)leftResult).intValue());
                }
                else if(leftResult instanceof Double)
                {
                    updateResult = addDouble(prefixResult, -((Double)leftResult).doubleValue());
                }
                else
                {
                    throw new ExpressionException(new StringBuilder("Add/subtraction of [").append(leftResult).append("] not supported.").toString());
                }
                CausalUtils ctx5 = frames.peek();
                ctx5.assignValue(id.token.getText(), updateResult);
                return updateResult;

        }

        // Other compound operators, such as *=, are reported with their kind.
        throw new ExpressionException(new StringBuilder("Assignment operator [").append(KindConverter.toKind(node.variable.getKind())).append("] not supported.").toString());        
    }

    @Override
    public final Object visit(EvidencePropagator node)
    {
        // If statement. The condition must evaluate to a non-null Boolean, since it is unboxed
        // directly. The result of the taken branch is returned as it is, so break, continue and
        // return markers reach the enclosing loop or block.
        Object result = node.left.accept(this);
        if( ((boolean)result) )
        {
            result = node.right.accept(this);
            return result;
        }

        // Without a fallback, a false condition yields no value and the enclosing block continues.
        if(node.fallback != null)       
        {
            return visit(node.fallback);            
        }

        return SharedEmptyExpression.instance;
    }

    @Override
    public final Object visit(IdentifierName node)
    {
        IdentifierName identifier = node;

        // The name is looked up from the innermost scope. Proxy types and namespaces are returned
        // as symbols so member access can use them, while variables are resolved to their current
        // value in the top frame.
        LocalSymbol symbol = scopes.peek().lookup(identifier.token.getText(), true);
        if(symbol instanceof NamedProxyType)
        {
            return symbol;
        }

        if(symbol instanceof NamespaceSymbol)
        {
            return symbol;
        }

        if(symbol instanceof VariableSymbol)
        {            
            CausalUtils ctx = frames.peek();
            return ctx.getValue(symbol.getName(), true);
        }

        // Any other kind of symbol cannot be used as a value and is reported here.
        throw new ExpressionException(new StringBuilder("Symbol type [").append(symbol).append("] not recognized.").toString());
    }

    private void checkTypeExists(Class type)
    {
        // Only the class's simple name is looked up. A class can be used only when a symbol of
        // that name is declared, and classes with the same simple name in different packages
        // cannot be told apart.
        LocalSymbol memberType = scopes.peek().lookup(type.getSimpleName(), false);
        if(memberType == null)
        {
            throw new ExpressionException(new StringBuilder("The target type [").append(type.getSimpleName()).append("] of a member access or invocation, not found in symbol table.  Only recognised targets are supported.").toString());
        }
    }


    @Override
    public final Object visit(MemberAccess node)
    {
        MemberAccess memberAccess = node;

        // Member access. A named proxy type gives static-style access on its class with no
        // instance. A namespace gives a nested symbol with no reflection. Other symbols and null
        // are rejected. Any other value gives instance access on its runtime class. A public
        // annotated field is read directly; otherwise a public method of that name becomes a
        // BoundMethod for visit(InvocationExpression).
        Object targetResult = memberAccess.target.accept(this);

        Object value = null;
        Class type;
        NamedProxyType targetType = targetResult instanceof NamedProxyType ? (NamedProxyType)targetResult : null;
        if(targetType != null)
        {
            type = targetType.getType();
        }
        else
        {
            NamespaceSymbol namespace = (targetResult instanceof NamespaceSymbol) ? (NamespaceSymbol)targetResult : null;
            if(namespace != null)
            {
                // Nested members are found by name in the namespace's member map, so chains such
                // as A.B resolve one step at a time and each step returns a symbol.
                LocalSymbol nested = namespace.getMembers().get(memberAccess.member.getToken().getText());
                if(nested != null)
                {
                    return nested;
                }

                throw new ExpressionException(new StringBuilder("Type or nested namesapce [").append(memberAccess.member.getToken().getText()).append("] not found.").toString());
            }

            LocalSymbol symbol = (targetResult instanceof LocalSymbol) ? (LocalSymbol)targetResult : null;
            if(symbol != null)
            {
                throw new ExpressionException(new StringBuilder("Member access not supported for symbol [").append(symbol).append("].").toString());
            }

            if(targetResult == null)
            {                
                throw new ExpressionException(new StringBuilder("Member access [").append(memberAccess.member.getToken().getText()).append("] attempted on null object.").toString());                    
            }

            // The value becomes the instance for a field read or a later invocation, and its
            // runtime class is what must be registered.
            value = targetResult;
            type = targetResult.getClass();
            
        }
        checkTypeExists(type);        


        Field field = null;
        try
        {
            // getField finds only public fields, inherited ones included. A missing field is not
            // an error; the search then moves on to methods.
            field = type.getField(memberAccess.member.getToken().getText());
        }
        catch(NoSuchFieldException e)
        {
            field = null;
        }

        if(field != null)
        {
            if(!hasExpressionMemberAnnotation(field.getAnnotations()))
            {
                throw noMemberError(field.getName(), field.getDeclaringClass());
            }

            try
            {                
                // value is null for proxy-type targets, which Field.get accepts only for static
                // fields.
                return field.get(value);
            }
            catch(IllegalAccessException e)
            {               
                throw new RuntimeException(e);                
            }
        }

        boolean methodFound = false;
        Method[] methods = type.getMethods();
        if(methods != null)
        {
            for(Method method : methods)
            {
                if(method.getName() == null ? memberAccess.member.getToken().getText() == null
                    : method.getName().equals(memberAccess.member.getToken().getText()))
                    {
                    methodFound = true;
                    break;
                }                            
            }
        }

        // Only the name is checked here. Overload choice, argument matching and the annotation
        // check on methods are all deferred to visit(InvocationExpression).
        if(methodFound)
        {
            // Captures the class, the instance (null for proxy types) and the member token for the
            // invocation that follows.
            return new BoundMethod(type, value, memberAccess.member);
        }

        throw noMemberError(memberAccess.member.getToken().getText(), type);        
    }

    /**
     * Builds, but does not throw, the same message for members that are missing and members
     * without the annotation.
     */
    private static ExpressionException noMemberError(String name, Class type)
    {
        return new ExpressionException(new StringBuilder("No method or field [").append(name).append("] found on [").append(type.getSimpleName()).append("].").toString());    
    }

    /**
     * Simple class name of a non-null value, e.g. "Integer" for 5; null is rejected with a
     * NullPointerException.
     */
    private static String typeNameOf(Object value)
    {
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        return value.getClass().getSimpleName();                
    }


    /**
     * Chooses the declared variable's type symbol and requires the initial value to match it
     * exactly. For var, the type comes from the value: Integer gives int, Double gives double,
     * Boolean gives bool, String gives string, and any other class is looked up by its simple
     * name. Null is not allowed with var.
     */
    private static LocalSymbol resolveDeclaredType(ExpressionNode declType, Object initialValue, Scope scope, boolean implicit)
    {
        // Check types such as var, int, bool, etc
        IdentifierName id = declType instanceof IdentifierName ? (IdentifierName)declType : null;
        if(id != null && id.token.getText() != null && id.token.getText().equals("var"))
        {
            // Var declaration
            if(initialValue instanceof Integer)
            {
                return scope.lookup("int", true);                
            }
            if(initialValue instanceof Double)
            {
                return scope.lookup("double", true);
            }

            if(initialValue instanceof Boolean)
            {
                return scope.lookup("bool", true);
            }
            if(initialValue instanceof String)
            {
                return scope.lookup("string", true); 
            }

            if(initialValue == null)
            {
                throw new ExpressionException("Cannot assign null to var declaration.");
            }

            // No predefined
            return scope.lookup(typeNameOf(initialValue), true);                
        }

        if(id != null)
        {
            // For a named type, only the name is compared with the value's simple class name.
            // Double x = 2.5 passes because the value's class is named Double, while a null
            // initial value skips the check.
            LocalSymbol type = scope.lookup(id.token.getText(), true);
            if(initialValue != null)
            {
                if(!(typeNameOf(initialValue) == null ? id.token.getText() == null : typeNameOf(initialValue).equals(id.token.getText())))
                {
                    throwImplicitCast(id.token.getText(), initialValue.toString());
                }                    
            }
            return type;
        }
        NotExpression predef = declType instanceof NotExpression ? (NotExpression)declType : null;
        if(predef != null)
        {
            switch (KindConverter.toKind(predef.operand.getKind()))
            {
                // The predefined types allow no widening: int x = 2.0 and double x = 2 both fail,
                // because the runtime class must be exactly Integer or Double.
                case INT_KEYWORD:
                    if(initialValue == null)
                    {
                        throw new IllegalStateException("int cannot be initialized to null.");
                    }

                    LocalSymbol intType = scope.lookup("int", true);
                    if(!(initialValue instanceof Integer))
                    {
                        throwImplicitCast("int", initialValue);
                    }

                    return intType;
                case DOUBLE_KEYWORD:
                    if(initialValue == null)
                    {
                        throw new IllegalStateException("double cannot be initialized to null.");
                    }
                    LocalSymbol doubleType = scope.lookup("double", true);
                    if(!(initialValue instanceof Double))
                    {
                        throwImplicitCast("double", initialValue);
                    }
                    return doubleType;
                case BOOL_KEYWORD:
                    if(initialValue == null)
                    {
                        throw new IllegalStateException("bool cannot be initialized to null.");
                    }
                    LocalSymbol boolType = scope.lookup("bool", true);
                    if(!(initialValue instanceof Boolean))
                    {
                        throwImplicitCast("bool", initialValue);
                    }
                    return boolType;
                case STRING_KEYWORD:
                    // string is the only predefined type that accepts a null initial value.
                    LocalSymbol stringType = scope.lookup("string", true);
                    if(initialValue != null && !(initialValue instanceof String))
                    {
                        throwImplicitCast("string", initialValue);
                    }
                    return stringType;                
            }

            // Other predefined keywords, such as float, cannot be used in declarations.
            throw new ExpressionException(new StringBuilder("Predefined type [").append(KindConverter.toKind(predef.operand.getKind())).append("] not supported.").toString());
        }        

        // The declared type was neither an identifier nor a predefined keyword.
        throw new ExpressionException(new StringBuilder("GetTypeSymbol failed for ").append(initialValue).toString());        
    }

    /**
     * Always throws, and throws UnsupportedOperationException rather than ExpressionException.
     * value must be non-null because toString is called on it; callers check for null first or
     * pass a string.
     */
    private static void throwImplicitCast(String typeName, Object value)
    {
        throw new UnsupportedOperationException(new StringBuilder("Implicit cast not currently supported in variable declarations. Identifier [").append(typeName).append("], initial value [").append(value.toString()).append("]").toString());            
    }

    @Override
    public final Object visit(LocalDeclarationStatement node)
    {
        // Local declaration statement. Keyword and modifier forms are rejected before anything is
        // evaluated.
        if(node.awaitKeyword != null)
        {
            throw new ExpressionException("await keyword not supported");
        }

        if(node.usingKeyword != null)
        {
            throw new ExpressionException("using keyword not supported");
        }

        if(new NodeChain<Token>(node.modifiers).size() > 0)
        {
            throw new ExpressionException("Local variable declaration modifiers not supported.");
        }
        
        declareVariables(node.declaration);

        // Returns the no-value marker so that evaluateBlock moves on to the next statement.
        return new SharedEmptyExpression();
               
    }



    /**
     * Declares one variable. The initializer is evaluated before the name is declared, so the
     * variable is not in scope within its own initializer. The symbol goes into the top scope and
     * the value into the top frame, so a declaration inside a for loop or block disappears when
     * that scope is popped.
     */
    private void declareVariables(ExpressionSyntax variableDeclaration)
    {
        // With at most one declarator allowed, the loop below runs zero or one time.
        if(variableDeclaration.getDeclarators().size() > 1)
        {
            throw new ExpressionException("Multi-variable declarations not supported.");
        }

        ExpressionNode type = variableDeclaration.type;

        for(int i = 0; i < variableDeclaration.getDeclarators().size(); i++)
        {
            SyntaxNode vd = variableDeclaration.getDeclarators().get(i);
            // A declarator carrying a non-empty argument list is rejected.
            if(vd.argumentList != null && vd.argumentList.getItems().size() > 0)
            {
                throw new ExpressionException("Variable declaration argument lists not supported.");
            }

            Token variableName = vd.identifier;
            // Every variable must be initialized, because its type is checked against the initial
            // value.
            if(vd.initializer == null)
            {
                throw new ExpressionException("Uninitialized variables not supported.");
            }
            WrappedStatement expressionToEvaluate = vd.initializer;
            Object initialValue = expressionToEvaluate.operand.accept(this);

            LocalSymbol resolvedType = resolveDeclaredType(type, initialValue, scopes.peek(), true);
 
            scopes.peek().declare(new VariableSymbol(variableName.getText(), resolvedType));

            frames.peek().defineValue(variableName.getText(), initialValue);
        }
    }
    /**
     * Per-argument grades for overload matching, numbered from INCOMPATIBLE (1) up to EXACT (5).
     * Selection drops any candidate with an INCOMPATIBLE argument and uses the EXACT count to
     * break ties.
     */
    static final class ArgumentMatch
    {
        public static final int INCOMPATIBLE = 1;
        public static final int PROMOTION = 2;
        public static final int ASSIGNABLE = 3;
        public static final int NULL_ARGUMENT = 4;
        public static final int EXACT = 5;
    }

    /**
     * A compatible overload together with its per-argument grades. The constructor tallies each
     * grade and throws on INCOMPATIBLE or unknown codes, so callers must drop incompatible
     * candidates before building one.
     */
    static final class MethodCandidate
    {
        public MethodCandidate(Method method, int[] matchKinds)
        {
            this.method = method;
            this.matchKinds = matchKinds;

            for(int x : matchKinds)
            {
                switch(x)
                {
                    case ArgumentMatch.INCOMPATIBLE:
                        throw new IllegalStateException();
                    case ArgumentMatch.EXACT:
                        exactCount++;
                        break;
                    case ArgumentMatch.ASSIGNABLE:
                        assignableCount++;
                        break;
                    case ArgumentMatch.NULL_ARGUMENT:
                        nullCount++;
                        break;
                    case ArgumentMatch.PROMOTION:
                        promotionCount++;
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }                
            }            
        }
        private Method method;
        /**
         * The array passed in is kept and returned by getMatchKinds without a copy.
         */
        private int[] matchKinds;
        /**
         * Equals matchKinds.length only when every argument matched exactly; that includes the
         * zero-argument case, where both are zero.
         */
        private int exactCount;
        private int assignableCount;
        private int nullCount;
        private int promotionCount;

        public final Method getMethod()
        {
            return method;
        }

        public final int[] getMatchKinds()
        {
            return matchKinds;
        }

        /**
         * Used by visit(InvocationExpression) to find the all-exact candidate when several
         * overloads survive.
         */
        public final int getExactCount(){
		    return exactCount;
	    }
    }
}
