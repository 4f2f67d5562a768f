package com.selreto.causal;

/**
 * A token as the nodes that take an ExpressionContext name it; Token is one.
 */
interface ExpressionType
{
}
