/*
 * Defines the expression node types that the Parser builds. Each node holds its operands, and its
 * print method writes one line for itself, then prints each child with two more spaces of indent,
 * so a tree prints depth first with nesting shown by indentation. Assign, Set, IndexSet and
 * PointerSet come from the Parser's assignment rule: it parses the left side as an ordinary
 * Variable, Get, IndexGet or 'reel' Unary, then rebuilds it into one of these four. Literal values
 * come from a token's literal or from the true and false keywords.
 */
package shrimp.compiler.ast;

import java.util.List;

import shrimp.compiler.lexer.Token;

/**
 * Expression nodes. Every field is public final and set once in its constructor.
 */
public abstract class Expr extends ASTNode {

    /**
     * Built by the Parser's primary rule from an INTEGER, FLOAT or STRING token's literal, or as a
     * Boolean from the true and false keywords.
     */
    public static class Literal extends Expr {
        /**
         * An Integer, Float, String or Boolean.
         */
        public final Object value;

        public Literal(Object value) {
            this.value = value;
        }

        @Override
        public void print(String indent) {
            // Only String values are quoted, so the string "1" prints as Literal "1" while the
            // Integer 1 prints as Literal 1.
            System.out.println(indent + "Literal " + (value instanceof String ? "\"" + value + "\"" : value));
        }
    }

    /**
     * Also stands for 'anchor' and 'key', whose tokens are ANCHOR and KEY.
     */
    public static class Variable extends Expr {
        /**
         * The whole token is kept, not just its text, so its type and line stay available; print
         * uses only the lexeme.
         */
        public final Token name;

        public Variable(Token name) {
            this.name = name;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Variable " + name.lexeme);
        }
    }

    /**
     * Postfix dots chain to the left, so a.b.c is Get(Get(a, b), c).
     */
    public static class Get extends Expr {
        public final Expr object;
        public final Token name;

        public Get(Expr object, Token name) {
            this.object = object;
            this.name = name;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Get ." + name.lexeme + ":");
            object.print(indent + "  ");
        }
    }

    /**
     * Made when a Get stands left of '=': the Get's object and name are copied here, and the Get
     * itself is dropped.
     */
    public static class Set extends Expr {
        public final Expr object;
        public final Token name;
        public final Expr value;

        public Set(Expr object, Token name, Expr value) {
            this.object = object;
            this.name = name;
            this.value = value;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Set ." + name.lexeme + ":");
            // The label is appended to the indent, so the child prints as "  (object)Variable p",
            // and that child's own children carry the label in their indent too.
            object.print(indent + "  (object)");
            value.print(indent + "  (value)");
        }
    }

    /**
     * "reel p = value": writes the value to the address that p holds.
     */
    public static class PointerSet extends Expr {
        /**
         * This is the operand of the 'reel' Unary that the Parser unwraps, not the Unary itself,
         * so for "reel p = v" it is Variable p.
         */
        public final Expr pointer;
        public final Expr value;

        public PointerSet(Expr pointer, Expr value) {
            this.pointer = pointer;
            this.value = value;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "PointerSet:");
            pointer.print(indent + "  (pointer)");
            value.print(indent + "  (value)");
        }
    }

    /**
     * Holds only the colony name after 'spawn'; the Parser reads no arguments for it.
     */
    public static class SpawnExpr extends Expr {
        public final Token name;

        public SpawnExpr(Token name) {
            this.name = name;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Spawn " + name.lexeme);
        }
    }

    /**
     * The expression inside 'cast( ... )' is stored as size, without the parentheses.
     */
    public static class CastExpr extends Expr {
        public final Expr size;

        public CastExpr(Expr size) {
            this.size = size;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Cast:");
            size.print(indent + "  ");
        }
    }

    /**
     * Brackets chain like dots, so a[i][j] is IndexGet(IndexGet(a, i), j).
     */
    public static class IndexGet extends Expr {
        public final Expr array;
        public final Expr index;

        public IndexGet(Expr array, Expr index) {
            this.array = array;
            this.index = index;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "IndexGet:");
            array.print(indent + "  (array)");
            index.print(indent + "  (index)");
        }
    }

    /**
     * Made when an IndexGet stands left of '=', from that IndexGet's array and index.
     */
    public static class IndexSet extends Expr {
        public final Expr array;
        public final Expr index;
        public final Expr value;

        public IndexSet(Expr array, Expr index, Expr value) {
            this.array = array;
            this.index = index;
            this.value = value;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "IndexSet:");
            array.print(indent + "  (array)");
            index.print(indent + "  (index)");
            value.print(indent + "  (value)");
        }
    }

    /**
     * The name comes from a Variable target, which can also hold an ANCHOR or KEY token, so
     * "anchor = x" parses to an Assign.
     */
    public static class Assign extends Expr {
        public final Token name;
        public final Expr value;

        public Assign(Token name, Expr value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Assign " + name.lexeme + " =");
            value.print(indent + "  ");
        }
    }

    /**
     * 'and' and 'or', which short-circuit.
     */
    public static class Logical extends Expr {
        /**
         * 'or' binds looser than 'and', and both group to the left, so "a or b and c" is
         * Logical(a, or, Logical(b, and, c)).
         */
        public final Expr left;
        public final Token operator;
        public final Expr right;

        public Logical(Expr left, Token operator, Expr right) {
            this.left = left;
            this.operator = operator;
            this.right = right;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Logical " + operator.lexeme + ":");
            left.print(indent + "  ");
            right.print(indent + "  ");
        }
    }

    /**
     * The operator is one of !, ~, tether or reel. Prefix operators nest to the right, so "! ~ x"
     * is Unary(!, Unary(~, x)).
     */
    public static class Unary extends Expr {
        public final Token operator;
        public final Expr right;

        public Unary(Token operator, Expr right) {
            this.operator = operator;
            this.right = right;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Unary " + operator.lexeme + ":");
            right.print(indent + "  ");
        }
    }

    /**
     * Each precedence level groups to the left, so "1 - 2 - 3" is Binary(Binary(1, -, 2), -, 3).
     */
    public static class Binary extends Expr {
        public final Expr left;
        public final Token operator;
        public final Expr right;

        public Binary(Expr left, Token operator, Expr right) {
            this.left = left;
            this.operator = operator;
            this.right = right;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Binary " + operator.lexeme + ":");
            left.print(indent + "  ");
            right.print(indent + "  ");
        }
    }

    /**
     * The callee is any expression, for example a Get for a.f(x). The arguments are kept in source
     * order and may be an empty list.
     */
    public static class Call extends Expr {
        public final Expr callee;
        public final List<Expr> arguments;

        public Call(Expr callee, List<Expr> arguments) {
            this.callee = callee;
            this.arguments = arguments;
        }

        @Override
        public void print(String indent) {
            System.out.println(indent + "Call:");
            callee.print(indent + "  (callee)");
            // With no arguments, only the Call line and the callee are printed.
            for (Expr arg : arguments)
                arg.print(indent + "  (arg)");
        }
    }
}
