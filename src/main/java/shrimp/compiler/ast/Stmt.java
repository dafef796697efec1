/*
 * Statement node types of the syntax tree, each holding its parts in public final fields. Each
 * print writes an indented tree view to standard output, and child nodes are printed with two more
 * spaces of indent. Nodes hold Tokens for names and keywords so later stages can read their
 * lexemes and types.
 */
package shrimp.compiler.ast;

import java.util.List;

import shrimp.compiler.lexer.Token;

public abstract class Stmt extends ASTNode {

    // --- Statements ---

    public static class Block extends Stmt {
        /**
         * Run by the interpreter in a fresh child scope whose stack cells are reclaimed when the
         * block ends.
         */
        public final List<Stmt> statements;

        public Block(List<Stmt> statements) {
            this.statements = statements;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Block:");
            for (Stmt s : statements)
                s.print(indent + "  ");
        }
    }

    public static class ExpressionStmt extends Stmt {
        public final Expr expression;

        public ExpressionStmt(Expr expression) {
            this.expression = expression;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "ExprStmt:");
            expression.print(indent + "  ");
        }
    }

    public static class VarDecl extends Stmt {
        public final Token name;
        public final Token type; // nullable
        public final boolean isHook; // true if 'hook' keyword was used
        /**
         * May be null; the interpreter then stores null in the new variable's cell.
         */
        public final Expr initializer;

        public VarDecl(Token name, Token type, boolean isHook, Expr initializer) {
            this.name = name;
            this.type = type;
            this.isHook = isHook;
            this.initializer = initializer;
        }

        @Override
        public void print(String indent) {
            // A missing type prints as "plankton"; a hook declaration appends " hook".
            String typeLabel = (type != null ? type.lexeme : "plankton") + (isHook ? " hook" : "");
            System.out.println(indent + "VarDecl [" + name.lexeme + " : " + typeLabel + "] <- ");
            if (initializer != null)
                initializer.print(indent + "  ");
        }
    }

    public static class If extends Stmt {
        public final Expr condition;
        public final Stmt thenBranch;
        /**
         * Null when there is no else part; print and the interpreter both check for that.
         */
        public final Stmt elseBranch;

        public If(Expr condition, Stmt thenBranch, Stmt elseBranch) {
            this.condition = condition;
            this.thenBranch = thenBranch;
            this.elseBranch = elseBranch;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "If:");
            // The label is passed as the indent, so it prefixes the child's first line and also
            // every nested line of that child.
            condition.print(indent + "  (cond)");
            thenBranch.print(indent + "  (then)");
            if (elseBranch != null)
                elseBranch.print(indent + "  (else)");
        }
    }

    public static class While extends Stmt {
        public final Expr condition;
        public final Stmt body;

        public While(Expr condition, Stmt body) {
            this.condition = condition;
            this.body = body;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "While (flow):");
            condition.print(indent + "  (cond)");
            body.print(indent + "  (body)");
        }
    }

    public static class Emit extends Stmt {
        public final Token keyword;
        /**
         * Null for a bare emit, in which case the interpreter hands null back to the caller.
         */
        public final Expr value;

        public Emit(Token keyword, Expr value) {
            this.keyword = keyword;
            this.value = value;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Emit:");
            if (value != null)
                value.print(indent + "  ");
        }
    }

    public static class Release extends Stmt {
        public final Token keyword;
        /**
         * Must evaluate to a heap address in the interpreter; stack addresses and non-integers are
         * rejected there.
         */
        public final Expr target;

        public Release(Token keyword, Expr target) {
            this.keyword = keyword;
            this.target = target;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Release:");
            target.print(indent + "  ");
        }
    }

    public static class DrawStmt extends Stmt {
        public final Token primitive; // 'rect', 'circle'
        /**
         * Positional, as read by the interpreter: rect takes x, y, w, h, color and circle takes x,
         * y, r, color.
         */
        public final List<Expr> args;

        public DrawStmt(Token primitive, List<Expr> args) {
            this.primitive = primitive;
            this.args = args;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Draw " + primitive.lexeme + ":");
            for (Expr e : args)
                e.print(indent + "  ");
        }
    }

    public static class MethodDecl extends Stmt {
        /**
         * Stored but not shown by print.
         */
        public final Token access;
        public final Token name;
        public final List<Token> params; // simplified: name only
        /**
         * Null prints as "void".
         */
        public final Token returnType; // nullable
        /**
         * The interpreter runs this block's statement list directly in the method scope rather
         * than opening another nested scope.
         */
        public final Block body;

        public MethodDecl(Token access, Token name, List<Token> params, Token returnType, Block body) {
            this.access = access;
            this.name = name;
            this.params = params;
            this.returnType = returnType;
            this.body = body;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "MethodDecl " + name.lexeme + " -> "
                    + (returnType != null ? returnType.lexeme : "void"));
            body.print(indent + "  ");
        }
    }

    /**
     * The interpreter gives a colony one heap cell per member and binds its field declarations to
     * those cells in order. Its method declarations go into a single name-keyed table.
     */
    public static class ColonyDecl extends Stmt {
        public final Token access;
        public final Token name;
        public final List<Stmt> members; // Can contain VarDecl or MethodDecl

        public ColonyDecl(Token access, Token name, List<Stmt> members) {
            this.access = access;
            this.name = name;
            this.members = members;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "ColonyDecl " + name.lexeme + ":");
            for (Stmt s : members)
                s.print(indent + "  ");
        }
    }

    public static class TideDecl extends Stmt {
        /**
         * Dotted module path such as "utils.math". Main replaces each top-level TideDecl with the
         * imported file's declarations, so those nodes never appear in the program it builds.
         */
        public final String modulePath;

        public TideDecl(String modulePath) {
            this.modulePath = modulePath;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "TideDecl " + modulePath);
        }
    }
}
