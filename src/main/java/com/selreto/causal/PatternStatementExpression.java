/*
 * Pattern expression holding one Statement; the field starts null and is package-writable.
 */
package com.selreto.causal;

final class PatternStatementExpression extends PatternUnsupportedExpression
{
    Statement statement;
}
