/*
 * Evaluates a parsed syntax tree directly, as a visitor that returns each node's runtime value as
 * a plain Java object. Two stacks move together: call-stack scopes hold variable values, and
 * symbol tables record which names are types, namespace groups or variables. pushScope and
 * popScope keep the two stacks in step. Statements with no value yield DefaultInstance, while
 * BreakSignal, ContinueSignal and ValueResult travel outward until a loop, switch or block handles
 * them. Member access and calls are resolved by reflection, but only on classes whose simple name
 * is registered and only for members carrying an annotation named ExpressionMemberPresent.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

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
 * Interprets expression syntax.
 */
final class ExpressionInterpreter extends SyntaxVisitor<Object>
{
	/**
	 * Variable values, one CallStackScope per nested scope. The top entry is the current scope,
	 * used by every read and write of a variable.
	 */
	private CallStack scopes = new CallStack();
	/**
	 * Symbol tables that run parallel to the scopes. Each pushScope adds one entry to both stacks,
	 * so their depths match. A name is resolved here first, and only then is a variable's value
	 * fetched from the scopes.
	 */
	private Stack<SymbolTable> symbolTables = new Stack<SymbolTable>();

	public ExpressionInterpreter()
	{
		// Registers only the built-in primitive names and the DoubleProxy type, with no extra
		// globals.
		this(null);
	}

	public ExpressionInterpreter(List<Labeled> globalSymbols)
	{
		// The global scope is opened first so that both stacks are non-empty for every later peek.
		pushScope("Global", ScopeKind.GLOBAL);

		// The four primitive names are what getTypeSymbol looks up when it checks declarations and
		// infers var.
		SymbolTable st = symbolTables.peek();
		st.add(new PrimitiveTypeSymbol("int"));
		st.add(new PrimitiveTypeSymbol("double"));
		st.add(new PrimitiveTypeSymbol("bool"));
		st.add(new PrimitiveTypeSymbol("string"));

		// DoubleProxy is registered under two names, so either "Double" or "DoubleProxy" resolves
		// to the same class. checkTypeExists matches on the simple class name, so the
		// "DoubleProxy" entry lets member access on DoubleProxy objects pass that check.
		st.add(new TypeEntry("DoubleProxy", DoubleProxy.class));
		st.add(new TypeEntry("Double", DoubleProxy.class));

		// A null list adds no globals. The caller's symbols are added after the built-ins, in list
		// order.
		if (globalSymbols != null)
		{
			for (Labeled s : globalSymbols)
			{
				st.add(s);
			}
		}
	}

	@Override
	protected final Object visitDefault(NodeBase node)
	{
		// Any syntax kind without an override in this class ends here with an ExpressionException
		// naming the node.
		throw new ExpressionException("Expressions do not currently support syntax kind [" + node.describe() + "].");
	}

	@Override
	public final Object visitVariableDeclaration(VariableDeclarationSyntax node)
	{
		declareVariables(node);
		// DefaultInstance marks "no value", which lets evaluateBlock move on to the next
		// statement.
		return DefaultInstance.INSTANCE;
	}

	@Override
	public final Object visitLiteralExpression(LiteralExpressionSyntax node)
	{
		return node.token.getValue();
	}

	@Override
	public final Object visitPredefinedType(PredefinedTypeSyntax node)
	{
		// Only the double keyword maps to a value, DoubleProxy.INSTANCE. Member access then treats
		// it as an ordinary object, so double.Name(...) reflects on the proxy's class.
		switch (KindConverter.toTokenKind(node.keyword.getRawKind()))
		{
			case DOUBLE_KEYWORD:
				return DoubleProxy.INSTANCE;

			default:
				throw new ExpressionException("Member access on predefined type [" + node.keyword + "] not supported.");
		}
	}

	@Override
	public final Object visitIfStatement(IfStatementSyntax node)
	{
		// The condition's value is cast directly, so it must evaluate to a Boolean.
		if ((Boolean)node.condition.accept(this))
		{
			// The branch's result is passed back unchanged, including any BreakSignal,
			// ContinueSignal or ValueResult, so the enclosing loop or block can act on it.
			return node.statement.accept(this);
		}
		else
		{
			if (node.elseClause != null)
			{
				return visitElseClause(node.elseClause);
			}
			else
			{
				return DefaultInstance.INSTANCE;
			}
		}
	}

	@Override
	public final Object visitParenthesizedExpression(ParenthesizedExpressionSyntax node)
	{
		return node.expression.accept(this);
	}

	@Override
	public final Object visitExpressionStatement(ExpressionStatementSyntax node)
	{
		// The value is discarded so that an expression statement such as x++ does not end the
		// enclosing block early.
		node.expression.accept(this);
		return DefaultInstance.INSTANCE;
	}

	@Override
	public final Object visitPostfixUnaryExpression(PostfixUnaryExpressionSyntax syntax)
	{
		// The operand is evaluated first. For an identifier this just reads the variable, and the
		// value is read again below through the scope.
		syntax.operand.accept(this);
		switch (KindConverter.toTokenKind(syntax.operator.getRawKind()))
		{
			case MINUS_MINUS_TOKEN:
			case PLUS_PLUS_TOKEN:
			{
				// Only a plain identifier can be written back. Any other operand falls through to
				// the error below.
				if (syntax.operand instanceof IdentifierNameSyntax)
				{
					// lookup variable
					final IdentifierNameSyntax id = (IdentifierNameSyntax)syntax.operand;
					CallStackScope s1 = scopes.peek();
					// The lookup also searches parent scopes. For example, with i holding 3, i++
					// stores 4 in i and yields 3.
					Object oldValue = s1.lookup(id.identifier.getValueText(), true);

					int add;
					if (KindConverter.toTokenKind(syntax.operator.getRawKind()) == TokenKind.PLUS_PLUS_TOKEN)
					{
						add = 1;
					}
					else if (KindConverter.toTokenKind(syntax.operator.getRawKind()) == TokenKind.MINUS_MINUS_TOKEN)
					{
						add = -1;
					}
					else
					{
						throw new IllegalStateException();
					}

					// addIntegral keeps the boxed kind, so an Integer stays Integer, a Double
					// stays Double and a Float stays Float.
					Object newValue = addIntegral(oldValue, add);
					scopes.peek().assign(id.identifier.getValueText(), newValue);

					// postfix operators evaluate to the value before the change
					return oldValue;
				}

				throw new ExpressionException("The operand of an increment or decrement operator must be a variable.");
			}

			default:
				throw new ExpressionException("Expressions do not currently support postfix unary expressions of kind [" + syntax.describe() + "].");
		}
	}

	/**
	 * Adds an int delta and keeps the value's boxed kind. For example, Integer 5 with -1 gives
	 * Integer 4, and Double 2.5 with 1 gives Double 3.5. Any other type, including null, fails the
	 * instanceof checks and raises an ExpressionException.
	 */
	private static Object addIntegral(Object value, int delta)
	{
		if (value instanceof java.lang.Double)
		{
			return (java.lang.Double)value + delta;
		}
		else if (value instanceof java.lang.Integer)
		{
			return (java.lang.Integer)value + delta;
		}
		else if (value instanceof java.lang.Float)
		{
			return (java.lang.Float)value + delta;
		}

		throw new ExpressionException("Addition/subtraction not supported on [" + value + "]");
	}

	/**
	 * The delta here is a double, so an Integer or Float value is widened. For example, Integer 2
	 * plus 0.5 gives Double 2.5.
	 */
	private static Object addFloating(Object value, double delta)
	{
		if (value instanceof java.lang.Double)
		{
			return (java.lang.Double)value + delta;
		}
		else if (value instanceof java.lang.Integer)
		{
			return (java.lang.Integer)value + delta;
		}
		else if (value instanceof java.lang.Float)
		{
			return (java.lang.Float)value + delta;
		}

		throw new ExpressionException("Addition/subtraction not supported on [" + value + "]");
	}

	/**
	 * Pushes one call-stack scope and one symbol table, each parented to the current top so that
	 * lookups can fall back outward. The first call, from the constructor, finds both stacks empty
	 * and gives them no parent.
	 */
	private void pushScope(String name, int scopeKind)
	{
		CallStackScope parent = null;
		if (scopes.size() > 0)
		{
			parent = scopes.peek();
		}
		CallStackScope s1 = new CallStackScope(name, scopeKind, parent);
		scopes.push(s1);

		SymbolTable parentSymbolTable = null;
		if (symbolTables.size() > 0)
		{
			parentSymbolTable = symbolTables.peek();
		}
		SymbolTable st = new SymbolTable(name, parentSymbolTable);
		symbolTables.push(st);
	}

	/**
	 * Pops a scope and its symbol table together. The kind check catches a pop that does not match
	 * what was pushed, for example popping BLOCK while FOR is on top.
	 */
	private void popScope(int scopeKind)
	{
		CallStackScope scope = scopes.pop();
		if (scope.getKind() != scopeKind)
		{
			throw new IllegalStateException();
		}

		symbolTables.pop();
	}

	@Override
	public final Object visitBlock(BlockSyntax node)
	{
		// Each block gets its own scope, so variables declared inside it disappear when the block
		// ends.
		pushScope("Block", ScopeKind.BLOCK);

		// With requireValue false, a block that runs off its end yields DefaultInstance instead of
		// throwing.
		Object o = evaluateBlock(new SyntaxList<StatementSyntax>(node.statements), false);

		popScope(ScopeKind.BLOCK);
		return o;
	}

	/**
	 * Runs the statements in order and returns the first result that is not a DefaultInstance,
	 * such as a BreakSignal, ContinueSignal or ValueResult. If none appears, it throws when
	 * requireValue is set; switch sections use this to demand a break or return. An empty list
	 * behaves the same as running off the end.
	 */
	private Object evaluateBlock(SyntaxList<StatementSyntax> statements, boolean requireValue)
	{
		for (StatementSyntax statement : statements)
		{
			final Object o = statement.accept(this);
			if (!(o instanceof DefaultInstance))
			{
				return o;
			}
		}

		if (requireValue)
		{
			throw new ExpressionException("Block did not return a value");
		}

		return new DefaultInstance();
	}

	@Override
	public final Object visitForStatement(ForStatementSyntax node)
	{
		// The FOR scope holds the loop variable, so the condition, body and incrementors can see
		// it but code after the loop cannot.
		pushScope("For", ScopeKind.FOR);

		// the scope is only popped when no exception was thrown
		boolean failed = false;
		try
		{
			if (node.declaration != null)
			{
				// The declaration goes straight to visitVariableDeclaration, so its variable lands
				// in the FOR scope just pushed.
				Object o = visitVariableDeclaration(node.declaration);
				if ((o instanceof DefaultInstance) == false)
				{
					throw new ExpressionException("Unexpected return value from variable declaration in for loop initializer.");
				}
			}

			// Expression initializers, such as i = 0 without a declaration, run once in order
			// after the declaration.
			for (int i = 0; i < node.getInitializers().count(); i++)
			{
				ExpressionNode exp = (ExpressionNode)node.getInitializers().getNodeAt(i);
				exp.accept(this);
			}

			while (true)
			{
				// A missing condition is rejected on the first pass instead of looping forever.
				if (node.condition == null)
				{
					throw new ExpressionException("Missing condition in for loop not supported.");
				}
				Object cond = node.condition.accept(this);
				if ((cond instanceof java.lang.Boolean) == false)
				{
					throw new ExpressionException("For loop condition must return a bool.");
				}

				// A false condition ends the loop. For example, for (int i = 0; i < 2; i++) runs
				// the body for 0 and 1 and stops when i is 2.
				if ((java.lang.Boolean)cond == false)
				{
					break;
				}

				Object o2;
				// DefaultInstance and ContinueSignal both go on to the incrementors. BreakSignal
				// leaves the loop, and a ValueResult from a return propagates out at once.
				if ((o2 = node.statement.accept(this)) instanceof DefaultInstance)
				{
					// fallthrough
				}
				else if (o2 instanceof BreakSignal)
				{
					break;
				}
				else if (o2 instanceof ContinueSignal)
				{
					// fallthrough
				}
				else if (o2 instanceof ValueResult)
				{
					// The finally block still pops the FOR scope on this early return, because no
					// exception was raised.
					return o2;
				}
				else
				{
					throw new ExpressionException("Non void/break loop statement not supported.");
				}

				// Incrementors run after every completed body pass, including after a continue.
				for (int i = 0; i < node.getIncrementors().count(); i++)
				{
					ExpressionNode exp = (ExpressionNode)node.getIncrementors().getNodeAt(i);
					exp.accept(this);
				}
			}
		}
		catch (Exception ex)
		{
			failed = true;
			throw ex;
		}
		finally
		{
			if (!failed)
			{
				popScope(ScopeKind.FOR);
			}
		}

		// Reached after a break or when the condition turns false.
		return DefaultInstance.INSTANCE;
	}

	@Override
	public final Object visitBreakStatement(BreakStatementSyntax node)
	{
		// Break and continue return shared singletons. Loops and switch sections recognise them
		// with instanceof.
		return BreakSignal.INSTANCE;
	}

	@Override
	public final Object visitContinueStatement(ContinueStatementSyntax node)
	{
		return ContinueSignal.INSTANCE;
	}

	@Override
	public final Object visitReturnStatement(ReturnStatementSyntax node)
	{
		// Wrapping the value lets it pass through evaluateBlock and loops and be told apart from
		// break and continue.
		return new ValueResult(node.expression.accept(this));
	}

	@Override
	public final Object visitWhileStatement(WhileStatementSyntax node)
	{
		throw new ExpressionException("While statement not supported.");
	}

	@Override
	public final Object visitElseClause(ElseClauseSyntax node)
	{
		return node.statement.accept(this);
	}

	@Override
	public final Object visitCaseSwitchLabel(CaseSwitchLabelSyntax node)
	{
		// A case label evaluates to its constant, which visitSwitchStatement compares with the
		// switch value.
		return node.value.accept(this);
	}

	@Override
	public final Object visitSwitchSection(SwitchSectionSyntax node)
	{
		// With requireValue true, a section must end in a break or return; running off its end
		// throws.
		return evaluateBlock(new SyntaxList<StatementSyntax>(node.statements), true);
	}

	/**
	 * Maps a section's outcome to the switch's result. Break becomes DefaultInstance so the
	 * enclosing block carries on, a ValueResult from a return passes outward, and continue is
	 * refused.
	 */
	private static Object switchLabelResult(Object returnValue)
	{
		if (returnValue instanceof DefaultInstance)
		{
			throw new ExpressionException("Unexpected void return value from switch label section.");
		}

		if (returnValue instanceof BreakSignal)
		{
			return DefaultInstance.INSTANCE;
		}

		if (returnValue instanceof ContinueSignal)
		{
			throw new ExpressionException("Continue statement not supported in switch section.");
		}

		if (returnValue instanceof ValueResult)
		{
			return returnValue;
		}

		throw new ExpressionException("Switch label return value [" + returnValue + "] not supported.");
	}

	@Override
	public final Object visitPrefixUnaryExpression(PrefixUnaryExpressionSyntax node)
	{
		// The operand is always evaluated first, then the operator dispatches on the operand's
		// boxed type.
		Object result = node.operand.accept(this);

		switch (KindConverter.toTokenKind(node.operator.getRawKind()))
		{
			case MINUS_TOKEN:
			{
				if (result instanceof java.lang.Integer)
				{
					// Negating an Integer wraps on overflow, so negating Integer.MIN_VALUE yields
					// Integer.MIN_VALUE again.
					return -(java.lang.Integer)result;
				}
				else if (result instanceof java.lang.Double)
				{
					return -(java.lang.Double)result;
				}
				else if (result instanceof java.lang.Float)
				{
					return -(java.lang.Float)result;
				}

				throw new ExpressionException("Unary minus operator not support on type [" + result + "].");
			}

			case PLUS_TOKEN:
			{
				if (result instanceof java.lang.Integer)
				{
					// Unary plus unboxes and reboxes the operand, giving the same value and the
					// same type.
					return +(java.lang.Integer)result;
				}
				else if (result instanceof java.lang.Double)
				{
					return +(java.lang.Double)result;
				}
				else if (result instanceof java.lang.Float)
				{
					return +(java.lang.Float)result;
				}

				throw new ExpressionException("Unary plus operator not supported on type [" + result + "].");
			}

			case EXCLAMATION_TOKEN:
			{
				if (result instanceof java.lang.Boolean)
				{
					// The ! operator applies only to a Boolean; numbers are not treated as truth
					// values.
					return !(java.lang.Boolean)result;
				}

				throw new ExpressionException("Unary exclamation operator not support on type [" + result + "].");
			}

			default:
				throw new ExpressionException("Unary prefix operator [" + node.operator.describe() + "] not supported");
		}
	}

	@Override
	public final Object visitSwitchStatement(SwitchStatementSyntax node)
	{
		// The switch value is evaluated once, before any label.
		final Object switchValue = node.expression.accept(this);

		SyntaxList<SwitchSectionSyntax> slist = new SyntaxList<SwitchSectionSyntax>(node.sections);

		// Sections and their labels are scanned in source order. The first match runs only its own
		// section, with no fallthrough into later sections.
		for (SwitchSectionSyntax section : slist)
		{
			for (SwitchLabelNode label : new SyntaxList<SwitchLabelNode>(section.labels))
			{
				// A default label is taken as soon as the scan reaches it. For example, in switch
				// (2) { default: ... case 2: ... } the default section runs.
				if (label instanceof DefaultLabelSyntax)
				{
					return switchLabelResult(visitSwitchSection(section));
				}

				Object o2 = label.accept(this);

				// Whether a label matches is decided by CallStackScope.valuesEqual.
				if (CallStackScope.valuesEqual(o2, switchValue))
				{
					Object o3 = visitSwitchSection(section);
					return switchLabelResult(o3);
				}
			}
		}

		// When no label matches and there is no default, the switch yields no value and execution
		// continues.
		return DefaultInstance.INSTANCE;
	}

	@Override
	public final Object visitConditionalExpression(ConditionalExpressionSyntax node)
	{
		// Only the chosen branch is evaluated, so side effects in the other branch never happen.
		Object o1 = node.condition.accept(this);
		if ((o1 instanceof java.lang.Boolean) == false)
		{
			throw new ExpressionException("Conditional expression returned [" + o1 + "] instead of a Boolean result");
		}
		Boolean b1 = (java.lang.Boolean)o1;

		if (b1)
		{
			return node.whenTrue.accept(this);
		}

		return node.whenFalse.accept(this);
	}

	@Override
	public final Object visitInvocationExpression(InvocationExpressionSyntax node)
	{
		// All arguments are evaluated left to right before the target expression, so their side
		// effects come first.
		final Object[] argValues = new Object[node.argumentList.getArguments().count()];
		final Class<?>[] argTypes = new Class<?>[argValues.length];

		for (int i = 0; i < argValues.length; i++)
		{
			ArgumentSyntax argument = (ArgumentSyntax)node.argumentList.getArguments().getNodeAt(i);

			argValues[i] = argument.expression.accept(this);

			// boxed values are matched against primitive parameter types
			if (argValues[i] != null)
			{
				// Only Double, Float, Integer and Boolean are mapped to primitive classes. For
				// example, the argument 3 yields int.class, which exactly matches an int
				// parameter. A null argument leaves argTypes[i] null.
				argTypes[i] = argValues[i].getClass();

				if (argTypes[i] == java.lang.Double.class)
				{
					argTypes[i] = double.class;
				}
				else if (argTypes[i] == java.lang.Float.class)
				{
					argTypes[i] = float.class;
				}
				else if (argTypes[i] == java.lang.Integer.class)
				{
					argTypes[i] = int.class;
				}
				else if (argTypes[i] == Boolean.class)
				{
					argTypes[i] = boolean.class;
				}
			}
		}

		// A callable target must be a BoundMember, which visitMemberAccessExpression returns for a
		// name that matches a public method.
		final Object target = node.expression.accept(this);
		if (target instanceof BoundMember)
		{
			final BoundMember boundMember = (BoundMember)target;

			// The bound class must again be a registered type before any method is searched.
			checkTypeExists(boundMember.getType());

			final String name = boundMember.getNameNode().getIdentifier().getValueText();

			Class<?> thisClass = boundMember.getType();

			Method candidateMethod = null;
			List<MethodCandidate> candidates = new ArrayList<MethodCandidate>();
			// getMethods lists the public methods, including inherited ones. Each method with the
			// right name and parameter count is scored argument by argument.
			for (Method method : thisClass.getMethods())
			{
				Parameter[] parms = method.getParameters();

				if (((method.getName() == null) ? (name == null) : method.getName().equals(name)) && (parms.length == argTypes.length))
				{
					final MatchKind[] matchTypes = new MatchKind[argTypes.length];

					// This flag stays true only while every argument is compatible; a single
					// INCOMPATIBLE argument drops the method.
					boolean bypassNeedsMatch = true;

					Class<?>[] params = method.getParameterTypes();
					for (int i = 0; i < argTypes.length; i++)
					{
						// a null argument only matches a reference parameter
						final Class<?> methodParameter = params[i];
						final Class<?> argumentType = argTypes[i];

						final MatchKind match;
						// A null argumentType means the argument's value was null.
						if (argumentType == null)
						{
							if (methodParameter.isPrimitive() == false)
							{
								match = MatchKind.NULL_ARG;
							}
							else
							{
								match = MatchKind.INCOMPATIBLE;
							}
						}
						else if ((argumentType == null) ? (methodParameter == null) : argumentType.equals(methodParameter))
						{
							match = MatchKind.EXACT;
						}
						else if (methodParameter.isAssignableFrom(argumentType))
						{
							match = MatchKind.ASSIGNABLE;
						}
						else if (((argumentType == null) ? (int.class == null) : argumentType.equals(int.class)) && ((methodParameter == null) ? (double.class == null) : methodParameter.equals(double.class)))
						{
							// numeric arguments may be promoted to wider numeric parameters
							match = MatchKind.NUMERIC;
						}
						else if (((argumentType == null) ? (int.class == null) : argumentType.equals(int.class)) && ((methodParameter == null) ? (java.lang.Double.class == null) : methodParameter.equals(java.lang.Double.class)))
						{
							match = MatchKind.NUMERIC;
						}
						else if (((argumentType == null) ? (java.lang.Integer.class == null) : argumentType.equals(java.lang.Integer.class)) && ((methodParameter == null) ? (java.lang.Double.class == null) : methodParameter.equals(java.lang.Double.class)))
						{
							match = MatchKind.NUMERIC;
						}
						else if (((argumentType == null) ? (int.class == null) : argumentType.equals(int.class)) && ((methodParameter == null) ? (float.class == null) : methodParameter.equals(float.class)))
						{
							match = MatchKind.NUMERIC;
						}
						else if (((argumentType == null) ? (float.class == null) : argumentType.equals(float.class)) && ((methodParameter == null) ? (double.class == null) : methodParameter.equals(double.class)))
						{
							match = MatchKind.NUMERIC;
						}
						else
						{
							match = MatchKind.INCOMPATIBLE;
						}

						matchTypes[i] = match;
						if (matchTypes[i] == MatchKind.INCOMPATIBLE)
						{
							bypassNeedsMatch = false;
						}
					}

					if (bypassNeedsMatch)
					{
						candidates.add(new MethodCandidate(method, matchTypes));
					}
				}
			}

			// A single candidate is used whatever its match kinds are. With several, the first
			// candidate in getMethods order whose arguments are all EXACT wins; otherwise the call
			// is ambiguous. For example, f(int) and f(double) called with 3 resolves to f(int).
			if (candidates.size() > 0)
			{
				if (candidates.size() == 1)
				{
					// only one match
					candidateMethod = candidates.get(0).getMethod();
				}
				else
				{
					// ambiguity, resolve to the first candidate whose arguments all match exactly
					MethodCandidate c = null;
					for (MethodCandidate candidate : candidates)
					{
						if (candidate.getExactCount() == candidate.getMatchKinds().length)
						{
							c = candidate;
							break;
						}
					}

					if (c != null)
					{
						candidateMethod = c.getMethod();
					}
					else
					{
						throw new ExpressionException("Multiple matching methods found [" + name + "]. Try casting to the exact types required.");
					}
				}

				try
				{
					Method method = candidateMethod;

					// A method without the ExpressionMemberPresent annotation is reported with the
					// same message as a missing member.
					if (!hasExpressionMemberAnnotation(method.getAnnotations()))
					{
						throw memberNotFound(method.getName(), boundMember.getType());
					}

					// Static access through a TypeEntry binds a null target, which invoke ignores
					// for static methods.
					return method.invoke(boundMember.getTarget(), argValues);
				}
				catch (InvocationTargetException ex)
				{
					// A RuntimeException thrown by the called method reaches the caller unwrapped,
					// so an ExpressionException raised inside a member keeps its type. Checked
					// exceptions are wrapped in a RuntimeException.
					if (ex.getTargetException() instanceof RuntimeException)
					{
						throw (RuntimeException)ex.getTargetException();
					}
					if (ex.getCause() instanceof RuntimeException)
					{
						throw (RuntimeException)ex.getCause();
					}
					throw new RuntimeException(ex);
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}

			// build arg list
			List<String> names = new ArrayList<String>();
			// The argument types are listed by simple name for the error, for example
			// (int,String,null).
			for (Class<?> argType : argTypes)
			{
				names.add(argType == null ? "null" : argType.getSimpleName());
			}

			String argList = String.join(",", names);

			throw new ExpressionException("Method [" + boundMember.getType().getSimpleName() + "." + boundMember.getNameNode().getIdentifier().getValue() + "] that accepts the arguments (" + argList + ") not found.");
		}
		else
		{
			// Any target other than a BoundMember is an error. The message prefers the symbol's
			// own name for types and namespace groups.
			String name = null;
			if (target == null)
			{
				name = "(null)";
			}
			else
			{
				name = target.toString();
			}
			if (target instanceof TypeEntry)
			{
				TypeEntry t = (TypeEntry)target;
				name = t.getName();
			}
			else if (target instanceof NamedTypeGroup)
			{
				NamedTypeGroup tg = (NamedTypeGroup)target;
				name = tg.getName();
			}

			throw new ExpressionException("Cannot invoke [" + name + "] directly.  Are you missing .MethodName ?");
		}
	}

	/**
	 * Matches only the annotation's simple name, so an annotation type named
	 * ExpressionMemberPresent in any package qualifies. getAnnotations reports only annotations
	 * retained at runtime.
	 */
	private static boolean hasExpressionMemberAnnotation(Annotation[] annotations)
	{
		for (Annotation annotation : annotations)
		{
			if (annotation.annotationType().getSimpleName() != null)
			{
				if (annotation.annotationType().getSimpleName().equals("ExpressionMemberPresent"))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Package-private way to set a variable in the current top scope without evaluating any
	 * syntax.
	 */
	final void setVariable(String name, Object value)
	{
		CallStackScope scope = scopes.peek();
		scope.assign(name, value);
	}

	@Override
	public final Object visitIdentifierName(IdentifierNameSyntax node)
	{
		// Names resolve through the symbol table first. Only a TextValue entry marks a variable,
		// and its value then comes from the call stack.
		final SymbolTable st = symbolTables.peek();

		final Labeled typeSymbol = st.lookup(node.identifier.getValueText(), true);

		// Type and namespace symbols are returned as they are, so that member access can reflect
		// on them.
		if (typeSymbol instanceof TypeEntry)
		{
			return typeSymbol;
		}

		if (typeSymbol instanceof NamedTypeGroup)
		{
			return typeSymbol;
		}
		else if (typeSymbol instanceof TextValue)
		{
			CallStackScope s = scopes.peek();
			return s.lookup(typeSymbol.getName(), true);
		}

		throw new ExpressionException("Symbol type [" + typeSymbol + "] not recognized.");
	}

	@Override
	public final Object visitMemberAccessExpression(MemberAccessExpressionSyntax node)
	{
		// The left side is evaluated first. Its runtime kind selects static access (TypeEntry), a
		// namespace step (NamedTypeGroup) or instance access.
		final Object obj = node.expression.accept(this);
		final Object targetObject;

		final Class<?> domainClass;
		if (obj instanceof TypeEntry)
		{
			// static member access on a registered type
			final TypeEntry symbol = (TypeEntry)obj;
			domainClass = symbol.getType();
			targetObject = null;
		}
		else if (obj instanceof NamedTypeGroup)
		{
			NamedTypeGroup target = (NamedTypeGroup)obj;
			// A namespace group hands back its nested member directly. For example, in A.B, where
			// B is among A's members, B's symbol becomes the target of the next access.
			Map members = target.getMembers();

			Labeled member = (Labeled)members.get(node.name.getIdentifier().getValueText());
			if (member != null)
			{
				return member;
			}

			throw new ExpressionException("Type or nested namesapce [" + node.name.getIdentifier().getValueText() + "] not found.");
		}
		else if (obj instanceof Labeled)
		{
			// Other symbols, such as primitive type names, cannot be used for member access.
			final Labeled symbol = (Labeled)obj;

			throw new ExpressionException("Member access not supported for symbol [" + symbol + "].");
		}
		else if (obj == null)
		{
			throw new ExpressionException("Member access [" + node.name.getIdentifier().getValueText() + "] attempted on null object.");
		}
		else
		{
			// instance member access
			targetObject = obj;
			domainClass = obj.getClass();
		}

		// Both static and instance access require the class's simple name to be registered, so an
		// object of an unregistered class cannot be used.
		checkTypeExists(domainClass);

		Field field = null;
		try
		{
			// getField finds only public fields, including inherited ones. If there is none, the
			// search moves on to methods.
			field = domainClass.getField(node.name.getIdentifier().getValueText());
		}
		catch (NoSuchFieldException ex)
		{
		}

		if (field != null)
		{
			// An unannotated public field is reported with the same message as a missing member.
			if (!hasExpressionMemberAnnotation(field.getAnnotations()))
			{
				throw memberNotFound(field.getName(), field.getDeclaringClass());
			}

			// For a static field targetObject is null, which Field.get accepts; an instance field
			// is read from obj.
			try
			{
				// we have a field access
				return field.get(targetObject);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}

		boolean methodExists = false;
		// Only the name is checked here. Parameter count, argument types and the annotation are
		// checked when the call is evaluated.
		for (Method m : domainClass.getMethods())
		{
			if ((m.getName() == null) ? (node.name.getIdentifier().getValueText() == null) : (m.getName().equals(node.name.getIdentifier().getValueText())))
			{
				methodExists = true;
				break;
			}
		}

		if (methodExists)
		{
			// we have a method access
			return new BoundMember(domainClass, targetObject, node.name);
		}

		// Reached when the class has neither a public field nor a public method of that name.
		throw memberNotFound(node.name.getIdentifier().getValueText(), domainClass);
	}

	private static ExpressionException memberNotFound(String memberName, Class<?> declaredClass)
	{
		return new ExpressionException("No method or field [" + memberName + "] found on [" + declaredClass.getSimpleName() + "].");
	}

	/**
	 * Uses the simple class name, so two classes that share a simple name cannot be told apart
	 * here.
	 */
	private void checkTypeExists(Class<?> aClass)
	{
		SymbolTable st = symbolTables.peek();
		Labeled symbol = st.lookup(aClass.getSimpleName(), false);
		if (symbol == null)
		{
			throw new ExpressionException("The target type [" + aClass.getSimpleName() + "] of a member access or invocation, not found in symbol table.  Only recognised targets are supported.");
		}
	}

	@Override
	public final Object visitBinaryExpression(BinaryExpressionSyntax node)
	{
		// Both sides are always evaluated, left then right, so && and || do not short-circuit.
		Object left = node.left.accept(this);
		Object right = node.right.accept(this);

		// checkComparable lets through null, Integer, Boolean, Double and String, and rejects
		// everything else.
		checkComparable(left);
		checkComparable(right);

		// Each operand is promoted against the other so that mixed numeric operands reach a single
		// branch below. The second call sees the already-promoted left.
		left = CallStackScope.promoteNumeric(left, right);
		right = CallStackScope.promoteNumeric(right, left);

		if ((left instanceof Double) && (right instanceof Double))
		{
			final double d1 = (Double)left;
			final double d2 = (Double)right;

			switch (KindConverter.toTokenKind(node.getRawKind()))
			{
				case MULTIPLY_EXPRESSION:
				{
					return d1 * d2;
				}
				case DIVIDE_EXPRESSION:
				{
					// Floating division by zero yields infinity or NaN instead of an error.
					return d1 / d2;
				}
				case MODULO_EXPRESSION:
				{
					return d1 % d2;
				}
				case ADD_EXPRESSION:
				{
					return d1 + d2;
				}
				case SUBTRACT_EXPRESSION:
				{
					return d1 - d2;
				}
				case GREATER_THAN_EXPRESSION:
				{
					return d1 > d2;
				}
				case GREATER_THAN_OR_EQUAL_EXPRESSION:
				{
					return d1 >= d2;
				}
				case LESS_THAN_EXPRESSION:
				{
					return d1 < d2;
				}
				case LESS_THAN_OR_EQUAL_EXPRESSION:
				{
					return d1 <= d2;
				}
				case EQUALS_EXPRESSION:
				{
					return d1 == d2;
				}
				case NOT_EQUALS_EXPRESSION:
				{
					return d1 != d2;
				}

				default:
				{
					throw new ExpressionException(node.describe() + " not currently supported on type [double].");
				}
			}
		}
		else if ((left instanceof Integer) && (right instanceof Integer))
		{
			final int d1 = (Integer)left;
			final int d2 = (Integer)right;

			switch (KindConverter.toTokenKind(node.getRawKind()))
			{
				case MULTIPLY_EXPRESSION:
				{
					return d1 * d2;
				}
				case DIVIDE_EXPRESSION:
				{
					// Integer division truncates toward zero and throws ArithmeticException on a
					// zero divisor. For example, 7 / 2 is 3 and -7 / 2 is -3.
					return d1 / d2;
				}
				case MODULO_EXPRESSION:
				{
					// The remainder takes the sign of the dividend, so -7 % 2 is -1.
					return d1 % d2;
				}
				case ADD_EXPRESSION:
				{
					// Integer arithmetic here wraps on overflow.
					return d1 + d2;
				}
				case SUBTRACT_EXPRESSION:
				{
					return d1 - d2;
				}
				case GREATER_THAN_EXPRESSION:
				{
					return d1 > d2;
				}
				case GREATER_THAN_OR_EQUAL_EXPRESSION:
				{
					return d1 >= d2;
				}
				case LESS_THAN_EXPRESSION:
				{
					return d1 < d2;
				}
				case LESS_THAN_OR_EQUAL_EXPRESSION:
				{
					return d1 <= d2;
				}
				case EQUALS_EXPRESSION:
				{
					return d1 == d2;
				}
				case NOT_EQUALS_EXPRESSION:
				{
					return d1 != d2;
				}

				default:
				{
					throw new ExpressionException(node.describe() + " not currently supported on type [int].");
				}
			}
		}
		else if ((left instanceof java.lang.Boolean) && (right instanceof java.lang.Boolean))
		{
			final boolean d1 = (java.lang.Boolean)left;
			final boolean d2 = (java.lang.Boolean)right;

			switch (KindConverter.toTokenKind(node.getRawKind()))
			{
				case EQUALS_EXPRESSION:
				{
					return d1 == d2;
				}
				case NOT_EQUALS_EXPRESSION:
				{
					return d1 != d2;
				}
				// Both operands were already evaluated above, so these operators only combine the
				// two values.
				case LOGICAL_AND_EXPRESSION:
				{
					return d1 && d2;
				}
				case LOGICAL_OR_EXPRESSION:
				{
					return d1 || d2;
				}

				default:
				{
					throw new ExpressionException(node.describe() + " not currently supported on type [bool].");
				}
			}
		}
		else if ((left instanceof java.lang.Float) && (right instanceof java.lang.Float))
		{
			final float d1 = (java.lang.Float)left;
			final float d2 = (java.lang.Float)right;

			switch (KindConverter.toTokenKind(node.getRawKind()))
			{
				case MULTIPLY_EXPRESSION:
				{
					return d1 * d2;
				}
				case DIVIDE_EXPRESSION:
				{
					return d1 / d2;
				}
				case MODULO_EXPRESSION:
				{
					return d1 % d2;
				}
				case ADD_EXPRESSION:
				{
					return d1 + d2;
				}
				case SUBTRACT_EXPRESSION:
				{
					return d1 - d2;
				}
				case GREATER_THAN_EXPRESSION:
				{
					return d1 > d2;
				}
				case GREATER_THAN_OR_EQUAL_EXPRESSION:
				{
					return d1 >= d2;
				}
				case LESS_THAN_EXPRESSION:
				{
					return d1 < d2;
				}
				case LESS_THAN_OR_EQUAL_EXPRESSION:
				{
					return d1 <= d2;
				}
				case EQUALS_EXPRESSION:
				{
					return d1 == d2;
				}
				case NOT_EQUALS_EXPRESSION:
				{
					return d1 != d2;
				}

				default:
				{
					throw new ExpressionException(node.describe() + " not currently supported on type [float].");
				}
			}
		}
		else if (left instanceof String)
		{
			final String d1 = (String)left;
			final String d2 = (right == null) ? null : right.toString();

			return evaluateStringBinary(d1, node, d2);
		}
		else if (right instanceof java.lang.String)
		{
			final String d1 = (left == null) ? null : left.toString();
			final String d2 = (String)right;

			return evaluateStringBinary(d1, node, d2);
		}

		throw new ExpressionException("Binary operations do not currently support combination of [" + left + "] and [" + right + "].");
	}

	private static void checkComparable(Object value)
	{
		// Null is let through so that string comparisons and concatenation with null can reach
		// evaluateStringBinary.
		if (value == null)
		{
			return;
		}

		if (value instanceof java.lang.Integer)
		{
			return;
		}

		if (value instanceof java.lang.Boolean)
		{
			return;
		}

		if (value instanceof java.lang.Double)
		{
			return;
		}

		if (value instanceof java.lang.String)
		{
			return;
		}

		throw new ExpressionException("Value [" + value + "], has type [" + value.getClass() + "], which is not currently supported in a comparison.");
	}

	/**
	 * Equality compares contents, with null equal only to null. Concatenation renders a null side
	 * as "null", so null + "a" gives "nulla". The other operators are refused.
	 */
	private static Object evaluateStringBinary(String d1, BinaryExpressionSyntax node, String d2)
	{
		switch (KindConverter.toTokenKind(node.getRawKind()))
		{
			case EQUALS_EXPRESSION:
			{
				return (d1 == null) ? (d2 == null) : d1.equals(d2);
			}
			case NOT_EQUALS_EXPRESSION:
			{
				return (d1 == null) ? (d2 != null) : !d1.equals(d2);
			}
			case ADD_EXPRESSION:
			{
				return d1 + d2;
			}
			default:
			{
				throw new ExpressionException(node.describe() + " not currently supported on type [string].");
			}
		}
	}

	@Override
	public final Object visitAssignmentExpression(AssignmentExpressionSyntax node)
	{
		// The right side is evaluated before the target is examined.
		Object param = node.right.accept(this);

		final MemberAccessExpressionSyntax left = (node.left instanceof MemberAccessExpressionSyntax) ? (MemberAccessExpressionSyntax)node.left : null;

		// at this point left may be variable assignment or field

		if (left != null)
		{
			// field
			throw new ExpressionException("Assignment to member not currently supported.");
		}
		else
		{
			final IdentifierNameSyntax targetNode;

			if (node.left instanceof IdentifierNameSyntax)
			{
				targetNode = (IdentifierNameSyntax)node.left;
			}
			else
			{
				targetNode = null;
			}

			if (targetNode == null)
			{
				throw new ExpressionException("Expected identifier name syntax in assignment.");
			}

			switch (KindConverter.toTokenKind(node.operator.getRawKind()))
			{
				case EQUALS_TOKEN:
				{
					// Plain = stores the value into the current scope through assign, and the
					// expression's result is that value.
					CallStackScope s = scopes.peek();
					s.assign(targetNode.identifier.getValueText(), param);
					break;
				}

				case PLUS_EQUALS_TOKEN:
				{
					CallStackScope s = scopes.peek();
					// Compound assignment reads the old value through the parent scopes. For
					// example, with x = 2, x += 3 stores and returns 5, and x -= 1.5 gives Double
					// 0.5 through addFloating.
					Object old = s.lookup(targetNode.identifier.getValueText(), true);
					Object result;
					if (param instanceof Integer)
					{
						// An Integer right side goes through addIntegral, so the result keeps the
						// old value's type: Double 1.5 += 1 gives Double 2.5.
						result = addIntegral(old, (java.lang.Integer)param);
					}
					else if (param instanceof java.lang.Double)
					{
						result = addFloating(old, (java.lang.Double)param);
					}
					else
					{
						throw new ExpressionException("Add/subtraction of [" + param + "] not supported.");
					}

					s.assign(targetNode.identifier.getValueText(), result);
					return result;
				}
				case MINUS_EQUALS_TOKEN:
				{
					CallStackScope s = scopes.peek();
					Object old = s.lookup(targetNode.identifier.getValueText(), true);
					Object result;
					if (param instanceof Integer)
					{
						result = addIntegral(old, -(java.lang.Integer)param);
					}
					else if (param instanceof java.lang.Double)
					{
						result = addFloating(old, -(java.lang.Double)param);
					}
					else
					{
						throw new ExpressionException("Add/subtraction of [" + param + "] not supported.");
					}

					s.assign(targetNode.identifier.getValueText(), result);
					return result;
				}

				default:
				{
					throw new ExpressionException("Assignment operator [" + KindConverter.toTokenKind(node.operator.getRawKind()) + "] not supported.");
				}
			}
		}

		// Reached only after a plain = assignment.
		return param;
	}

	@Override
	public final Object visitCast(CastExpressionSyntax node)
	{
		// The operand is evaluated first. Only the int and double keywords are supported as cast
		// targets.
		Object value = node.expression.accept(this);

		final TypeSyntax type = node.type;
		final PredefinedTypeSyntax predefinedType = (type instanceof PredefinedTypeSyntax) ? (PredefinedTypeSyntax)type : null;

		if (predefinedType != null)
		{
			if (value instanceof java.lang.String)
			{
				throw new ExpressionException("Cast from string to other types not supported.");
			}

			if (value == null)
			{
				throw new ExpressionException("Cast from null to other types not supported.");
			}

			switch (KindConverter.toTokenKind(predefinedType.keyword.getRawKind()))
			{
				case INT_KEYWORD:
				{
					if (value instanceof java.lang.String)
					{
						throw new ExpressionException("Conversion from string to double not directly supported.");
					}

					if (value instanceof Number)
					{
						// intValue truncates toward zero, so (int)2.9 gives 2 and (int)-2.9 gives
						// -2.
						value = ((Number)value).intValue();
					}
					else
					{
						throw new java.lang.IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
					}
					break;
				}

				case DOUBLE_KEYWORD:
				{
					if (value instanceof java.lang.String)
					{
						throw new ExpressionException("Conversion from string to double not directly supported.");
					}

					if (value instanceof Number)
					{
						// An Integer 3 cast to double becomes Double 3.0.
						value = ((Number)value).doubleValue();
					}
					else
					{
						throw new java.lang.IllegalStateException(String.format("Could not convert value [%s] to a double.", value));
					}
					break;
				}

				default:
				{
					throw new ExpressionException("Cast to type [" + predefinedType.keyword.describe() + "] not supported.");
				}
			}

			return value;
		}

		if (type instanceof IdentifierNameSyntax)
		{
			throw new ExpressionException("Cast to type [" + ((IdentifierNameSyntax)type).identifier + "] not supported.");
		}

		throw new ExpressionException("Cast to type [" + type + "] not supported.");
	}

	@Override
	public final Object visitLocalDeclarationStatement(LocalDeclarationStatementSyntax node)
	{
		// Only a plain local declaration, without await, using or modifiers, is accepted.
		if (node.awaitKeyword != null)
		{
			throw new ExpressionException("await keyword not supported");
		}

		if (node.usingKeyword != null)
		{
			throw new ExpressionException("using keyword not supported");
		}

		final SyntaxList<Token> modifiers = new SyntaxList<Token>(node.modifiers);
		if (modifiers.count() > 0)
		{
			throw new ExpressionException("Local variable declaration modifiers not supported.");
		}

		declareVariables(node.declaration);

		return new DefaultInstance();
	}

	/**
	 * Handles at most one declarator, which must have an initializer. The initializer is evaluated
	 * and checked against the declared type. The name is then recorded as a TextValue, which is
	 * what visitIdentifierName uses to recognise a variable, and the value goes into the current
	 * scope. Because the initializer runs before the name is added, it cannot refer to the
	 * variable being declared.
	 */
	private void declareVariables(VariableDeclarationSyntax declaration)
	{
		if (declaration.getDeclarators().count() > 1)
		{
			throw new ExpressionException("Multi-variable declarations not supported.");
		}

		TypeSyntax declaredType = declaration.type;

		for (int i = 0; i < declaration.getDeclarators().count(); i++)
		{
			VariableDeclaratorSyntax declarator = (VariableDeclaratorSyntax)declaration.getDeclarators().getNodeAt(i);

			if (declarator.argumentList != null && declarator.argumentList.getArguments().count() > 0)
			{
				throw new ExpressionException("Variable declaration argument lists not supported.");
			}

			final Token name = declarator.identifier;
			if (declarator.initializer == null)
			{
				throw new ExpressionException("Uninitialized variables not supported.");
			}

			EqualsValueClause initializer = declarator.initializer;

			Object value = initializer.value.accept(this);

			// getTypeSymbol throws on a type mismatch, so int x = 2.5 fails instead of truncating.
			final Labeled sym = getTypeSymbol(declaredType, value, symbolTables.peek(), true);

			symbolTables.peek().add(new TextValue(name.getValueText(), sym));

			scopes.peek().declare(name.getValueText(), value);
		}
	}

	/**
	 * For var, the type comes from the value's boxed class: Integer gives int, Double gives
	 * double, Boolean gives bool and String gives string, and any other object is looked up by its
	 * simple class name. A named type requires the value's simple class name to equal the written
	 * name. A keyword type requires the value to already have that boxed type.
	 */
	private static Labeled getTypeSymbol(TypeSyntax pointer, Object value, SymbolTable st, boolean lookup)
	{
		if (pointer instanceof IdentifierNameSyntax)
		{
			IdentifierNameSyntax idn = ((IdentifierNameSyntax)pointer);

			final Labeled labeled;
			if ((idn.identifier.getValueText() != null) && idn.identifier.getValueText().equals("var"))
			{
				if (value instanceof java.lang.Integer)
				{
					return st.lookup("int", true);
				}
				else if (value instanceof java.lang.Double)
				{
					return st.lookup("double", true);
				}
				else if (value instanceof java.lang.Boolean)
				{
					return st.lookup("bool", true);
				}
				else if (value instanceof java.lang.String)
				{
					return st.lookup("string", true);
				}
				else if (value == null)
				{
					throw new ExpressionException("Cannot assign null to var declaration.");
				}
				else
				{
					return st.lookup(simpleTypeName(value), true);
				}
			}
			else
			{
				labeled = st.lookup(idn.identifier.getValueText(), true);

				// A null value is accepted for any named type. A non-null value must have exactly
				// that simple class name, so an instance of a subclass is refused.
				if (value != null)
				{
					if (simpleTypeName(value) == null)
					{
						if (idn.identifier.getValueText() == null)
						{
							return labeled;
						}
					}
					else if (simpleTypeName(value).equals(idn.identifier.getValueText()))
					{
						return labeled;
					}

					// implicitCastError always throws, so a mismatch never reaches the return
					// below.
					implicitCastError(idn.identifier.getValueText(), value.toString());
				}

				return labeled;
			}
		}
		else if (pointer instanceof PredefinedTypeSyntax)
		{
			switch (KindConverter.toTokenKind(((PredefinedTypeSyntax)pointer).keyword.getRawKind()))
			{
				case INT_KEYWORD:
				{
					if (value == null)
					{
						throw new java.lang.IllegalStateException("int cannot be initialized to null.");
					}
					Labeled labeled = st.lookup("int", true);
					if (!(value instanceof java.lang.Integer))
					{
						implicitCastError("int", value);
					}
					return labeled;
				}

				case DOUBLE_KEYWORD:
				{
					if (value == null)
					{
						throw new java.lang.IllegalStateException("double cannot be initialized to null.");
					}
					Labeled labeled = st.lookup("double", true);

					if (!(value instanceof java.lang.Double))
					{
						implicitCastError("double", value);
					}
					return labeled;
				}

				case BOOL_KEYWORD:
				{
					if (value == null)
					{
						throw new java.lang.IllegalStateException("bool cannot be initialized to null.");
					}

					Labeled labeled = st.lookup("bool", true);

					if (!(value instanceof java.lang.Boolean))
					{
						implicitCastError("bool", value);
					}
					return labeled;
				}

				case STRING_KEYWORD:
				{
					// string is the only keyword type that accepts a null initializer.
					Labeled labeled = st.lookup("string", true);

					if ((value != null) && (!(value instanceof java.lang.String)))
					{
						implicitCastError("string", value);
					}
					return labeled;
				}

				default:
				{
					throw new ExpressionException("Predefined type [" + KindConverter.toTokenKind(((PredefinedTypeSyntax)pointer).keyword.getRawKind()) + "] not supported.");
				}
			}
		}

		throw new ExpressionException("GetTypeSymbol failed for " + value);
	}

	private static String simpleTypeName(Object value)
	{
		if (value == null)
		{
			throw new NullPointerException("value");
		}

		return value.getClass().getSimpleName();
	}

	/**
	 * Always throws, and with UnsupportedOperationException rather than ExpressionException.
	 */
	private static void implicitCastError(String identifier, Object initialValue)
	{
		throw new UnsupportedOperationException("Implicit cast not currently supported in variable declarations. Identifier [" + identifier + "], initial value [" + initialValue.toString() + "]");
	}

	/**
	 * How one argument fits one method parameter. INCOMPATIBLE rules the method out before a
	 * candidate is built.
	 */
	static enum MatchKind
	{
		INCOMPATIBLE, NUMERIC, ASSIGNABLE, NULL_ARG, EXACT
	}

	/**
	 * A method that survived argument matching, with its per-argument match kinds and tallies by
	 * kind. Overload choice reads only the exact tally.
	 */
	final static class MethodCandidate
	{
		private int exactCount;
		private int assignableCount;
		private int numericCount;
		private int nullCount;

		private Method method;

		private MatchKind[] matchKinds;

		public MethodCandidate(Method method, MatchKind[] matchKinds)
		{
			this.method = method;
			this.matchKinds = matchKinds;

			// Tallies each match kind. INCOMPATIBLE must never reach here, because such methods
			// are filtered out before a candidate is constructed.
			for (MatchKind k : matchKinds)
			{
				switch (k)
				{
					case EXACT:
					{
						exactCount++;
						break;
					}
					case ASSIGNABLE:
					{
						assignableCount++;
						break;
					}
					case NUMERIC:
					{
						numericCount++;
						break;
					}
					case INCOMPATIBLE:
					{
						throw new IllegalStateException();
					}
					case NULL_ARG:
					{
						nullCount++;
						break;
					}

					default:
						throw new UnsupportedOperationException();
				}
			}
		}

		public final Method getMethod()
		{
			return method;
		}

		public final MatchKind[] getMatchKinds()
		{
			return matchKinds;
		}

		public final int getExactCount()
		{
			return exactCount;
		}
	}
}
