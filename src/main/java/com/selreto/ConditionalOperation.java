package com.selreto;

/**
 * An operation made of a condition and a body; the tokens passed in are not stored.
 * @hidden
 */
final class ConditionalOperation extends Operation {

    final Expression condition;
    final Expression2 body;
    
    ConditionalOperation(NetworkContext _type, Token _questionToken, Token _trueLexeme, Expression _condition, Token _colonToken, Token _falseLexeme, Expression2 _body, Token _rBrace) {
        super(_type);
        condition = _condition;
        body = _body;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> _visitor) {

        // The static type of this selects the visitor's ConditionalOperation overload, which can
        // reach only condition and body.
        return _visitor.visit(this);

    }
}
