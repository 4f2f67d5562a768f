/*
 * Buffers tokens pulled from a TokenSource in a growable array of VariableStateCache slots, so a
 * parser subclass can peek, look ahead any distance, consume expected kinds and rewind to saved
 * points. The field position indexes the array, while tokenBase counts the tokens already dropped
 * from its front, so tokenBase + position is an absolute index that survives shifts. Reset points
 * and progress guards store that absolute index. The calls go in order: getReset marks a point and
 * deepens a nesting count, lookaheadReset rewinds to it, and restoreReset releases it. While any
 * point is held, grow keeps every token from the earliest one onward.
 */
package com.selreto.causal;

import com.selreto.ExpressionException;

import java.io.Closeable;

/*package*/ abstract class ClusterQueryRunner implements Closeable {

    protected ClusterQueryRunner(TokenSource source) {
        this(source, false, null);
    }

    /**
     * The flag and utils arguments are not stored; flag is set to false in every case. All 32
     * slots are created up front so that addToken only has to write into an existing slot's value.
     */
    private ClusterQueryRunner(TokenSource source, boolean flag, CausalUtils utils)	{
        this.source = source;
        this.flag = false;
        this.tokens = new Object[32];
        for(int i = 0; i < tokens.length; i++) {
            tokens[i] = new VariableStateCache();
        }
    }

    public void close() {
    }

    protected final ResetPoint getReset() {
        int currentIndex = currentIndex();
        // Only the outermost reset point records resetStart, because the earliest held index is
        // the one grow must not drop.
        if (this.resetDepth == 0) {
            this.resetStart = currentIndex;
        }
        this.resetDepth++;
        return new ResetPoint(resetDepth, currentIndex);
    }

    protected final void lookaheadReset(Ref<ResetPoint> reset)	{
        ResetPoint resetPoint = reset.value;
        try {
            // Turns the absolute index back into an array slot, which is valid because grow never
            // drops tokens at or after resetStart while the point is held. Clearing currentToken
            // makes the next peek reread that slot instead of returning the token it cached before
            // the rewind.
            this.position = resetPoint.index - this.tokenBase;
            this.currentToken = null;
        } finally {
            reset.value = resetPoint; // just as a kind of Finally Assignment
        }
    }

    protected final void restoreReset(Ref<ResetPoint> reset) {
        ResetPoint resetPoint = reset.value;
        try {
            // Moves nothing; it only releases the hold. When the depth returns to zero, resetStart
            // becomes -1 and grow may shift tokens out again, so a rewind is only valid before
            // this call.
            this.resetDepth--;
            if (this.resetDepth == 0) {
                this.resetStart = -1;
            }
        } finally {
            reset.value = resetPoint; // just as a kind of Finally Assignment
        }
    }

    protected final Token peek() {
        // A non-null currentToken is the cached result of an earlier peek; only advance and
        // lookaheadReset clear it.
        if (this.currentToken == null) {
            // The reader never runs more than one slot past the buffered tokens, so fetching a
            // single token is enough.
            if (this.position >= this.count) {
                this.fillToken();
            }
            this.currentToken = (Token) ((VariableStateCache) this.tokens[this.position]).value;
        }
        return this.currentToken;
    }

    private void fillToken() {
        addToken(this.source.nextToken());
    }

    private void addToken(Token token) {
        // The array is full, so room is made either by shifting consumed tokens out or by
        // doubling.
        if (this.count >= this.tokens.length) {
            // need to grow or shift down
            this.grow();
        }
        ((VariableStateCache) this.tokens[this.count]).value = token;
        this.count++;
    }

    private void grow() {
        // check if we can shift down
        if (this.position > this.tokens.length >> 1 && (this.resetStart == -1 || this.resetStart > this.tokenBase)) {
            // Example: 32 slots, position 20 and no reset. dropped is 20, count - 20 tokens move
            // to slot 0, tokenBase grows by 20 and position becomes 0.
            int dropped = this.resetStart == -1 ? this.position : this.resetStart - this.tokenBase;
            int kept = this.count - dropped;
            if (kept > 0) {
                System.arraycopy(this.tokens, dropped, this.tokens, 0, kept);
            }
            // arraycopy moves references, so slots from kept upward still share cache objects with
            // the slots just filled below. Writing into them would overwrite kept tokens, which is
            // why fresh caches are put there.
            for (int i = Math.max(kept, 0); i < this.tokens.length; i++) {
                this.tokens[i] = new VariableStateCache();
            }
            // Shifting tokenBase by the same amount that count and position lose keeps every
            // absolute index unchanged.
            this.tokenBase += dropped;
            this.count -= dropped;
            this.position -= dropped;
        } else {
            // need to grow
            Object[] tmp = new Object[this.tokens.length << 1];
            System.arraycopy(this.tokens, 0, tmp, 0, this.tokens.length);
            for (int i = this.tokens.length; i < tmp.length; i++) {
                tmp[i] = new VariableStateCache();
            }
            this.tokens = tmp;
        }
    }

    protected final Token peekAhead(int offset)
    {
        // Loops because the offset may reach several tokens beyond the buffer; an offset of 0
        // returns the same token as peek. This does not set currentToken or move position.
        while (this.position + offset >= this.count) {
            this.fillToken();
        }
        return (Token) ((VariableStateCache) this.tokens[this.position + offset]).value;
    }

    protected final Token nextToken()
    {
        Token result = peek();
        advance();
        return result;
    }

    private void advance()
    {
        this.currentToken = null;
        this.position++;
    }

    protected final Token eatKind(CausalExpressionContext expected) {

        Token token = peek();
        // Consumes the token only when its kind matches; on a mismatch nothing advances and the
        // parse fails with ExpressionException.
        if (ObjectFormatter.toKind(token.getRawKind()) == expected) {
            advance();
            return token;
        } else {
            throw new ExpressionException("Missing token kind [" + expected + "]");
        }
    }


    protected final Token eat(CausalExpressionContext kind) {

        Token token = peek();
        if (ObjectFormatter.toKind(token.getRawKind()) == kind) {
            advance();
            return token;
        } else {
            throw new ExpressionException("Missing token [" + kind + "]");
        }
    }


    protected final Token eatContextual(CausalExpressionContext kind) {

        CausalExpressionContext currentTokenType = peek().getTokenType();
        if (currentTokenType == kind) {
            // A matching token type is not enough; the raw kind must agree too, or convertToKeyword
            // throws.
            return convertToKeyword(this.nextToken());
        } else {
            throw new ExpressionException("Missing contextual token kind [" + kind + "]");
        }
    }

    protected static Token convertToKeyword(Token token) {

        if (ObjectFormatter.toKind(token.getRawKind()) == token.getTokenType()) {
            return token;
        } else {
            throw new ExpressionException("Token kind [" + ObjectFormatter.toKind(token.getRawKind()) + "] does not eat contextual kind [" + token.getTokenType() + "]");
        }
    }

    /**
     * eat for a kind given by the parser's name.
     */
    protected final Token eat(ExpressionContext kind) {
        return eat(ObjectFormatter.toKind(kind.getValue()));
    }

    /**
     * eatKind for a kind given by the parser's name.
     */
    protected final Token eatKind(ExpressionContext kind) {
        return eatKind(ObjectFormatter.toKind(kind.getValue()));
    }

    /**
     * eatContextual for a kind given by the parser's name.
     */
    protected final Token eatContextual(ExpressionContext kind) {
        return eatContextual(ObjectFormatter.toKind(kind.getValue()));
    }

    /**
     * Returns true and moves the guard forward only when the absolute index has passed it. A parse
     * loop can therefore stop once an iteration consumes no tokens.
     */
    protected final boolean isMakingProgress(ProgressGuard mark) {
        int currentIndex = this.currentIndex();
        if (currentIndex > mark.position) {
            mark.position = currentIndex;
            return true;
        } else {
            return false;
        }
    }

    private int currentIndex() {
        return this.tokenBase + this.position;
    }

    private TokenSource source;
    private Object[] tokens;
    private Token currentToken;
    private int tokenBase;
    private int position;
    private int count;
    private int resetDepth;
    private int resetStart;
    private boolean flag;

    static final class ProgressGuard {

        public ProgressGuard(int position) {
            this.position = position;
        }
        public int position;
    }
}
