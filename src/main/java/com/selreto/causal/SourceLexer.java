package com.selreto.causal;

import com.selreto.ExpressionException;

import java.util.HashMap;
import java.util.Map;

/**
 * Lexer of the causal expression language: reads the tokens of a C#-style statement block from a
 * SourceScanner and hands them to the parser one by one. Whitespace, line breaks and comments are
 * trivia; their widths stay on the token before and after them. No token starts with '>>': the
 * parser joins a '>' and an adjacent '>' or '>=' into a shift. Every lexical error is an
 * ExpressionException.
 */
final class SourceLexer implements TokenSource
{
    /**
     * Identifiers that the parser reads as keywords in some places (through
     * Token.contextualKind); everywhere else they are plain names.
     */
    private static final Map<String, CausalExpressionContext> contextualKeywords = new HashMap<>();

    static
    {
        contextualKeywords.put("yield", CausalExpressionContext.YIELD_KEYWORD);
        contextualKeywords.put("partial", CausalExpressionContext.PARTIAL_KEYWORD);
        contextualKeywords.put("from", CausalExpressionContext.FROM_KEYWORD);
        contextualKeywords.put("nameof", CausalExpressionContext.NAME_OF_KEYWORD);
        contextualKeywords.put("async", CausalExpressionContext.ASYNC_KEYWORD);
        contextualKeywords.put("await", CausalExpressionContext.AWAIT_KEYWORD);
        contextualKeywords.put("when", CausalExpressionContext.WHEN_KEYWORD);
        contextualKeywords.put("var", CausalExpressionContext.VAR_KEYWORD);
        contextualKeywords.put("_", CausalExpressionContext.UNDERSCORE_TOKEN);
    }

    private final SourceScanner scanner;

    // the reserved keywords
    private final CausalArgumentChecks keywords = new CausalArgumentChecks();

    // the token being read: kind (startContext), contextual kind (endContext), text, and for a
    // literal its value type and value (rawText for strings, symbol for characters)
    private final TokenValue info = new TokenValue();

    SourceLexer(String text)
    {
        this.scanner = new SourceScanner(text);
    }

    @Override
    public Token nextToken()
    {
        int leading = skipTrivia(false);
        scanToken();
        int trailing = skipTrivia(true);
        return Token.withTrivia(createToken(), leading, trailing);
    }

    private Token createToken()
    {
        switch (info.elementType)
        {
            case SYSTEM__INT32:
                return Token.withValue(info.startContext, info.text, info.intValue);
            case SYSTEM__DOUBLE:
                return Token.withValue(info.startContext, info.text, info.doubleValue);
            case SYSTEM__STRING:
                return Token.withValue(info.startContext, info.text, info.rawText);
            case SYSTEM__CHAR:
                return Token.withValue(info.startContext, info.text, info.symbol);
            default:
                if (info.startContext == CausalExpressionContext.IDENTIFIER_TOKEN)
                {
                    return Token.ofText(info.endContext, info.text, info.text);
                }
                return Token.forKind(info.startContext);
        }
    }

    /**
     * Skips whitespace, line breaks and comments, and returns how many characters it skipped.
     * Trailing trivia ends with the first line break, which it includes; the rest of the trivia
     * leads the next token.
     */
    private int skipTrivia(boolean trailing)
    {
        int start = scanner.getAbsolutePosition();
        while (true)
        {
            char c = scanner.peek();
            if (scanner.isAtEnd())
            {
                break;
            }
            if (CausalUtils.isLineBreak(c))
            {
                scanner.advance();
                if (c == '\r' && scanner.peek() == '\n')
                {
                    scanner.advance();
                }
                if (trailing)
                {
                    break;
                }
            }
            else if (CausalUtils.isJavaWhitespace(c))
            {
                scanner.advance();
            }
            else if (c == '/' && scanner.peekAt(1) == '/')
            {
                while (!CausalUtils.isLineBreak(scanner.peek()) && !scanner.isAtEnd())
                {
                    scanner.advance();
                }
            }
            else if (c == '/' && scanner.peekAt(1) == '*')
            {
                scanner.advanceBy(2);
                while (scanner.peek() != '*' || scanner.peekAt(1) != '/')
                {
                    if (scanner.isAtEnd())
                    {
                        throw new ExpressionException("End-of-file found, '*/' expected");
                    }
                    scanner.advance();
                }
                scanner.advanceBy(2);
            }
            else
            {
                break;
            }
        }
        return scanner.getAbsolutePosition() - start;
    }

    private void scanToken()
    {
        info.startContext = CausalExpressionContext.NONE;
        info.endContext = CausalExpressionContext.NONE;
        info.elementType = ElementType.NONE;
        info.rawText = null;

        scanner.mark();
        char c = scanner.peek();
        if (scanner.isAtEnd())
        {
            info.startContext = CausalExpressionContext.END_OF_FILE_TOKEN;
            return;
        }
        if (ProxyEntry.isIdentifierStart(c))
        {
            scanIdentifierOrKeyword();
            return;
        }
        if (isDigit(c) || c == '.' && isDigit(scanner.peekAt(1)))
        {
            scanNumber();
            return;
        }
        switch (c)
        {
            case '"':
                scanner.advance();
                scanString();
                return;
            case '\'':
                scanner.advance();
                scanCharacter();
                return;
            case '@':
                if (scanner.peekAt(1) == '"')
                {
                    scanner.advanceBy(2);
                    scanVerbatimString();
                    return;
                }
                break;
            case '$':
                if (scanner.peekAt(1) == '"' || scanner.peekAt(1) == '@')
                {
                    throw new ExpressionException("Interpolated strings not supported");
                }
                break;
            default:
                break;
        }
        info.startContext = scanPunctuation(c);
    }

    private void scanIdentifierOrKeyword()
    {
        do
        {
            scanner.advance();
        }
        while (ProxyEntry.isIdentifierPart(scanner.peek()) && !scanner.isAtEnd());

        String text = scanner.getCurrentText();
        info.text = text;
        Ref<CausalExpressionContext> keyword = new Ref<>(CausalExpressionContext.NONE);
        if (keywords.isKeyword(text, keyword))
        {
            info.startContext = keyword.value;
            info.endContext = keyword.value;
        }
        else
        {
            CausalExpressionContext contextual = contextualKeywords.get(text);
            info.startContext = CausalExpressionContext.IDENTIFIER_TOKEN;
            info.endContext = contextual != null ? contextual : CausalExpressionContext.IDENTIFIER_TOKEN;
        }
    }

    /**
     * Decimal digits with an optional fraction and exponent. A fraction, an exponent or a d suffix
     * makes a double; anything else is an int.
     */
    private void scanNumber()
    {
        boolean real = false;
        skipDigits();
        if (scanner.peek() == '.' && isDigit(scanner.peekAt(1)))
        {
            real = true;
            scanner.advance();
            skipDigits();
        }
        char c = scanner.peek();
        if (c == 'e' || c == 'E')
        {
            real = true;
            scanner.advance();
            if (scanner.peek() == '+' || scanner.peek() == '-')
            {
                scanner.advance();
            }
            if (!isDigit(scanner.peek()))
            {
                throw new ExpressionException("Exponent expected");
            }
            skipDigits();
        }
        String number = scanner.getCurrentText();
        c = scanner.peek();
        if (c == 'd' || c == 'D')
        {
            real = true;
            scanner.advance();
        }
        else if (ProxyEntry.isIdentifierPart(c) && !scanner.isAtEnd())
        {
            throw new ExpressionException("Numeric literal suffix [" + c + "] not supported");
        }

        info.startContext = CausalExpressionContext.NUMERIC_LITERAL_TOKEN;
        info.text = scanner.getCurrentText();
        if (real)
        {
            info.elementType = ElementType.SYSTEM__DOUBLE;
            info.doubleValue = Double.parseDouble(number);
        }
        else
        {
            if (number.length() > 10 || Long.parseLong(number) > Integer.MAX_VALUE)
            {
                throw new ExpressionException("Integral constant is too large [" + number + "]");
            }
            info.elementType = ElementType.SYSTEM__INT32;
            info.intValue = Integer.parseInt(number);
        }
    }

    private void skipDigits()
    {
        while (isDigit(scanner.peek()))
        {
            scanner.advance();
        }
    }

    /**
     * A regular string, after its opening quote: escapes are decoded, and it must close on the
     * same line.
     */
    private void scanString()
    {
        StringBuilder value = new StringBuilder();
        while (true)
        {
            char c = scanner.peek();
            if (scanner.isAtEnd() || CausalUtils.isLineBreak(c))
            {
                throw new ExpressionException("Newline in constant");
            }
            if (c == '"')
            {
                scanner.advance();
                break;
            }
            if (c == '\\')
            {
                value.append(scanEscape());
            }
            else
            {
                value.append(c);
                scanner.advance();
            }
        }
        setString(value.toString());
    }

    /**
     * A verbatim string, after its @": no escapes except "" for a quote, and it may span lines.
     */
    private void scanVerbatimString()
    {
        StringBuilder value = new StringBuilder();
        while (true)
        {
            char c = scanner.peek();
            if (scanner.isAtEnd())
            {
                throw new ExpressionException("Unterminated string literal");
            }
            scanner.advance();
            if (c == '"')
            {
                if (scanner.peek() != '"')
                {
                    break;
                }
                scanner.advance();
            }
            value.append(c);
        }
        setString(value.toString());
    }

    private void setString(String value)
    {
        info.startContext = CausalExpressionContext.STRING_LITERAL_TOKEN;
        info.text = scanner.getCurrentText();
        info.elementType = ElementType.SYSTEM__STRING;
        info.rawText = value;
    }

    /**
     * A character literal, after its opening quote: one character or escape, then a quote.
     */
    private void scanCharacter()
    {
        char c = scanner.peek();
        if (c == '\'')
        {
            throw new ExpressionException("Empty character literal");
        }
        if (scanner.isAtEnd() || CausalUtils.isLineBreak(c))
        {
            throw new ExpressionException("Newline in constant");
        }
        String value;
        if (c == '\\')
        {
            value = scanEscape();
        }
        else
        {
            value = String.valueOf(c);
            scanner.advance();
        }
        if (value.length() != 1 || scanner.peek() != '\'')
        {
            throw new ExpressionException("Too many characters in character literal");
        }
        scanner.advance();

        info.startContext = CausalExpressionContext.CHARACTER_LITERAL_TOKEN;
        info.text = scanner.getCurrentText();
        info.elementType = ElementType.SYSTEM__CHAR;
        info.symbol = value.charAt(0);
    }

    /**
     * Reads an escape sequence at the backslash and returns the text it stands for: one
     * character, or two for a \U escape beyond the basic plane.
     */
    private String scanEscape()
    {
        char letter = scanner.peekAt(1);
        if (letter == 'u' || letter == 'U')
        {
            Pair<Character, ParseError> error = new Pair<>('\uFFFF', null);
            char c = scanner.readEscapeWithErrors(error);
            if (error.second != null)
            {
                throw new ExpressionException("Unrecognized escape sequence");
            }
            return error.first == '\uFFFF' ? String.valueOf(c) : new String(new char[]{c, error.first});
        }
        scanner.advanceBy(2);
        switch (letter)
        {
            case '\'':
            case '"':
            case '\\':
                return String.valueOf(letter);
            case '0':
                return "\0";
            case 'a':
                return "\u0007";
            case 'b':
                return "\b";
            case 'f':
                return "\f";
            case 'n':
                return "\n";
            case 'r':
                return "\r";
            case 't':
                return "\t";
            case 'v':
                return "\u000b";
            case 'x':
            {
                // one to four hex digits
                if (!CausalUtils.isHexDigit(scanner.peek()))
                {
                    throw new ExpressionException("Unrecognized escape sequence");
                }
                int value = 0;
                for (int i = 0; i < 4 && CausalUtils.isHexDigit(scanner.peek()); i++)
                {
                    value = (value << 4) + CausalUtils.hexDigitValue(scanner.consume());
                }
                return String.valueOf((char) value);
            }
            default:
                throw new ExpressionException("Unrecognized escape sequence");
        }
    }

    /**
     * The operator or punctuation starting with c, longest match first; '>' stays single.
     */
    private CausalExpressionContext scanPunctuation(char c)
    {
        scanner.advance();
        switch (c)
        {
            case '~':
                return CausalExpressionContext.TILDE_TOKEN;
            case '!':
                return next('=') ? CausalExpressionContext.EXCLAMATION_EQUALS_TOKEN : CausalExpressionContext.EXCLAMATION_TOKEN;
            case '^':
                return next('=') ? CausalExpressionContext.CARET_EQUALS_TOKEN : CausalExpressionContext.CARET_TOKEN;
            case '&':
                return next('&') ? CausalExpressionContext.AMPERSAND_AMPERSAND_TOKEN
                        : next('=') ? CausalExpressionContext.AMPERSAND_EQUALS_TOKEN : CausalExpressionContext.AMPERSAND_TOKEN;
            case '*':
                return next('=') ? CausalExpressionContext.ASTERISK_EQUALS_TOKEN : CausalExpressionContext.ASTERISK_TOKEN;
            case '(':
                return CausalExpressionContext.OPEN_PAREN_TOKEN;
            case ')':
                return CausalExpressionContext.CLOSE_PAREN_TOKEN;
            case '-':
                return next('-') ? CausalExpressionContext.MINUS_MINUS_TOKEN
                        : next('=') ? CausalExpressionContext.MINUS_EQUALS_TOKEN
                        : next('>') ? CausalExpressionContext.MINUS_GREATER_THAN_TOKEN : CausalExpressionContext.MINUS_TOKEN;
            case '+':
                return next('+') ? CausalExpressionContext.PLUS_PLUS_TOKEN
                        : next('=') ? CausalExpressionContext.PLUS_EQUALS_TOKEN : CausalExpressionContext.PLUS_TOKEN;
            case '=':
                return next('=') ? CausalExpressionContext.EQUALS_EQUALS_TOKEN
                        : next('>') ? CausalExpressionContext.EQUALS_GREATER_THAN_TOKEN : CausalExpressionContext.EQUALS_TOKEN;
            case '{':
                return CausalExpressionContext.OPEN_BRACE_TOKEN;
            case '}':
                return CausalExpressionContext.CLOSE_BRACE_TOKEN;
            case '[':
                return CausalExpressionContext.OPEN_BRACKET_TOKEN;
            case ']':
                return CausalExpressionContext.CLOSE_BRACKET_TOKEN;
            case '|':
                return next('|') ? CausalExpressionContext.BAR_BAR_TOKEN
                        : next('=') ? CausalExpressionContext.BAR_EQUALS_TOKEN : CausalExpressionContext.BAR_TOKEN;
            case ':':
                return next(':') ? CausalExpressionContext.COLON_COLON_TOKEN : CausalExpressionContext.COLON_TOKEN;
            case ';':
                return CausalExpressionContext.SEMICOLON_TOKEN;
            case '<':
                if (next('<'))
                {
                    return next('=') ? CausalExpressionContext.LESS_THAN_LESS_THAN_EQUALS_TOKEN : CausalExpressionContext.LESS_THAN_LESS_THAN_TOKEN;
                }
                return next('=') ? CausalExpressionContext.LESS_THAN_EQUALS_TOKEN : CausalExpressionContext.LESS_THAN_TOKEN;
            case ',':
                return CausalExpressionContext.COMMA_TOKEN;
            case '>':
                return next('=') ? CausalExpressionContext.GREATER_THAN_EQUALS_TOKEN : CausalExpressionContext.GREATER_THAN_TOKEN;
            case '.':
                return next('.') ? CausalExpressionContext.DOT_DOT_TOKEN : CausalExpressionContext.DOT_TOKEN;
            case '?':
                if (next('?'))
                {
                    return next('=') ? CausalExpressionContext.QUESTION_QUESTION_EQUALS_TOKEN : CausalExpressionContext.QUESTION_QUESTION_TOKEN;
                }
                return CausalExpressionContext.QUESTION_TOKEN;
            case '/':
                return next('=') ? CausalExpressionContext.SLASH_EQUALS_TOKEN : CausalExpressionContext.SLASH_TOKEN;
            case '%':
                return next('=') ? CausalExpressionContext.PERCENT_EQUALS_TOKEN : CausalExpressionContext.PERCENT_TOKEN;
            default:
                throw new ExpressionException("Unexpected character [" + c + "]");
        }
    }

    private boolean next(char c)
    {
        if (scanner.peek() == c)
        {
            scanner.advance();
            return true;
        }
        return false;
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }
}
