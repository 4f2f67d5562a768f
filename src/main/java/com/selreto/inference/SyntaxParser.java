/*
 * Base for recursive-descent parsers. It pulls tokens one at a time from a TokenSource into a
 * sliding lookahead buffer and lets subclasses peek, consume by kind and backtrack to marks.
 * position indexes the buffer, baseIndex is the absolute token number of buffer slot 0, and count
 * is how many slots hold fetched tokens. firstMark records the absolute position of the outermost
 * live mark so compaction keeps every token a reset may return to. currentToken caches the token
 * at position and must be cleared whenever position moves.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

import java.io.Closeable;

abstract class SyntaxParser
        implements  Closeable
{
    protected final TokenSource source;
    private final boolean cachingEnabled;
    private  SyntaxToken currentToken;
    private  Object[] lookahead; //SlotHolder<SyntaxToken> array
    private  int baseIndex;
    private  int position;
    private  int count;
    private  int markDepth;
    private  int firstMark;

    private SyntaxParser(TokenSource source, boolean ignoreTrailingTrivia, CallStackScope scp)
    {
        this.source = source;
        this.cachingEnabled = false;
        this.lookahead = new Object[32];
        for(int i = 0; i < lookahead.length; i++) {
            lookahead[i] = new SlotHolder<SyntaxToken>();
        }
    }

    protected SyntaxParser(TokenSource source)
    {
        this(source, false, null);
    }

    @Override
    public void close() {
    }

    /**
     * The mark carries its nesting depth and absolute position, and each mark is paired with a
     * release. While any mark is held, compaction can only shift the buffer down to firstMark;
     * after that, a full buffer grows instead.
     */
    protected final ParserMark mark() {
        int pos = absolutePosition();
        if(this.markDepth == 0) {
            this.firstMark = pos;
        }
        this.markDepth++;
        return new ParserMark(markDepth, pos);
    }

    protected final void reset(Holder<ParserMark> mark) {
        ParserMark m = mark.value;
        try {
            // The mark's absolute position is turned back into a buffer index with the current
            // baseIndex. This works because compaction never shifts past firstMark. Clearing
            // currentToken makes the next peekToken reread at the restored position.
            this.position = (m.position - this.baseIndex);
            this.currentToken = null;
        } finally {
            mark.value = m;
        }
    }

    protected final void release(Holder<ParserMark> mark) {
        ParserMark m = mark.value;
        try {
            // Release only lowers the depth and leaves position alone, so the parse keeps what it
            // consumed since the mark. Releasing the outermost mark sets firstMark to -1, which
            // lets growOrCompact drop every token before position.
            this.markDepth--;
            if(this.markDepth == 0) {
                this.firstMark = -1;
            }
        } finally {
            mark.value = m;
        }
    }

    protected final SyntaxToken peekToken()
    {
        if(this.currentToken == null) {
            // At most one fetch is needed here because position never exceeds count: eatCurrent
            // peeks before advancing, and peekAhead fetches up to the slot it reads.
            if(this.position >= this.count) {
                fetchToken();
            }
            currentToken = ((SlotHolder<SyntaxToken>)lookahead[position]).value;
        }
        return this.currentToken;
    }

    private void fetchToken() {
        addToken(this.source.nextToken());
    }

    private void addToken(SyntaxToken token) {
        if(this.count >= this.lookahead.length) {
            growOrCompact();
        }
        ((SlotHolder<SyntaxToken>)lookahead[count]).value = token;
        count++;
    }

    private void growOrCompact() {
        // Compaction needs position past half the buffer and either no live mark or a first mark
        // beyond slot 0; otherwise the buffer doubles.
        if(this.position > this.lookahead.length >> 1 && (this.firstMark == -1 || this.firstMark > this.baseIndex)) {
            // Example without marks: with a 32-slot buffer, count 32 and position 20, shift is 20
            // and n is 12. Slots 20 to 31 move to 0 to 11, then baseIndex rises by 20, count
            // becomes 12 and position becomes 0.
            int shift = this.firstMark == -1 ? this.position : (this.firstMark - this.baseIndex);
            int n = this.count - shift;
            if(n > 0) {
                Object[] temp = new Object[this.lookahead.length];
                System.arraycopy (lookahead, shift, temp, 0, n);
                // The front holders are rotated to the tail so every slot still holds a SlotHolder
                // for addToken to fill.
                System.arraycopy (lookahead, 0, temp, n, this.lookahead.length - n);
                this.lookahead = temp;
            }
            this.baseIndex += shift;
            this.count -= shift;
            this.position -= shift;
        }
        else {
            // Doubling keeps every existing index and baseIndex unchanged, so marks and position
            // stay valid.
            Object[] temp = new Object[(this.lookahead.length << 1)];
            System.arraycopy(lookahead, 0, temp, 0, this.lookahead.length);
            for(int l = this.lookahead.length; l < temp.length; l++) {
                temp[l] = new SlotHolder<SyntaxToken>();
            }
            this.lookahead = temp;
        }
    }

    protected final SyntaxToken peekAhead(int offset)
    {
        // Unlike peekToken, this fetches as many tokens as the offset needs and leaves
        // currentToken untouched; offset 0 is the current token.
        while(this.position + offset >= this.count) {
            fetchToken();
        }
        return ((SlotHolder<SyntaxToken>)lookahead[position + offset]).value;
    }

    protected final SyntaxToken eatCurrent()
    {
        final SyntaxToken token = peekToken();
        advance();
        return token;
    }

    private void advance() {
        this.currentToken = null;
        this.position++;
    }

    protected final SyntaxToken eatKind(TokenKind kind) {
        SyntaxToken token = this.peekToken();
        // The mapped raw kind is compared. On a mismatch the exception is thrown without
        // advancing, and eatExpectedKind below differs only in its message.
        if(KindMapper.toKind(token.getRawKind()) == kind) {
            advance();
            return token;
        }
        throw new ExpressionException("Missing token kind [" + kind + "]");
    }

    protected final SyntaxToken eatExpectedKind(TokenKind kind) {
        SyntaxToken token = peekToken();
        if(KindMapper.toKind(token.getRawKind()) == kind) {
            advance();
            return token;
        }
        throw new ExpressionException("Missing token [" + kind + "]");
    }

    protected final SyntaxToken eatContextual(TokenKind kind) {
        if(peekToken().getContextualKind() == kind) {
            // The contextual kind is checked first, then checkContextual requires the mapped raw
            // kind to equal it. The token is already consumed by then, so a failure there leaves
            // position advanced.
            return checkContextual(eatCurrent());
        }
        throw new ExpressionException("Missing contextual token kind [" + kind + "]");
    }

    protected static SyntaxToken checkContextual(SyntaxToken token) {
        if(KindMapper.toKind(token.getRawKind()) == token.getContextualKind()) {
            return token;
        }
        throw new ExpressionException("Token kind [" + KindMapper.toKind(token.getRawKind()) + "] does not eat contextual kind ["
                + token.getContextualKind() + "]");
    }

    protected final boolean markFurthest(FurthestMark mark) {
        int abs;
        // For example, with mark.position 5 and the parser at absolute position 7, it stores 7 and
        // returns true; at 5 or less it returns false.
        if((abs = absolutePosition()) > mark.position) {
            mark.position = abs;
            return true;
        }
        return false;
    }

    private int absolutePosition() {
        return this.baseIndex + this.position;
    }

    /**
     * A mutable holder that markFurthest updates in place; the constructor overwrites the -1
     * initializer.
     */
    static final class FurthestMark {
        public int position = -1;
        public FurthestMark(int position) { this.position = position; }
    }

}
