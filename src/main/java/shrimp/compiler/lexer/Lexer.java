/*
 * Scans the source once, left to right. For each token, scanTokens sets start at its first
 * character, and scanToken moves current past it; add and addLiteral then cut the lexeme as
 * source[start, current) and tag it with the current line. Spaces, tabs, carriage returns and
 * comments add no token, and every newline, including one inside a string, raises line. Runs of
 * letters, digits and underscores are looked up in KEYWORDS and otherwise become IDENTIFIER. The
 * token list lives in the instance, so a second scanTokens call only adds another EOF to the same
 * list.
 */
package shrimp.compiler.lexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns source text into tokens, ending with EOF. Keywords are lower case; "//" starts a comment
 * that runs to the end of the line.
 */
public class Lexer {
    /**
     * Lookup is exact and case-sensitive, so "If" lexes as an IDENTIFIER.
     */
    private static final Map<String, TokenType> KEYWORDS = Map.ofEntries(
            Map.entry("tide", TokenType.TIDE), Map.entry("colony", TokenType.COLONY),
            Map.entry("public", TokenType.PUBLIC), Map.entry("private", TokenType.PRIVATE),
            Map.entry("plankton", TokenType.PLANKTON), Map.entry("hook", TokenType.HOOK),
            Map.entry("if", TokenType.IF), Map.entry("else", TokenType.ELSE), Map.entry("flow", TokenType.FLOW),
            Map.entry("emit", TokenType.EMIT), Map.entry("release", TokenType.RELEASE),
            Map.entry("draw", TokenType.DRAW), Map.entry("and", TokenType.AND), Map.entry("or", TokenType.OR),
            Map.entry("true", TokenType.TRUE), Map.entry("false", TokenType.FALSE),
            Map.entry("anchor", TokenType.ANCHOR), Map.entry("key", TokenType.KEY), Map.entry("cast", TokenType.CAST),
            Map.entry("spawn", TokenType.SPAWN), Map.entry("tether", TokenType.TETHER), Map.entry("reel", TokenType.REEL));

    private final String source;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * The lexeme of the token being scanned is always source[start, current); current is the next
     * unread character.
     */
    private int start = 0;
    private int current = 0;
    /**
     * Counts from 1, and grows once for each '\n' consumed anywhere in the source.
     */
    private int line = 1;

    public Lexer(String source) {
        this.source = source;
    }

    /**
     * Throws on a character no token starts with and on an unterminated string, naming the line.
     */
    public List<Token> scanTokens() {
        while (current < source.length()) {
            start = current;
            scanToken();
        }
        // EOF has an empty lexeme and the line reached at the end, so a file ending in a newline
        // puts EOF one line past its last code.
        tokens.add(new Token(TokenType.EOF, "", null, line));
        return tokens;
    }

    private void scanToken() {
        // The first character is consumed before the switch, so match in the cases below looks at
        // the character after it.
        char c = source.charAt(current++);
        switch (c) {
            case '(': add(TokenType.LEFT_PAREN); break;
            case ')': add(TokenType.RIGHT_PAREN); break;
            case '{': add(TokenType.LEFT_BRACE); break;
            case '}': add(TokenType.RIGHT_BRACE); break;
            case '[': add(TokenType.LEFT_BRACKET); break;
            case ']': add(TokenType.RIGHT_BRACKET); break;
            case ',': add(TokenType.COMMA); break;
            case '.': add(TokenType.DOT); break;
            case ';': add(TokenType.SEMICOLON); break;
            case '+': add(TokenType.PLUS); break;
            case '-': add(TokenType.MINUS); break;
            case '*': add(TokenType.STAR); break;
            case '&': add(TokenType.BIT_AND); break;
            case '|': add(TokenType.BIT_OR); break;
            case '^': add(TokenType.BIT_XOR); break;
            case '~': add(TokenType.BIT_NOT); break;
            case '!': add(match('=') ? TokenType.BANG_EQUAL : TokenType.BANG); break;
            case '=': add(match('=') ? TokenType.EQUAL_EQUAL : TokenType.EQUAL); break;
            // '=' is tried before '<', so "<=" is LESS_EQUAL and "<<" is LSHIFT, while "<<=" lexes
            // as LSHIFT then EQUAL.
            case '<': add(match('=') ? TokenType.LESS_EQUAL : match('<') ? TokenType.LSHIFT : TokenType.LESS); break;
            case '>': add(match('=') ? TokenType.GREATER_EQUAL : match('>') ? TokenType.RSHIFT : TokenType.GREATER); break;
            case '/':
                if (match('/')) {
                    // Stops before the '\n', so the newline case still runs and raises line.
                    while (current < source.length() && source.charAt(current) != '\n')
                        current++;
                } else {
                    add(TokenType.SLASH);
                }
                break;
            case '\n': line++; break;
            case ' ': case '\r': case '\t': break;
            case '"': string(); break;
            default:
                if (Character.isDigit(c)) {
                    number();
                } else if (Character.isLetter(c) || c == '_') {
                    // Digits can continue a name but cannot start one, because the digit test
                    // above runs first; "x1_y" is one IDENTIFIER.
                    while (current < source.length() && (Character.isLetterOrDigit(source.charAt(current)) || source.charAt(current) == '_'))
                        current++;
                    add(KEYWORDS.getOrDefault(source.substring(start, current), TokenType.IDENTIFIER));
                } else {
                    throw new RuntimeException("[line " + line + "] Error: Unexpected character '" + c + "'.");
                }
        }
    }

    private void string() {
        // Kept so that an unterminated string reports the line where it opened, not the line where
        // input ran out.
        int startLine = line;
        while (current < source.length() && source.charAt(current) != '"') {
            if (source.charAt(current) == '\n')
                line++;
            current++;
        }
        if (current >= source.length())
            throw new RuntimeException("[line " + startLine + "] Error: Unterminated string.");
        current++; // closing quote
        // The literal leaves out both quotes, while the lexeme keeps them. No escapes are read, so
        // the string ends at the next '"'.
        addLiteral(TokenType.STRING, source.substring(start + 1, current - 1));
    }

    /**
     * Digits make an Integer; digits, a dot and more digits make a Float ("1." is 1 then a dot).
     */
    private void number() {
        while (current < source.length() && Character.isDigit(source.charAt(current)))
            current++;
        // A digit is needed after the dot, so "3.5" is one FLOAT but "3.x" gives INTEGER 3, DOT
        // and IDENTIFIER x.
        if (current + 1 < source.length() && source.charAt(current) == '.' && Character.isDigit(source.charAt(current + 1))) {
            current++;
            while (current < source.length() && Character.isDigit(source.charAt(current)))
                current++;
            addLiteral(TokenType.FLOAT, Float.parseFloat(source.substring(start, current)));
        } else {
            // Integer.parseInt throws NumberFormatException for runs above Integer.MAX_VALUE, such
            // as 3000000000.
            addLiteral(TokenType.INTEGER, Integer.parseInt(source.substring(start, current)));
        }
    }

    private boolean match(char expected) {
        if (current >= source.length() || source.charAt(current) != expected)
            return false;
        // A character is consumed only when it matches, so a failed match leaves the next
        // character for the following case.
        current++;
        return true;
    }

    private void add(TokenType type) {
        addLiteral(type, null);
    }

    private void addLiteral(TokenType type, Object literal) {
        // The token gets the line reached at its end, so a string spanning lines is tagged with
        // the line of its closing quote.
        tokens.add(new Token(type, source.substring(start, current), literal, line));
    }
}
