package com.selreto.causal;

import static com.selreto.causal.ExpressionEvaluatorTest.assertRejected;
import static com.selreto.causal.ExpressionEvaluatorTest.evaluate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.ExpressionException;

import org.junit.Test;

/**
 * The parser's corpus beyond what ExpressionEvaluatorTest covers: operator precedence and
 * associativity as the rebuilt switch map decides them, the lexer's literals and trivia, and
 * programs it rejects.
 */
public class StatementParserTest {

    private static CausalIdentifier returned(String text) {
        DistributionQueryExpression block = new StatementParser(new SourceLexer(text)).parseCompilationUnit(true);
        return ((ReturnStatement) block.node).target;
    }

    @Test
    public void precedenceAndAssociativity() {
        assertEquals(6, evaluate("{ int a = 0; int b = 0; a = b = 3; return a + b; }"));
        assertEquals(true, evaluate("{ int x = 0; int y = 0; bool z = true; return x > 1 && y < 2 || z; }"));
        assertEquals(true, evaluate("{ int x = 0; int y = 0; bool z = true; return z || x > 1 && y > 2; }"));
        assertEquals(2, evaluate("{ return 1 - 2 + 3; }"));
        assertEquals(9, evaluate("{ return (1 + 2) * 3; }"));
        assertEquals(11, evaluate("{ return 2 + 3 * 4 - 6 / 2 % 4; }"));
        assertEquals(true, evaluate("{ return 1 < 2 == 3 >= 3; }"));
        assertEquals(20, evaluate("{ int x = 3; return x > 0 ? x < 2 ? 10 : 20 : 30; }"));

        BinaryCausalExpression product = (BinaryCausalExpression) returned("{ return -2 * 3; }");
        assertEquals(CausalExpressionContext.MULTIPLY_EXPRESSION, product.getOperator());
        assertEquals(CausalExpressionContext.UNARY_MINUS_EXPRESSION, product.first.getKind());
    }

    /** Casts make the parser look ahead and go back past half its token buffer, which then shifts. */
    @Test
    public void longStatementKeepsItsBufferedTokens() {
        assertEquals(7, evaluate("{ return (1 + (int)1.5 + (int)1.5 + (int)1.5 + (int)1.5 + (int)1.5 + (int)1.5); }"));
    }

    @Test
    public void adjacentGreaterThanTokensMakeAShift() {
        assertEquals(CausalExpressionContext.RIGHT_SHIFT_EXPRESSION, returned("{ return a >> b; }").getKind());
        assertThrows(ExpressionException.class, () -> returned("{ return a > > b; }"));
    }

    @Test
    public void literalsAndTrivia() {
        assertEquals("a\tb\"c\"d", evaluate("{ // comment\n return \"a\\tb\\u0022\" + @\"c\"\"d\"; /* done */ }"));
        assertEquals('x', evaluate("{ return 'x'; }"));
        assertEquals(1500.0, evaluate("{ var v = 1.5e3; return v; }"));
    }

    @Test
    public void rejectedPrograms() {
        String[][] programs = {
            {"{ return 1 }", "Missing token [SEMICOLON_TOKEN]"},
            {"{ return 1;", "Missing token [CLOSE_BRACE_TOKEN]"},
            {"{ return 1; } }", "End of file expected"},
            {"{ return \"abc; }", "Newline in constant"},
            {"{ return 'ab'; }", "Too many characters in character literal"},
            {"{ /* open", "End-of-file found, '*/' expected"},
            {"{ return 2147483648; }", "Integral constant is too large [2147483648]"},
            {"{ try { } finally { } }", "try/catch/finally keywords not supported"},
            {"{ lock (x) { } }", "lock keyword not supported"},
            {"{ goto end; }", "goto keyword not supported"},
            {"{ foreach (var x in y) { } }", "foreach keyword not supported"},
            {"{ do { } while (true); }", "do keyword not supported"},
            {"{ int[] a = null; }", "Array rank specifier not support"},
            {"{ return x => 1; }", "Possible Lambda Expression not implemented"},
            {"{ return new Node(); }", "[new] syntax not supported."},
            {"{ return 1 +; }", "Invalid expression term [;]"},
            {"{ int = 5; }", "Error: Identifier Expected"},
        };
        assertRejected(programs);
    }
}
