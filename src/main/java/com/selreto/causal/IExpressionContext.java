/*
 * Name lookups that expressions use to reach variable and node proxies.
 */
package com.selreto.causal;

@ExpressionTypePresent
interface IExpressionContext
{
    public  @ExpressionMemberPresent VariableProxy Variable(String fullName, boolean throwIfNotFound);

    public @ExpressionMemberPresent NodeProxy Node(String nodeName, boolean throwIfNotFound);
}
