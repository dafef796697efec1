package shrimp.compiler.lexer;

public class Token {
    public final TokenType type;
    public final String lexeme;
    /**
     * The Integer, Float or String value of a literal token; null for all others.
     */
    public final Object literal;
    public final int line;

    public Token(TokenType type, String lexeme, Object literal, int line) {
        this.type = type;
        this.lexeme = lexeme;
        this.literal = literal;
        this.line = line;
    }
}
