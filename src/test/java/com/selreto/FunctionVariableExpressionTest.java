/*
 * Tests that expression text for a function variable is checked for syntax both directly and
 * through network validation, and that a function expression belongs to at most one variable at a
 * time. While a variable holds the expression, its text cannot be changed.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FunctionVariableExpressionTest {

    @Test
    public void syntaxIsValidated() {
        FunctionVariableExpression.validateSyntax("return 1;");
        assertThrows(ExpressionException.class, () -> FunctionVariableExpression.validateSyntax("return 1 +;"));

        Network network = new Network();
        Node node = new Node("F", VariableValueType.FUNCTION);
        network.getNodes().add(node);
        // Storing invalid text does not fail; only validate reports it.
        node.getVariables().get(0).setFunction(new FunctionVariableExpression("return 1 +;", ExpressionReturnType.DOUBLE));
        assertThrows(ExpressionException.class, () -> network.validate(new ValidationOptions()));
        // Text "return 1;" with the INT return type passes validation.
        node.getVariables().get(0).setFunction(new FunctionVariableExpression("return 1;", ExpressionReturnType.INT));
        network.validate(new ValidationOptions());
    }

    /**
     * A function is read-only while a variable holds it; a replaced function, and the copy a
     * copied variable holds, belong to their own variable.
     */
    @Test
    public void variableOwnsItsFunction() {
        Variable variable = new Variable("F", VariableValueType.FUNCTION);
        FunctionVariableExpression first = new FunctionVariableExpression("return 1;", ExpressionReturnType.INT);
        variable.setFunction(first);
        assertSame(variable, first.getOwner());
        assertThrows(IllegalStateException.class, () -> first.setText("return 2;"));

        // The copied variable owns its own expression object, which is locked in the same way.
        Variable copy = variable.copy();
        assertSame(copy, copy.getFunction().getOwner());
        assertThrows(IllegalStateException.class, () -> copy.getFunction().setText("return 2;"));

        variable.setFunction(new FunctionVariableExpression("return 3;", ExpressionReturnType.INT));
        // Replacing the function releases the old one, so it can be edited again; the copy's text
        // stays unchanged.
        assertNull(first.getOwner());
        first.setText("return 2;");
        assertEquals("return 1;", copy.getFunction().getText());
    }
}
