/*
 * Runs small brace-delimited programs through SourceLexer, StatementParser and
 * ExpressionEvaluator, then checks either the unwrapped return value or the exact
 * ExpressionException message. StatementParserTest imports evaluate and assertRejected statically,
 * so both classes rely on what these helpers require.
 */
package com.selreto.causal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selreto.ExpressionException;

import org.junit.Test;

/**
 * Evaluates statement blocks the way the expression entry does: lexer, StatementParser, then
 * ExpressionEvaluator over the block, whose return value comes back wrapped.
 */
public class ExpressionEvaluatorTest {

    /**
     * Fails the test instead of returning when the block yields no Wrapper. The failure message
     * shows the raw result that came back in its place.
     */
    static Object evaluate(String text) {
        DistributionQueryExpression block = new StatementParser(new SourceLexer(text)).parseCompilationUnit(true);
        // A new evaluator is built on each call with the proxy types from CausalUtils.
        Object result = new ExpressionEvaluator(CausalUtils.buildProxyTypes()).visit(block);
        assertTrue("no return: " + result, result instanceof Wrapper);
        return ((Wrapper) result).getValue();
    }

    @Test
    public void arithmeticAndLocals() {
        // With x = 2 the value is 2 * 1.5 + 1 = 4.0, and the assertion expects a Double rather
        // than an Integer.
        assertEquals(4.0, evaluate("{ int x = 2; double y = x * 1.5 + 1; return y; }"));
        assertEquals(7, evaluate("{ return 1 + 2 * 3; }"));
        // The result is 3 only when the minus signs group from the left, (10 - 4) - 3; grouping
        // from the right would give 9.
        assertEquals(3, evaluate("{ return 10 - 4 - 3; }"));
        // The cast truncates 2.7 to the Integer 2.
        assertEquals(2, evaluate("{ return (int)2.7; }"));
        // x goes 1, then 3 after += 2, then 4 after ++, and the negation returns -4.
        assertEquals(-4, evaluate("{ int x = 1; x += 2; x++; return -x; }"));
        assertEquals(true, evaluate("{ string s = \"a\" + \"b\"; return s == \"ab\"; }"));
    }

    @Test
    public void controlFlow() {
        assertEquals(2, evaluate("{ int x = 1; if (x > 2) { return 1; } else { return 2; } }"));
        // The loop adds i for i from 0 to 3: 0 + 1 + 2 + 3 = 6.
        assertEquals(6, evaluate("{ int s = 0; for (int i = 0; i < 4; i++) { s += i; } return s; }"));
        // Case 2 has no body, so it falls into case 3, which returns 20 at once. Case 1 and
        // default break out and return g. With x = 7 no label matches, so default sets g to 30.
        String grade = "{ int x = %d; int g = 0; switch (x) { case 1: g = 10; break; case 2: case 3: return 20; default: g = 30; break; } return g; }";
        assertEquals(10, evaluate(String.format(grade, 1)));
        assertEquals(20, evaluate(String.format(grade, 3)));
        assertEquals(30, evaluate(String.format(grade, 7)));
        assertEquals("big", evaluate("{ int x = 5; return x > 3 ? \"big\" : \"small\"; }"));
        assertEquals(true, evaluate("{ bool a = true; bool b = false; return !b && (a || b); }"));
        // The continue skips i = 2, so s = 0 + 1 + 3 + 4 = 8.
        assertEquals(8, evaluate("{ int s = 0; for (int i = 0; i < 5; i++) { if (i == 2) { continue; } s += i; } return s; }"));
    }

    @Test
    public void proxiesAndFunctions() {
        // This is the standard normal density at its mean, 1/sqrt(2π) ≈ 0.398942.
        assertEquals(0.398942, (Double) evaluate("{ return Normal.Pdf(0, 0, 1); }"), 1e-6);
        // This is the Poisson mass at k = 2 with mean 1: e^-1 / 2! ≈ 0.183940.
        assertEquals(0.183940, (Double) evaluate("{ return Bayes.Stats.Poisson.Pmf(2, 1.0); }"), 1e-6);
        // Mixing an int argument with a double one yields the Double 2.0.
        assertEquals(2.0, evaluate("{ return Math.Max(1.5, 2); }"));
        // A certain success puts all the mass on the trial count.
        assertEquals(1.0, (Double) evaluate("{ return Binomial.Pmf(3, 3, 1.0); }"), 1e-12);
        // With p = 1.0 every trial succeeds, so exactly 2 successes out of 3 has mass 0.
        assertEquals(0.0, (Double) evaluate("{ return Binomial.Pmf(2, 3, 1.0); }"), 1e-12);
    }

    @Test
    public void errors() {
        // Each row pairs a program with the exact message its ExpressionException must carry. The
        // shadowing row is rejected even though the inner x sits in a nested block.
        String[][] programs = {
            {"{ int x = 0; while (x < 1) { x++; } return x; }", "While statement not supported."},
            {"{ return x; }", "Symbol [x] not found."},
            {"{ int x = 1; if (true) { int x = 2; } return x; }", "A local or parameter named [x] cannot be declared in this scope because that name is used in an enclosing local scope to define a local or parameter."},
            {"{ return Math.Maximum(1, 2); }", "No method or field [Maximum] found on [MathProxy]."},
        };
        assertRejected(programs);
    }

    /**
     * Each program, with the message of the ExpressionException it must raise.
     */
    static void assertRejected(String[][] programs) {
        for (String[] program : programs) {
            // Passing the program text as the assertion message makes any failure name the program
            // that misbehaved.
            ExpressionException rejected = assertThrows(program[0], ExpressionException.class, () -> evaluate(program[0]));
            assertEquals(program[0], program[1], rejected.getMessage());
        }
    }
}
