/*
 * Flattens a parsed program into a byte array for the stack machine in VirtualMachine. compile
 * looks only at methods named "wave" inside colony declarations, passes their statements through
 * compileStatement and compileExpression, and appends HALT. Every operand is written by emitInt as
 * four big-endian bytes, which readInt in the machine decodes. String literals and variable names
 * share one pool, so a pool index serves both as a string reference and as a global slot. The
 * machine must get this instance's getStringPool, and since neither field is ever cleared, a
 * second compile call on one instance appends to the first output.
 */
package shrimp.compiler.vm;

import java.util.ArrayList;
import java.util.List;

import shrimp.compiler.ast.ASTNode;
import shrimp.compiler.ast.Expr;
import shrimp.compiler.ast.ProgramNode;
import shrimp.compiler.ast.Stmt;

public class BytecodeCompiler {
    /**
     * Grows one byte at a time and is copied into a plain array only at the end of compile.
     */
    private final List<Byte> bytecode = new ArrayList<>();
    /**
     * Position in this list is the index pushed for a string and the slot number used for a
     * global.
     */
    private final List<String> stringPool = new ArrayList<>();

    public byte[] compile(ProgramNode program) {
        // Declarations are visited in order, so several "wave" methods are emitted back to back in
        // source order.
        for (ASTNode decl : program.declarations) {
            if (decl instanceof Stmt.ColonyDecl) {
                for (Stmt member : ((Stmt.ColonyDecl) decl).members) {
                    // Any other method produces no code at all.
                    if (member instanceof Stmt.MethodDecl && ((Stmt.MethodDecl) member).name.lexeme.equals("wave")) {
                        compileBlock(((Stmt.MethodDecl) member).body.statements);
                    }
                }
            }
        }
        // Execution stops here even if more bytes were appended later.
        bytecode.add(OpCode.HALT);
        byte[] out = new byte[bytecode.size()];
        for (int i = 0; i < bytecode.size(); i++) out[i] = bytecode.get(i);
        return out;
    }

    private void compileBlock(List<Stmt> stmts) {
        for (Stmt s : stmts) compileStatement(s);
    }

    private void compileStatement(Stmt stmt) {
        if (stmt instanceof Stmt.ExpressionStmt) {
            Expr expr = ((Stmt.ExpressionStmt) stmt).expression;
            // A call counts as printing only when its callee is the bare name "sonar"; only its
            // first argument is compiled, and a call with no arguments throws
            // IndexOutOfBoundsException from get(0).
            if (expr instanceof Expr.Call && ((Expr.Call) expr).callee instanceof Expr.Variable && ((Expr.Variable) ((Expr.Call) expr).callee).name.lexeme.equals("sonar")) {
                Expr arg = ((Expr.Call) expr).arguments.get(0);
                // For sonar("hi") with "hi" at pool index 0, this emits 01 00 00 00 00 41: push
                // index 0, then print the pool entry.
                if (arg instanceof Expr.Literal && ((Expr.Literal) arg).value instanceof String) {
                    int idx = addString((String) ((Expr.Literal) arg).value);
                    bytecode.add(OpCode.PUSH_INT);
                    emitInt(idx);
                    bytecode.add(OpCode.PRINT_STRING);
                } else {
                    // Any other argument is evaluated and printed as an integer, so a float
                    // literal prints its raw bit pattern.
                    compileExpression(arg);
                    bytecode.add(OpCode.PRINT);
                }
            } else {
                // A non-printing expression statement leaves one value, which is popped so the
                // stack stays balanced; one the compiler has no case for emits nothing and is
                // skipped.
                int start = bytecode.size();
                compileExpression(expr);
                if (bytecode.size() > start) bytecode.add(OpCode.POP);
            }
        } else if (stmt instanceof Stmt.Emit) {
            compileExpression(((Stmt.Emit) stmt).value);
        } else if (stmt instanceof Stmt.VarDecl) {
            Stmt.VarDecl v = (Stmt.VarDecl) stmt;
            // A declaration without initializer stores 0.
            if (v.initializer != null) compileExpression(v.initializer);
            else {
                bytecode.add(OpCode.PUSH_INT);
                emitInt(0);
            }
            // addString deduplicates, so the same name always maps to the same slot; in a program
            // whose first string is x, x gets slot 0.
            int slot = addString(v.name.lexeme);
            bytecode.add(OpCode.STORE_GLOBAL);
            emitInt(slot);
        }
    }

    private void compileExpression(Expr expr) {
        if (expr instanceof Expr.Literal) {
            Object val = ((Expr.Literal) expr).value;
            if (val instanceof Integer) {
                bytecode.add(OpCode.PUSH_INT);
                // For 300 this emits 01 00 00 01 2C.
                emitInt((Integer)val);
            } else if (val instanceof Float) {
                bytecode.add(OpCode.PUSH_FLOAT);
                // The float is stored as its IEEE bit pattern in the same four-byte layout as an
                // int.
                emitInt(Float.floatToIntBits((Float)val));
            } else if (val instanceof String) {
                int idx = addString((String)val);
                bytecode.add(OpCode.PUSH_INT);
                emitInt(idx);
            }
        } else if (expr instanceof Expr.CastExpr) {
            // Only the size is compiled; the expression's value is the address malloc returns.
            compileExpression(((Expr.CastExpr) expr).size);
            bytecode.add(OpCode.MALLOC);
        } else if (expr instanceof Expr.Call) {
            Expr.Call c = (Expr.Call) expr;
            if (c.callee instanceof Expr.Get) {
                Expr.Get g = (Expr.Get) c.callee;
                // Only File.readBytes with a string literal path emits code; any other call emits
                // nothing, so the caller adds no POP.
                if (g.object instanceof Expr.Variable && ((Expr.Variable) g.object).name.lexeme.equals("File") && g.name.lexeme.equals("readBytes")) {
                   Expr arg = c.arguments.get(0);
                   if (arg instanceof Expr.Literal && ((Expr.Literal) arg).value instanceof String) {
                        int idx = addString((String) ((Expr.Literal) arg).value);
                        bytecode.add(OpCode.PUSH_INT);
                        emitInt(idx);
                        bytecode.add(OpCode.FILE_READ_BYTES);
                   }
                }
            }
        } else if (expr instanceof Expr.Variable) {
            int slot = addString(((Expr.Variable) expr).name.lexeme);
            bytecode.add(OpCode.LOAD_GLOBAL);
            emitInt(slot);
        } else if (expr instanceof Expr.Binary) {
            Expr.Binary b = (Expr.Binary) expr;
            // Left is pushed before right, so the machine pops the right operand first: 7 - 2
            // pushes 7, then 2, and SUB yields 5.
            compileExpression(b.left);
            compileExpression(b.right);
            switch (b.operator.type) {
                case PLUS: bytecode.add(OpCode.ADD); break;
                case MINUS: bytecode.add(OpCode.SUB); break;
                case STAR: bytecode.add(OpCode.MUL); break;
                case SLASH: bytecode.add(OpCode.DIV); break;
                case BIT_AND: bytecode.add(OpCode.BIT_AND); break;
                case BIT_OR: bytecode.add(OpCode.BIT_OR); break;
                case BIT_XOR: bytecode.add(OpCode.BIT_XOR); break;
                case LSHIFT: bytecode.add(OpCode.SHL); break;
                case RSHIFT: bytecode.add(OpCode.SHR); break;
                case LESS: bytecode.add(OpCode.LESS); break;
                case LESS_EQUAL: bytecode.add(OpCode.LESS_EQUAL); break;
                case GREATER: bytecode.add(OpCode.GREATER); break;
                case GREATER_EQUAL: bytecode.add(OpCode.GREATER_EQUAL); break;
                case EQUAL_EQUAL: bytecode.add(OpCode.EQUAL); break;
                case BANG_EQUAL: bytecode.add(OpCode.NOT_EQUAL); break;
                default: break;
            }
        }
    }

    private void emitInt(int v) {
        // Each cast keeps the low eight bits, most significant byte first: 258 becomes 00 00 01
        // 02.
        bytecode.add((byte) (v >> 24));
        bytecode.add((byte) (v >> 16));
        bytecode.add((byte) (v >> 8));
        bytecode.add((byte) v);
    }

    private int addString(String s) {
        // Both contains and indexOf search the list linearly, and an existing string keeps its
        // first index.
        if (!stringPool.contains(s)) stringPool.add(s);
        return stringPool.indexOf(s);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getStringPool() { return stringPool; }
}
