/*
 * Tree-walking executor in which every variable lives in a VirtualMemory cell, and Environments
 * map names to those cells' addresses. interpret first walks colonies: it allocates a heap block
 * per colony, binds and initializes fields in the global scope, and registers methods in one
 * name-keyed table. It then runs the body of the wave method. Locals take stack cells that are
 * reclaimed by restoring the stack pointer when their block exits. Emit unwinds through
 * EmitException. Runtime values are plain Java objects: Float numbers, Integer addresses, Boolean,
 * String and null.
 */
package shrimp.compiler.interpreter;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shrimp.compiler.ast.ASTNode;
import shrimp.compiler.ast.Expr;
import shrimp.compiler.ast.ProgramNode;
import shrimp.compiler.ast.Stmt;
import shrimp.compiler.lexer.Token;
import shrimp.compiler.lexer.TokenType;

// --- Main Interpreter ---
public class Interpreter {
    /**
     * 64 * 1024 = 65536 cells, each holding one Java object.
     */
    private final VirtualMemory memory = new VirtualMemory(64 * 1024); // 64K cells
    private Environment globals = new Environment(); // Top-level scope
    /**
     * Swapped by executeBlock and restored when the block exits; globals holds colony fields.
     */
    private Environment environment = globals; // Current scope
    /**
     * Created lazily on the first draw statement.
     */
    private RuntimeWindow window;

    // --- Colony Support ---
    private int currentAnchorAddress = -1;
    /**
     * Keyed by bare method name across all colonies, so a same-named method in a later colony
     * replaces an earlier one.
     */
    private Map<String, Stmt.MethodDecl> methods = new HashMap<>();

    public void interpret(ProgramNode program) {
        // Set up colonies, then find 'wave' and execute
        Stmt.MethodDecl waveMethod = findWaveMethod(program);
        if (waveMethod != null) {
            executeMain(waveMethod);
        } else {
            System.out.println("No 'wave' method found to execute.");
        }
    }

    /**
     * A colony reserves one cell per member, methods included, and its fields take the leading
     * offsets in declaration order. For example, fields a and b plus method wave give 3 cells: a
     * at base, b at base+1, and nothing named at base+2. Field initializers run with the global
     * scope current. Methods are registered only after their colony's fields, so an initializer
     * can call methods only from earlier colonies.
     */
    private Stmt.MethodDecl findWaveMethod(ProgramNode program) {
        Stmt.MethodDecl waveMethod = null;
        for (ASTNode decl : program.declarations) {
            if (decl instanceof Stmt.ColonyDecl colony) {
                // Allocate "Anchor" memory on Heap
                // Reserve a cell for each member, which covers every field
                currentAnchorAddress = memory.malloc(colony.members.size());

                // Map fields to Anchor offsets
                int offset = 0;
                for (Stmt member : colony.members) {
                    if (member instanceof Stmt.VarDecl v) {
                        int addr = currentAnchorAddress + (offset++);
                        globals.define(v.name.lexeme, addr); // Link name to address
                        if (v.initializer != null) {
                            memory.write(addr, evaluate(v.initializer));
                        }
                    }
                }

                // Register methods; the last 'wave' found wins
                for (Stmt member : colony.members) {
                    if (member instanceof Stmt.MethodDecl method) {
                        methods.put(method.name.lexeme, method);
                        if (method.name.lexeme.equals("wave")) {
                            waveMethod = method;
                        }
                    }
                }
            }
        }
        return waveMethod;
    }

    /**
     * The body runs in a child of globals, so it sees colony fields but nothing else. Any emitted
     * value is discarded.
     */
    private void executeMain(Stmt.MethodDecl mainMethod) {
        try {
            // Create method scope
            // Methods can access globals
            Environment methodEnv = new Environment(globals);
            executeBlock(mainMethod.body.statements, methodEnv);
        } catch (EmitException e) {
            // main returned
        }
    }

    /**
     * The scope and stack pointer are saved before running and restored in finally, even when emit
     * or a runtime error escapes. This reclaims every stack cell the block's declarations took.
     */
    private void executeBlock(List<Stmt> statements, Environment env) {
        Environment previous = this.environment;
        int stackSnapshot = memory.getStackPointer(); // Save stack frame
        try {
            this.environment = env;
            for (Stmt stmt : statements) {
                execute(stmt);
            }
        } finally {
            this.environment = previous;
            // Restore stack frame (automatic cleanup)
            memory.setStackPointer(stackSnapshot);
        }
    }

    /**
     * Statement kinds not listed here, such as method and colony declarations, do nothing when
     * executed.
     */
    private void execute(Stmt stmt) {
        if (stmt instanceof Stmt.ExpressionStmt) {
            evaluate(((Stmt.ExpressionStmt) stmt).expression);
        } else if (stmt instanceof Stmt.Emit) {
            Stmt.Emit e = (Stmt.Emit) stmt;
            Object val = null;
            if (e.value != null)
                val = evaluate(e.value);
            // Caught by executeMain or by the method-call path in evaluate, which returns its
            // value.
            throw new EmitException(val);
        } else if (stmt instanceof Stmt.VarDecl) {
            Stmt.VarDecl v = (Stmt.VarDecl) stmt;
            Object val = null;
            if (v.initializer != null)
                val = evaluate(v.initializer);

            // Stack allocation
            int addr = memory.allocStack();
            memory.write(addr, val);
            environment.define(v.name.lexeme, addr);

        } else if (stmt instanceof Stmt.If) {
            Stmt.If i = (Stmt.If) stmt;
            if (isTruthy(evaluate(i.condition))) {
                execute(i.thenBranch);
            } else if (i.elseBranch != null) {
                execute(i.elseBranch);
            }
        } else if (stmt instanceof Stmt.While) {
            Stmt.While w = (Stmt.While) stmt;
            // The condition is re-evaluated before every pass; a Block body gets a fresh scope on
            // each iteration.
            while (isTruthy(evaluate(w.condition))) {
                execute(w.body);
            }
        } else if (stmt instanceof Stmt.Block) {
            executeBlock(((Stmt.Block) stmt).statements, new Environment(environment));
        } else if (stmt instanceof Stmt.DrawStmt) {
            executeDraw((Stmt.DrawStmt) stmt);
        } else if (stmt instanceof Stmt.Release) {
            executeRelease((Stmt.Release) stmt);
        }
    }

    /**
     * The value must be an Integer at or above HEAP_START; anything else throws before memory.free
     * is reached.
     */
    private void executeRelease(Stmt.Release stmt) {
        Object val = evaluate(stmt.target);
        if (!(val instanceof Integer)) {
            throw new RuntimeException("Runtime Error at '" + stmt.keyword.lexeme
                    + "': Can only release memory addresses (pointers).");
        }
        int addr = (int) val;

        // Basic Stack Safety
        if (addr < VirtualMemory.HEAP_START) {
            throw new RuntimeException("Runtime Error: Cannot release stack memory. Address: " + addr);
        }

        memory.free(addr);
    }

    /**
     * Numeric arguments go through getFloat, so non-numbers draw as 0. The color must be a String,
     * and too few arguments throw IndexOutOfBoundsException. Any other primitive name still opens
     * the window but draws nothing.
     */
    private void executeDraw(Stmt.DrawStmt draw) {
        if (window == null)
            window = new RuntimeWindow();
        if (draw.primitive.lexeme.equals("rect")) {
            float x = getFloat(evaluate(draw.args.get(0)));
            float y = getFloat(evaluate(draw.args.get(1)));
            float w = getFloat(evaluate(draw.args.get(2)));
            float h = getFloat(evaluate(draw.args.get(3)));
            String color = (String) evaluate(draw.args.get(4));
            window.submitDrawRect(x, y, w, h, color);
        } else if (draw.primitive.lexeme.equals("circle")) {
            float x = getFloat(evaluate(draw.args.get(0)));
            float y = getFloat(evaluate(draw.args.get(1)));
            float r = getFloat(evaluate(draw.args.get(2)));
            String color = (String) evaluate(draw.args.get(3));
            window.submitDrawCircle(x, y, r, color);
        }
    }

    /**
     * Expression forms and operators not matched below fall through to the final return of null.
     */
    private Object evaluate(Expr expr) {
        if (expr instanceof Expr.Literal) {
            return ((Expr.Literal) expr).value;
        } else if (expr instanceof Expr.Variable) {
            Token name = ((Expr.Variable) expr).name;
            // A bare 'key' evaluates to false
            if (name.type == TokenType.KEY)
                return false;

            // The name is resolved through the current scope chain to an address, whose cell is
            // then read.
            int addr = environment.getAddress(name.lexeme);
            return memory.read(addr);
        } else if (expr instanceof Expr.Get) {
            // Handle this.field or key.W
            Expr.Get get = (Expr.Get) expr;
            // Only handled when the object is a plain variable. anchor.x reads the global field
            // named x from whichever colony bound it last. key.W, S, A or D return whether that
            // key is held; other properties yield null.
            if (get.object instanceof Expr.Variable) {
                Token objName = ((Expr.Variable) get.object).name;

                // Anchor access
                if (objName.type == TokenType.ANCHOR) {
                    // Anchor access (global lookup)
                    int addr = globals.getAddress(get.name.lexeme);
                    return memory.read(addr);
                }

                // Key access
                if (objName.type == TokenType.KEY) {
                    String prop = get.name.lexeme;
                    if (prop.equals("W"))
                        return RuntimeWindow.isKeyPressed(KeyEvent.VK_W);
                    if (prop.equals("S"))
                        return RuntimeWindow.isKeyPressed(KeyEvent.VK_S);
                    if (prop.equals("A"))
                        return RuntimeWindow.isKeyPressed(KeyEvent.VK_A);
                    if (prop.equals("D"))
                        return RuntimeWindow.isKeyPressed(KeyEvent.VK_D);
                }
            }
        } else if (expr instanceof Expr.Set) {
            Expr.Set set = (Expr.Set) expr;
            // The value is evaluated first, so its side effects happen even when the target is not
            // an anchor field and the result is null.
            Object val = evaluate(set.value);

            // Check if setting field on Anchor
            if (set.object instanceof Expr.Variable) {
                Expr.Variable v = (Expr.Variable) set.object;
                if (v.name.type == TokenType.ANCHOR) {
                    int addr = globals.getAddress(set.name.lexeme);
                    memory.write(addr, val);
                    return val;
                }
            }
        } else if (expr instanceof Expr.PointerSet) {
            Expr.PointerSet ptrSet = (Expr.PointerSet) expr;
            Object pointer = evaluate(ptrSet.pointer);
            Object val = evaluate(ptrSet.value);
            // The write happens only when the pointer is an Integer, but the value is returned
            // either way.
            if (pointer instanceof Integer) {
                memory.write((int) pointer, val);
            }
            return val;
        } else if (expr instanceof Expr.SpawnExpr) {
            // Allocate a default size of 10 slots
            return memory.malloc(10);
        } else if (expr instanceof Expr.CastExpr) {
            Expr.CastExpr cast = (Expr.CastExpr) expr;
            Object sizeVal = evaluate(cast.size);
            // A Float size is truncated, so 3.7 allocates 3 cells. A Boolean or String size throws
            // ClassCastException, and null throws NullPointerException.
            int size = (sizeVal instanceof Float) ? ((Float) sizeVal).intValue() : ((Integer) sizeVal);
            return memory.malloc(size);
        } else if (expr instanceof Expr.IndexGet) {
            Expr.IndexGet index = (Expr.IndexGet) expr;
            Object arr = evaluate(index.array);
            Object idx = evaluate(index.index);

            // A non-Integer base becomes 0, making the index an absolute address. A Float index is
            // truncated: base 1000 with index 2.9 reads cell 1002.
            int baseAddr = (arr instanceof Integer) ? (int) arr : 0;
            int offset = (idx instanceof Float) ? ((Float) idx).intValue() : (int) idx;
            return memory.read(baseAddr + offset);
        } else if (expr instanceof Expr.IndexSet) {
            Expr.IndexSet indexSet = (Expr.IndexSet) expr;
            Object arr = evaluate(indexSet.array);
            Object idx = evaluate(indexSet.index);
            Object val = evaluate(indexSet.value);

            int baseAddr = (arr instanceof Integer) ? (int) arr : 0;
            int offset = (idx instanceof Float) ? ((Float) idx).intValue() : (int) idx;
            memory.write(baseAddr + offset, val);
            return val;
        } else if (expr instanceof Expr.Assign) {
            Expr.Assign a = (Expr.Assign) expr;
            Object val = evaluate(a.value);

            // Resolve address
            int addr = environment.getAddress(a.name.lexeme);
            memory.write(addr, val);
            return val;
        } else if (expr instanceof Expr.Logical) {
            // Short-circuits and returns the deciding operand itself rather than a Boolean: null
            // or 5 gives 5, and null and 5 gives null.
            Expr.Logical l = (Expr.Logical) expr;
            Object left = evaluate(l.left);
            if (l.operator.type == TokenType.OR) {
                if (isTruthy(left))
                    return left;
            } else {
                if (!isTruthy(left))
                    return left;
            }
            return evaluate(l.right);
        } else if (expr instanceof Expr.Unary) {
            Expr.Unary u = (Expr.Unary) expr;
            if (u.operator.type == TokenType.BIT_NOT) {
                // Operates on getInt's truncation, so ~5 and ~5.9 both give -6.
                return ~getInt(evaluate(u.right));
            }
            if (u.operator.type == TokenType.BANG) {
                return !isTruthy(evaluate(u.right));
            }
            // Tether on a field access returns that global field's address without evaluating the
            // object part. Reel reads the cell at an Integer address. Any other operand falls
            // through to null.
            if (u.operator.type == TokenType.TETHER) {
                if (u.right instanceof Expr.Get) {
                    Expr.Get g = (Expr.Get) u.right;
                    return globals.getAddress(g.name.lexeme);
                }
            }
            if (u.operator.type == TokenType.REEL) {
                Object val = evaluate(u.right);
                if (val instanceof Integer) {
                    return memory.read((int) val);
                }
            }
        } else if (expr instanceof Expr.Binary) {
            Expr.Binary b = (Expr.Binary) expr;
            // Both operands are always evaluated, left first, before the operator is considered.
            Object left = evaluate(b.left);
            Object right = evaluate(b.right);

            switch (b.operator.type) {
                case PLUS:
                    // Concatenates when either side is a String: "hp: " + 3.0 gives "hp: 3.0".
                    if (left instanceof String || right instanceof String)
                        return left + "" + right;
                    // All arithmetic is done in float, so Integer operands yield a Float: 2 + 3
                    // gives 5.0.
                    return getFloat(left) + getFloat(right);
                case MINUS:
                    return getFloat(left) - getFloat(right);
                case STAR:
                    return getFloat(left) * getFloat(right);
                case SLASH:
                    // Float division never throws: 1 / 0 gives Infinity and 0 / 0 gives NaN.
                    return getFloat(left) / getFloat(right);
                case LESS:
                    return getFloat(left) < getFloat(right);
                case LESS_EQUAL:
                    return getFloat(left) <= getFloat(right);
                case GREATER:
                    return getFloat(left) > getFloat(right);
                case GREATER_EQUAL:
                    return getFloat(left) >= getFloat(right);
                case EQUAL_EQUAL:
                    if (left == null && right == null)
                        return true;
                    if (left == null)
                        return false;
                    // equals compares type as well as value, so Integer 1 and Float 1.0 are
                    // unequal.
                    return left.equals(right);
                case BANG_EQUAL:
                    if (left == null && right == null)
                        return false;
                    if (left == null)
                        return true;
                    return !left.equals(right);
                case BIT_AND:
                    return getInt(left) & getInt(right);
                case BIT_OR:
                    return getInt(left) | getInt(right);
                case BIT_XOR:
                    return getInt(left) ^ getInt(right);
                case LSHIFT:
                    // Java masks the shift count to its low 5 bits, so 1 << 33 gives 2.
                    return getInt(left) << getInt(right);
                case RSHIFT:
                    return getInt(left) >> getInt(right);
                default:
                    break;
            }
        } else if (expr instanceof Expr.Call) {
            Expr.Call c = (Expr.Call) expr;
            // The callee must be a Variable, or a Get on one, which gives the dotted name
            // "File.readBytes"; anything else throws ClassCastException. Built-ins are matched
            // before user methods, so a method named "sonar" is never reached.
            String calleeName = c.callee instanceof Expr.Get g
                    ? ((Expr.Variable) g.object).name.lexeme + "." + g.name.lexeme
                    : ((Expr.Variable) c.callee).name.lexeme;

            if (calleeName.equals("sonar")) {
                Object val = evaluate(c.arguments.get(0));
                System.out.println(val);
                return null;
            }

            // File IO
            if (calleeName.equals("File.readBytes")) {
                // Each byte is stored unsigned in its own cell, so byte -1 is stored as 255. Any
                // failure, including a non-String path, prints a message and returns 0.
                String path = (String) evaluate(c.arguments.get(0));
                try {
                    byte[] bytes = Files.readAllBytes(Paths.get(path));
                    int addr = memory.malloc(bytes.length);
                    for (int i = 0; i < bytes.length; i++) {
                        memory.write(addr + i, bytes[i] & 0xFF);
                    }
                    return addr;
                } catch (Exception e) {
                    System.out.println("Error reading file: " + path);
                    return 0;
                }
            }

            // Custom Method Calls
            if (methods.containsKey(calleeName)) {
                Stmt.MethodDecl method = methods.get(calleeName);
                // The method scope hangs off globals, so the caller's locals are invisible to it,
                // while each call still gets its own bindings.
                Environment methodEnv = new Environment(globals);

                // The parameter count drives binding: arguments are evaluated in order, extras are
                // never evaluated, and too few throw. The parameter cells are released on return.
                int frame = memory.getStackPointer();
                for (int i = 0; i < method.params.size(); i++) {
                    int addr = memory.allocStack();
                    // Arguments are evaluated in the caller's scope, since the method scope
                    // becomes current only inside executeBlock below.
                    memory.write(addr, evaluate(c.arguments.get(i)));
                    methodEnv.define(method.params.get(i).lexeme, addr);
                }

                try {
                    executeBlock(method.body.statements, methodEnv);
                } catch (EmitException e) {
                    return e.value;
                } finally {
                    memory.setStackPointer(frame);
                }
                // Reached when the body finishes without an emit.
                return null;
            }
        }
        return null;
    }

    /**
     * Only null and false are falsy; 0, 0.0 and any address count as true.
     */
    private boolean isTruthy(Object o) {
        if (o == null)
            return false;
        if (o instanceof Boolean)
            return (boolean) o;
        return true;
    }

    /**
     * Doubles are narrowed; null, Strings, Booleans and any other type become 0.
     */
    private float getFloat(Object o) {
        if (o instanceof Float)
            return (float) o;
        if (o instanceof Integer)
            return ((Integer) o).floatValue();
        if (o instanceof Double)
            return ((Double) o).floatValue();
        return 0f;
    }

    /**
     * Fractions are truncated toward zero, so -2.7 gives -2; unsupported types become 0.
     */
    private int getInt(Object o) {
        if (o instanceof Integer)
            return (int) o;
        if (o instanceof Float)
            return ((Float) o).intValue();
        if (o instanceof Byte)
            return ((Byte) o).intValue();
        if (o instanceof Double)
            return ((Double) o).intValue();
        return 0;
    }

}
