/*
 * Reads a String one char at a time through a sliding buffer window, letting a lexer peek,
 * consume, look ahead and seek by absolute offset. start is the source offset of buffer[0], while
 * position and markOffset are offsets into the buffer; mark() records where the current token
 * began, and getCurrentText returns the text from there to position. fillBuffer slides, grows and
 * refills the window as reads pass its end, keeping the text after the mark. Escapes written as
 * backslash-u with four hex digits or backslash-U with eight are decoded to UTF-16 units, and the
 * low surrogate and any ParseError are passed back through Ref or Pair arguments.
 */
package com.selreto.causal;

import java.io.Closeable;

final class SourceScanner implements Closeable
{
    private final String source;

    /**
     * Source offset of buffer[0]; moves when the window slides or is reloaded.
     */
    private int start;
    /**
     * Index of the next char within buffer, not within the source.
     */
    private int position;

    private final int length;

    private char[] buffer;
    /**
     * Count of valid chars in buffer; slots beyond it hold stale data.
     */
    private int bufferLength;

    /**
     * Buffer index where the current token began; fillBuffer drops only chars before it.
     */
    private int markOffset;

    public SourceScanner(String source)
    {
        this.source = source;

        start = 0;
        position = 0;

        length = source.length();

        // Nothing is read here; the first peek calls fillBuffer to load the window.
        buffer = new char[2048];

        markOffset = 0;
    }

    @Override
    public final void close()
    {
        if (buffer != null)
            {
                buffer = null;
            }
    }

    public final int getAbsolutePosition()
    {
        // Converts the buffer-relative position to an offset into the source.
        return start + position;
    }

    public final int getPosition()
    {
        return position;
    }

    public final char[] getBuffer()
    {
        return buffer;
    }

    public final int getBufferLength()
    {
        return bufferLength;
    }

    public final int getMarkPosition()
    {
        return start + markOffset;
    }

    public final int getLengthSinceMark()
    {
        // Chars read since mark(), which is the length of the current token.
        return position - markOffset;
    }

    public final void mark()
    {
        markOffset = position;
    }

    public final void seek(int value)
    {
        // value is an absolute offset, and delta is where it falls inside the window; delta equal
        // to bufferLength stays in place, since the next peek extends the window from there.
        int delta = value - start;
        if (delta < 0 || delta > bufferLength)
            {
                // target lies outside the buffered window, so reload from there
                int readCount = Math.max(Math.min(source.length(), value + buffer.length) - value, 0);

                if (readCount > 0)
                    {
                        source.getChars(value, value + readCount, buffer, 0);
                    }

                // The old mark may lie outside the new window, so it is reset to the window start.
                markOffset = 0;
                position = 0;
                start = value;
                bufferLength = readCount;
            }
        else
            {
                // Inside the window only the position moves; buffer contents and mark stay as they
                // are.
                position = delta;
            }
    }

    private boolean fillBuffer()
    {
        // Acts only once every buffered char has been read; otherwise the next char is already
        // available.
        if (position >= bufferLength)
            {
                if (getAbsolutePosition() >= length)
                    {
                        return false;
                    }

                // consider if we should discard buffer behind mark
                if (markOffset > bufferLength / 4)
                    {
                        // Shifts chars from the mark onward to the front so the current token
                        // survives; e.g. bufferLength 2048 and markOffset 600 (over 512) move 1448
                        // chars, and start advances by 600 so absolute positions are unchanged.
                        System.arraycopy(buffer, markOffset, buffer, 0, bufferLength - markOffset);
                        bufferLength -= markOffset;
                        position -= markOffset;
                        start += markOffset;
                        markOffset = 0;
                    }

                // When the mark is near the front, little is dropped and the window can still be
                // full; doubling keeps the whole token, e.g. 2048 becomes 4096.
                if (bufferLength >= buffer.length)
                    {
                        // buffer is full, so grow it
                        char[] old = buffer;
                        buffer = new char[buffer.length << 1];
                        System.arraycopy(old, 0, buffer, 0, bufferLength);
                    }

                // Fills the free tail of the buffer, limited by what remains of the source after
                // the window end at start + bufferLength.
                int readCount = Math.min(length - (start + bufferLength), buffer.length - bufferLength);

                source.getChars(bufferLength + start, bufferLength + start + readCount, buffer, bufferLength);
                bufferLength += readCount;

                // False only when no chars remained to read.
                return readCount > 0;
            }

        return true;
    }

    final boolean isAtEnd()
    {
        // True only when the window is used up and its end reaches the source end, so a refill
        // could add nothing.
        return position >= bufferLength && getAbsolutePosition() >= length;
    }

    public final void advance()
    {
        // No bounds check; a position past the window is handled by the next peek, which refills
        // or reports end-of-stream.
        position++;
    }

    public final void advanceBy(int value)
    {
        position += value;
    }

    public final char consume()
    {
        char result = peek();
        // At end-of-stream the position is not advanced, so repeated consume calls keep returning
        // the sentinel.
        if (result != '\uFFFF')
            {
                advance();
            }

        return result;
    }

    public final char peek()
    {
        // Refills only when the window is used up, and returns the sentinel only if the source has
        // ended.
        if (position >= bufferLength && !fillBuffer())
            {
                return '\uFFFF'; //end-of-stream
            }

        return buffer[position];
    }

    public final char peekAt(int offset)
    {
        // Saved as an absolute offset because fillBuffer may slide the window, changing start and
        // position, while reading ahead.
        int pos = getAbsolutePosition();
        char result;
        advanceBy(offset);
        if (position >= bufferLength && !fillBuffer())
            {
                result = '\uFFFF'; //end-of-stream
            }
        else
            {
                result = buffer[position];
            }

        // Restores the scan point so the lookahead consumes nothing; the mark is kept if pos is
        // still inside the window.
        seek(pos);
        return result;
    }

    public final boolean isUnicodeEscapeStart()
    {
        char next;
        // Looks ahead without consuming: true for a backslash followed by 'u' or 'U'.
        if (peek() == '\\' && ((next = peekAt(1)) == 'U' || next == 'u'))
            {
                return true;
            }

        return false;
    }

    public final char readCharacter(Ref<Character> lowSurrogate)
    {
        // The Ref doubles as output: the finally block writes the low surrogate back on every
        // return path.
        char surrogate = lowSurrogate.value;
        try
            {
                if (isUnicodeEscapeStart())
                    {
                        Ref<Character> escapedSurrogate = new Ref<Character>(surrogate);
                        // Decoded without consuming and with errors suppressed, so the escape can
                        // be read again later with reporting.
                        char result = readEscapedCharacter(escapedSurrogate);
                        surrogate = escapedSurrogate.value;
                        return result;
                    }

                // A plain char has no low surrogate, so the sentinel is stored; the char is
                // peeked, not consumed.
                surrogate = '\uFFFF';
                return peek();
            }
        finally
            {
                lowSurrogate.value = surrogate;
            }
    }


    // reads an escape without consuming it or reporting errors
    public final char readEscapedCharacter(Ref<Character> lowSurrogate)
    {
        char surrogate = lowSurrogate.value;
        try
            {
                int start = getAbsolutePosition();
                Pair<Character, ParseError> error = new Pair<Character, ParseError>(surrogate, null);
                // true suppresses error creation, so the error slot stays null.
                char result = readEscapeBody(true, error);
                surrogate = error.first;
                // Rewinds to the backslash so the escape is left unread.
                seek(start);
                return result;
            }
        finally
            {
                lowSurrogate.value = surrogate;
            }
    }

    public final char readCharacterWithErrors(Pair<Character, ParseError> error)
    {
        char surrogate = error.first;
        ParseError parseError = error.second;
        try
            {
                char current = peek();
                char next;
                // The same test as isUnicodeEscapeStart, but keeping current for the plain case.
                if (current == '\\' && ((next = peekAt(1)) == 'U' || next == 'u'))
                    {
                        Pair<Character, ParseError> escapeResult = new Pair<Character, ParseError>(surrogate, parseError);
                        // false reports malformed escapes, and the position stays after the digits
                        // that were read.
                        char result = readEscapeBody(false, escapeResult);
                        surrogate = escapeResult.first;
                        parseError = escapeResult.second;
                        return result;
                    }

                // Plain chars clear both outputs so stale values from an earlier escape don't
                // carry over.
                surrogate = '\uFFFF';
                parseError = null;
                advance();
                return current;
            }
        finally
            {
                error.first = surrogate;
                error.second = parseError;
            }
    }

    public final char readEscapeWithErrors(Pair<Character, ParseError> error)
    {
        char surrogate = error.first;
        ParseError parseError = error.second;
        try
            {
                Pair<Character, ParseError> escapeResult = new Pair<Character, ParseError>(surrogate, parseError);
                // Expects the scanner to sit on the backslash; the escape is consumed and errors
                // are reported.
                char result = readEscapeBody(false, escapeResult);
                surrogate = escapeResult.first;
                parseError = escapeResult.second;
                return result;
            }
        finally
            {
                error.first = surrogate;
                error.second = parseError;
            }
    }

    private char readEscapeBody(boolean scanningBrieflyForLineEndings, Pair<Character, ParseError> error)
    {
        // Both outputs are reset first and written back in finally, so every return, including the
        // early ones, leaves the Pair current.
        char surrogate = error.first;
        ParseError parseError = error.second;
        try
            {
                surrogate = '\uFFFF';
                parseError = null;

                // Absolute start of the escape, used to size any error span.
                int start = getAbsolutePosition();

                peek();
                advance(); // skip the backslash

                // The letter after the backslash picks the form: 'U' takes eight hex digits, and
                // anything else takes the four-digit path.
                char endDelimiter = peek();
                if (endDelimiter == 'U')
                    {
                        // universal character name
                        advance(); // skip 'U'

                        long unicode = 0L;
                        if (CausalUtils.isHexDigit(peek()))
                            {
                                // Collects up to eight digits, most significant first; e.g.
                                // U0001F600 builds 0x1F600. A non-hex char stops the loop early,
                                // recording an error when reporting, and the digits read so far
                                // are still used.
                                for (int i = 0; i < 8; i++)
                                    {
                                        if (CausalUtils.isHexDigit(endDelimiter = peek()))
                                            {
                                                unicode = (unicode << 4) + CausalUtils.hexDigitValue(endDelimiter);
                                                advance();
                                            }
                                        else
                                            {
                                                if (!scanningBrieflyForLineEndings)
                                                    {
                                                        // 8 hex digits expected
                                                        parseError = createEscapeError(start);
                                                    }

                                                break;
                                            }
                                    }

                                // Values beyond the last code point, 0x10FFFF, give an error and
                                // return the last peeked char instead of a decoded one.
                                if (unicode > 0x10FFFF)
                                    {
                                        if (!scanningBrieflyForLineEndings)
                                            {
                                                parseError = createEscapeError(start);
                                            }

                                        return endDelimiter;
                                    }

                                Ref<Character> lowSurrogate = new Ref<Character>('\uFFFF');
                                // Above 0xFFFF this yields the high surrogate and sets the low
                                // one; below it, the char itself.
                                char result = encodeCodePoint(unicode, lowSurrogate);
                                surrogate = lowSurrogate.value;
                                return result;
                            }

                        // 8 hex digits expected
                        if (!scanningBrieflyForLineEndings)
                            {
                                parseError = createEscapeError(start);
                            }

                        // With no hex digit after 'U', the 'U' itself is returned, and the
                        // position is after it.
                        return endDelimiter;
                    }

                int c;
                {
                    // Steps over the letter after the backslash, whatever it is.
                    advance(); // skip u

                    c = 0;
                    if (CausalUtils.isHexDigit(peek()))
                        {
                            // e.g. u0041 gives 0x41, 'A'. Fewer digits stop the loop and the short
                            // value is still returned; an error is recorded only when the letter
                            // was 'u'.
                            for (int i = 0; i < 4; i++)
                                {
                                    char digit;
                                    if (CausalUtils.isHexDigit(digit = peek()))
                                        {
                                            c = (c << 4) + CausalUtils.hexDigitValue(digit);
                                            advance();
                                        }
                                    else
                                        {
                                            if (endDelimiter == 'u' && !scanningBrieflyForLineEndings)
                                                {
                                                    // 4 hex digits required
                                                    parseError = createEscapeError(start);
                                                }

                                            break;
                                        }
                                }

                            return (char)c;
                        }
                }

                if (!scanningBrieflyForLineEndings)
                    {
                        parseError = createEscapeError(start);
                    }

                // No hex digit followed, so the letter itself is returned.
                return endDelimiter;
            }
        finally
            {
                error.first = surrogate;
                error.second = parseError;
            }
    }

    private ParseError createEscapeError(int errorStart)
    {
        // The error start is relative to the mark, the token start, and its length runs from the
        // backslash to the current position; e.g. mark at 10, escape at 14 and now at 20 give
        // start 4, length 6.
        return new ParseError(errorStart - getMarkPosition(), getAbsolutePosition() - errorStart, DiagnosticCode.E_R_R__ILLEGAL_ESCAPE);
    }

    public final String getSource()
    {
        return source;
    }

    public final String getCurrentText()
    {
        // Token text runs from the mark to the current position.
        return substring(getMarkPosition(), getLengthSinceMark());
    }

    private String substring(int absoluteIndex, int len)
    {
        // Converts the absolute index to a buffer index; the text must still be in the window.
        int startIndex = absoluteIndex - start;
        // Common short texts (space, newline, CRLF, comment openers) return string literals
        // instead of new String copies.
        switch (len)
            {
                case 0:
                    return "";
                case 1:
                    if (buffer[startIndex] == ' ')
                        {
                            return " ";
                        }

                    if (buffer[startIndex] == '\n')
                        {
                            return "\n";
                        }

                    break;
                case 2:
                    char first;
                    if ((first = buffer[startIndex]) == '\r' && buffer[startIndex + 1] == '\n')
                        {
                            return "\r\n";
                        }

                    if (first == '/' && buffer[startIndex + 1] == '/')
                        {
                            return "//";
                        }

                    break;
                case 3:
                    if (buffer[startIndex] == '/' && buffer[startIndex + 1] == '/' && buffer[startIndex + 2] == ' ')
                        {
                            return "// ";
                        }

                    break;
            }

        return new String(buffer, startIndex, len);
    }

    /**
     Encodes a Unicode code point as UTF16 surrogate pair.
     Returns the high surrogate (or the character itself) and stores the low surrogate.
     */
    private static char encodeCodePoint(long codePoint, Ref<Character> lowSurrogate)
    {
        char surrogate = lowSurrogate.value;
        if (codePoint < 0x10000)
            {
                lowSurrogate.value = '\uFFFF'; // undefined
                return (char)codePoint;
            }

        try
            {
                // e.g. 0x1F600: 0x1F600 - 0x10000 = 0xF600, so the high unit is 0xF600 / 0x400 +
                // 0xD800 = 0xD83D and the low unit is 0xF600 % 0x400 + 0xDC00 = 0xDE00.
                surrogate = (char)((codePoint - 0x10000) % 0x400 + 0xDC00);
                return (char)((codePoint - 0x10000) / 0x400 + 0xD800);
            }
        finally
            {
                // finally stores the low surrogate after both results are computed.
                lowSurrogate.value = surrogate;
            }
    }

}
