/*
 * Identifier token whose text, value and name are all the same string, tagged with the identifier
 * token type.
 */
package com.selreto.causal;

class Identifier extends Token
{
    private String text;

    Identifier(String text)
    {
        super(CausalExpressionContext.IDENTIFIER_TOKEN);
        this.text = text;
    }

    @Override
    public final String getText()
    {
        return text;
    }

    @Override
    public Object getValue()
    {
        return text;
    }

    @Override
    public String getName()
    {
        return text;
    }
}
