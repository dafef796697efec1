/*
 * Each grammar rule is a method that reads tokens through match, check, consume and advance over
 * the shared cursor current, and returns an AST node. Precedence comes from how the rules call
 * each other: assignment, then or, then and, then the binary levels, then unary, then postfix
 * call, then primary. At top level, parse reads tide imports and colonies. Inside bodies, one- and
 * two-token lookahead through peekAt decides between a declaration, a method and an expression.
 * The token list must end with EOF, as the Lexer's does; advance never moves past it, so every
 * loop that checks for EOF stops.
 */
package shrimp.compiler.parser;

import java.util.ArrayList;
import java.util.List;

import shrimp.compiler.ast.ASTNode;
import shrimp.compiler.ast.Expr;
import shrimp.compiler.ast.ProgramNode;
import shrimp.compiler.ast.Stmt;
import shrimp.compiler.lexer.Token;
import shrimp.compiler.lexer.TokenType;

/**
 * Recursive descent over the Lexer's tokens. The first syntax error throws, naming its line and
 * token.
 */
public class Parser {
    private final List<Token> tokens;
    /**
     * Index of the next unread token; it only moves forward, so no rule backtracks.
     */
    private int current = 0;

    public Parser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * A program is a list of tide imports and colonies.
     */
    public ProgramNode parse() {
        List<ASTNode> declarations = new ArrayList<>();
        while (!check(TokenType.EOF)) {
            if (match(TokenType.TIDE)) {
                // The dotted path is joined back together, so "tide a.b.c;" becomes
                // TideDecl("a.b.c").
                StringBuilder path = new StringBuilder(consume(TokenType.IDENTIFIER, "Expect module name after 'tide'.").lexeme);
                while (match(TokenType.DOT))
                    path.append('.').append(consume(TokenType.IDENTIFIER, "Expect module name after '.'.").lexeme);
                consume(TokenType.SEMICOLON, "Expect ';' after import.");
                declarations.add(new Stmt.TideDecl(path.toString()));
            } else {
                // Anything that is not an import is parsed as a colony, so a stray token fails
                // with "Expect 'colony' or 'tide'." unless it is public or private.
                declarations.add(colony());
            }
        }
        return new ProgramNode(declarations);
    }

    private Stmt colony() {
        // Null when neither public nor private is written.
        Token access = access();
        consume(TokenType.COLONY, "Expect 'colony' or 'tide'.");
        Token name = consume(TokenType.IDENTIFIER, "Expect colony name.");
        consume(TokenType.LEFT_BRACE, "Expect '{' after colony name.");
        List<Stmt> members = new ArrayList<>();
        // Stopping at EOF too makes a missing '}' fail in the consume below instead of looping.
        while (!check(TokenType.RIGHT_BRACE) && !check(TokenType.EOF)) {
            Token memberAccess = access();
            // Only a member with no access word can be a field. After public or private the member
            // is always read as a method, so "public int x;" fails with "Expect '(' after method
            // name.".
            members.add(memberAccess == null && isVarDecl() ? varDecl() : method(memberAccess));
        }
        consume(TokenType.RIGHT_BRACE, "Expect '}' after colony body.");
        return new Stmt.ColonyDecl(access, name, members);
    }

    private Token access() {
        return match(TokenType.PUBLIC, TokenType.PRIVATE) ? previous() : null;
    }

    private Stmt.MethodDecl method(Token access) {
        // A return type is taken only when a type is followed by another name: "void main(" keeps
        // void, while "main(" has none.
        Token returnType = isType() && peekAt(1).type == TokenType.IDENTIFIER ? advance() : null;
        Token name = consume(TokenType.IDENTIFIER, "Expect method name.");
        consume(TokenType.LEFT_PAREN, "Expect '(' after method name.");
        List<Token> params = new ArrayList<>();
        if (!check(TokenType.RIGHT_PAREN)) {
            do {
                // Uses the same two-name test: in "int x" the int is skipped, and a bare "x" is
                // kept as the name.
                if (isType() && peekAt(1).type == TokenType.IDENTIFIER)
                    advance(); // parameter types are not kept
                params.add(consume(TokenType.IDENTIFIER, "Expect parameter name."));
            } while (match(TokenType.COMMA));
        }
        consume(TokenType.RIGHT_PAREN, "Expect ')' after parameters.");
        consume(TokenType.LEFT_BRACE, "Expect '{' before method body.");
        // The '{' is consumed here because block expects to start after it.
        return new Stmt.MethodDecl(access, name, params, returnType, block());
    }

    private boolean isType() {
        return check(TokenType.PLANKTON) || check(TokenType.IDENTIFIER);
    }

    /**
     * A type followed by 'hook', or by a name that is not a method's "(".
     */
    private boolean isVarDecl() {
        // "int x;" and "int hook p" are declarations; "int f(" is a method; "x = 1" is not,
        // because EQUAL follows the first name.
        TokenType next = peekAt(1).type;
        return isType() && (next == TokenType.HOOK
                || next == TokenType.IDENTIFIER && peekAt(2).type != TokenType.LEFT_PAREN);
    }

    private Stmt varDecl() {
        Token type = advance();
        boolean isHook = match(TokenType.HOOK);
        Token name = consume(TokenType.IDENTIFIER, "Expect variable name.");
        // The initializer is null when there is no '='.
        Expr initializer = match(TokenType.EQUAL) ? expression() : null;
        consume(TokenType.SEMICOLON, "Expect ';' after variable declaration.");
        // A plankton type is stored as null; any named type keeps its token.
        return new Stmt.VarDecl(name, type.type == TokenType.PLANKTON ? null : type, isHook, initializer);
    }

    /**
     * Called after the "{" is consumed.
     */
    private Stmt.Block block() {
        List<Stmt> statements = new ArrayList<>();
        // The EOF check ends the loop on an unclosed block; the consume below then reports it.
        while (!check(TokenType.RIGHT_BRACE) && !check(TokenType.EOF))
            statements.add(statement());
        consume(TokenType.RIGHT_BRACE, "Expect '}' after block.");
        return new Stmt.Block(statements);
    }

    private Stmt statement() {
        // Checked before the other forms because a declaration and an expression statement both
        // begin with an identifier.
        if (isVarDecl())
            return varDecl();
        if (match(TokenType.LEFT_BRACE))
            return block();
        if (match(TokenType.IF)) {
            Expr condition = parenthesized("if");
            Stmt thenBranch = statement();
            // The inner statement() call takes a following else first, so an else belongs to the
            // nearest if.
            return new Stmt.If(condition, thenBranch, match(TokenType.ELSE) ? statement() : null);
        }
        if (match(TokenType.FLOW)) {
            Expr condition = parenthesized("flow");
            return new Stmt.While(condition, statement());
        }
        if (match(TokenType.EMIT)) {
            Token keyword = previous();
            // A bare "emit;" gives an Emit with a null value.
            Expr value = check(TokenType.SEMICOLON) ? null : expression();
            consume(TokenType.SEMICOLON, "Expect ';' after emit.");
            return new Stmt.Emit(keyword, value);
        }
        if (match(TokenType.RELEASE)) {
            Token keyword = previous();
            Expr target = expression();
            consume(TokenType.SEMICOLON, "Expect ';' after release.");
            return new Stmt.Release(keyword, target);
        }
        if (match(TokenType.DRAW)) {
            // Any identifier is accepted as the shape, and the arguments are not counted here.
            Token primitive = consume(TokenType.IDENTIFIER, "Expect shape after 'draw'.");
            consume(TokenType.LEFT_PAREN, "Expect '(' after shape.");
            List<Expr> args = arguments();
            consume(TokenType.SEMICOLON, "Expect ';' after draw.");
            return new Stmt.DrawStmt(primitive, args);
        }
        Expr expr = expression();
        consume(TokenType.SEMICOLON, "Expect ';' after expression.");
        return new Stmt.ExpressionStmt(expr);
    }

    private Expr parenthesized(String keyword) {
        consume(TokenType.LEFT_PAREN, "Expect '(' after '" + keyword + "'.");
        Expr expr = expression();
        consume(TokenType.RIGHT_PAREN, "Expect ')' after condition.");
        return expr;
    }

    private Expr expression() {
        return assignment();
    }

    private Expr assignment() {
        // The target is parsed as an ordinary expression first, because whether it is a target is
        // known only once '=' appears.
        Expr expr = or();
        if (match(TokenType.EQUAL)) {
            Token equals = previous();
            // Parsing the right side with assignment makes '=' group to the right: "a = b = 1" is
            // Assign(a, Assign(b, 1)).
            Expr value = assignment();
            if (expr instanceof Expr.Variable v)
                return new Expr.Assign(v.name, value);
            if (expr instanceof Expr.Get g)
                return new Expr.Set(g.object, g.name, value);
            if (expr instanceof Expr.IndexGet i)
                return new Expr.IndexSet(i.array, i.index, value);
            // Prefix reel binds tighter than '=', so "reel p = v" first parses as Unary(reel, p),
            // which becomes PointerSet(p, v).
            if (expr instanceof Expr.Unary u && u.operator.type == TokenType.REEL)
                return new Expr.PointerSet(u.right, value);
            // The right side has already been parsed, and the error names the '=' token and its
            // line.
            throw error(equals, "Invalid assignment target.");
        }
        return expr;
    }

    private Expr or() {
        Expr expr = and();
        // 'or' is the loosest operator and groups to the left.
        while (match(TokenType.OR))
            expr = new Expr.Logical(expr, previous(), and());
        return expr;
    }

    private Expr and() {
        Expr expr = binary(0);
        while (match(TokenType.AND))
            expr = new Expr.Logical(expr, previous(), binary(0));
        return expr;
    }

    /**
     * Binary operators from loosest to tightest; each level is left-associative.
     */
    private static final TokenType[][] LEVELS = {
            { TokenType.BIT_OR }, { TokenType.BIT_XOR }, { TokenType.BIT_AND },
            { TokenType.EQUAL_EQUAL, TokenType.BANG_EQUAL },
            { TokenType.LESS, TokenType.LESS_EQUAL, TokenType.GREATER, TokenType.GREATER_EQUAL },
            { TokenType.LSHIFT, TokenType.RSHIFT }, { TokenType.PLUS, TokenType.MINUS },
            { TokenType.STAR, TokenType.SLASH } };

    private Expr binary(int level) {
        // Past STAR and SLASH, the tightest level, parsing drops to prefix operators.
        if (level == LEVELS.length)
            return unary();
        Expr expr = binary(level + 1);
        while (match(LEVELS[level]))
            expr = new Expr.Binary(expr, previous(), binary(level + 1));
        return expr;
    }

    private Expr unary() {
        // Prefix operators stack by recursion. MINUS is not among them, so "-1" reaches primary
        // and fails with "Expect expression.".
        if (match(TokenType.BANG, TokenType.BIT_NOT, TokenType.TETHER, TokenType.REEL))
            return new Expr.Unary(previous(), unary());
        return call();
    }

    private Expr call() {
        Expr expr = primary();
        // Postfix forms chain in any order: a.b(c)[0] becomes IndexGet(Call(Get(a, b), [c]), 0).
        while (true) {
            if (match(TokenType.LEFT_PAREN)) {
                expr = new Expr.Call(expr, arguments());
            } else if (match(TokenType.DOT)) {
                expr = new Expr.Get(expr, consume(TokenType.IDENTIFIER, "Expect property name after '.'."));
            } else if (match(TokenType.LEFT_BRACKET)) {
                Expr index = expression();
                consume(TokenType.RIGHT_BRACKET, "Expect ']' after index.");
                expr = new Expr.IndexGet(expr, index);
            } else {
                return expr;
            }
        }
    }

    /**
     * Called after the "(" is consumed; consumes the ")".
     */
    private List<Expr> arguments() {
        List<Expr> args = new ArrayList<>();
        if (!check(TokenType.RIGHT_PAREN)) {
            do {
                args.add(expression());
            } while (match(TokenType.COMMA));
        }
        consume(TokenType.RIGHT_PAREN, "Expect ')' after arguments.");
        return args;
    }

    private Expr primary() {
        if (match(TokenType.INTEGER, TokenType.FLOAT, TokenType.STRING))
            return new Expr.Literal(previous().literal);
        if (match(TokenType.TRUE, TokenType.FALSE))
            return new Expr.Literal(previous().type == TokenType.TRUE);
        if (match(TokenType.IDENTIFIER, TokenType.ANCHOR, TokenType.KEY))
            return new Expr.Variable(previous());
        if (match(TokenType.CAST))
            return new Expr.CastExpr(parenthesized("cast"));
        if (match(TokenType.SPAWN))
            return new Expr.SpawnExpr(consume(TokenType.IDENTIFIER, "Expect colony name after 'spawn'."));
        if (match(TokenType.LEFT_PAREN)) {
            Expr expr = expression();
            consume(TokenType.RIGHT_PAREN, "Expect ')' after expression.");
            return expr;
        }
        // The error names the current token without consuming it.
        throw error(peek(), "Expect expression.");
    }

    private boolean match(TokenType... types) {
        // The types are tried in order, and at most one token is consumed.
        for (TokenType type : types) {
            if (check(type)) {
                advance();
                return true;
            }
        }
        return false;
    }

    private Token consume(TokenType type, String message) {
        if (check(type))
            return advance();
        throw error(peek(), message);
    }

    private boolean check(TokenType type) {
        return peek().type == type;
    }

    private Token advance() {
        // At EOF current stays where it is, and the token before EOF is returned.
        if (!check(TokenType.EOF))
            current++;
        return previous();
    }

    private Token peek() {
        return tokens.get(current);
    }

    /**
     * Past the end this gives the EOF token.
     */
    private Token peekAt(int distance) {
        // The index is clamped to the last token, which is EOF.
        return tokens.get(Math.min(current + distance, tokens.size() - 1));
    }

    private Token previous() {
        // Meaningful only after a token has been consumed; at current 0, get(-1) throws
        // IndexOutOfBoundsException.
        return tokens.get(current - 1);
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw error(...)" and the
     * compiler sees that branch end.
     */
    private RuntimeException error(Token token, String message) {
        String where = token.type == TokenType.EOF ? "end" : "'" + token.lexeme + "'";
        return new RuntimeException("[line " + token.line + "] Error at " + where + ": " + message);
    }
}
