package shrimp.compiler.vm;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shrimp.compiler.interpreter.VirtualMemory;

/**
 * Stack machine over int values; floats, pool indices and memory addresses all share the int
 * stack.
 */
public class VirtualMachine {
    private byte[] code;
    private int ip = 0;
    private final int[] stack = new int[1024];
    /**
     * sp indexes the top element; -1 means empty.
     */
    private int sp = -1;
    private final Map<Integer, Integer> globals = new HashMap<>();
    private final VirtualMemory memory = new VirtualMemory(65536);
    private final List<String> stringPool;

    public VirtualMachine(byte[] code, List<String> stringPool) {
        this.code = code;
        this.stringPool = stringPool;
    }

    public void run() {
        while (ip < code.length) {
            // ip moves past the opcode before any operand is read.
            byte op = code[ip++];
            switch (op) {
                case OpCode.HALT: return;
                case OpCode.PUSH_INT: push(readInt()); break;
                case OpCode.PUSH_FLOAT: push(readInt()); break; // Float as raw int bits
                case OpCode.POP: pop(); break;

                // The right operand is popped first, so each operation computes left op right.
                case OpCode.ADD: int b1 = pop(); push(pop() + b1); break;
                case OpCode.SUB: int b2 = pop(); push(pop() - b2); break;
                case OpCode.MUL: int b3 = pop(); push(pop() * b3); break;
                // Division by zero throws ArithmeticException.
                case OpCode.DIV: int b7 = pop(); push(pop() / b7); break;
                case OpCode.BIT_AND: int b4 = pop(); push(pop() & b4); break;
                case OpCode.BIT_OR: int b5 = pop(); push(pop() | b5); break;
                case OpCode.BIT_XOR: int b9 = pop(); push(pop() ^ b9); break;
                // Java uses only the low five bits of the shift count: 1 << 33 gives 2. SHR keeps
                // the sign.
                case OpCode.SHL: int b6 = pop(); push(pop() << b6); break;
                case OpCode.SHR: int b8 = pop(); push(pop() >> b8); break;
                case OpCode.LESS: int c1 = pop(); push(pop() < c1 ? 1 : 0); break;
                case OpCode.LESS_EQUAL: int c2 = pop(); push(pop() <= c2 ? 1 : 0); break;
                case OpCode.GREATER: int c3 = pop(); push(pop() > c3 ? 1 : 0); break;
                case OpCode.GREATER_EQUAL: int c4 = pop(); push(pop() >= c4 ? 1 : 0); break;
                case OpCode.EQUAL: int c5 = pop(); push(pop() == c5 ? 1 : 0); break;
                case OpCode.NOT_EQUAL: int c6 = pop(); push(pop() != c6 ? 1 : 0); break;

                case OpCode.MALLOC: int size = pop(); push(memory.malloc(size)); break;
                // A cell holding anything but an Integer reads as 0.
                case OpCode.MEM_READ: int addr = pop(); Object cell = memory.read(addr); push(cell instanceof Integer ? (Integer) cell : 0); break;
                // The address is popped first, so the value must be pushed before it.
                case OpCode.MEM_WRITE: int maddr = pop(); memory.write(maddr, pop()); break;

                case OpCode.STORE_GLOBAL: int slot = readInt(); globals.put(slot, pop()); break;
                // A global that was never stored reads as 0.
                case OpCode.LOAD_GLOBAL: int rslot = readInt(); push(globals.getOrDefault(rslot, 0)); break;

                case OpCode.PRINT: System.out.println(pop()); break;
                case OpCode.PRINT_STRING:
                    int sIdx = pop();
                    // An index outside the pool prints "null" instead of throwing.
                    if (sIdx >= 0 && sIdx < stringPool.size()) System.out.println(stringPool.get(sIdx));
                    else System.out.println("null");
                    break;

                case OpCode.FILE_READ_BYTES:
                    int pathIdx = pop();
                    if (pathIdx >= 0 && pathIdx < stringPool.size()) {
                        String path = stringPool.get(pathIdx);
                        try {
                            byte[] data = Files.readAllBytes(new File(path).toPath());
                            int ptr = memory.malloc(data.length);
                            // Each byte fills one cell as a signed int: 0xFF becomes -1.
                            for (int i = 0; i < data.length; i++) memory.write(ptr + i, (int)data[i]);
                            push(ptr);
                        } catch (Exception e) {
                            System.err.println("File read error: " + e.getMessage());
                            // Any read failure pushes -1 instead of an address.
                            push(-1);
                        }
                    } else push(-1);
                    break;

                default: throw new RuntimeException("Unknown opcode: " + op);
            }
        }
    }

    private void push(int v) { stack[++sp] = v; }
    private int pop() { return stack[sp--]; }
    private int readInt() {
        // Masking with 0xFF undoes sign extension: without it, byte 0x80 would contribute -128.
        int val = ((code[ip] & 0xFF) << 24) | ((code[ip+1] & 0xFF) << 16) | ((code[ip+2] & 0xFF) << 8) | (code[ip+3] & 0xFF);
        ip += 4;
        return val;
    }
}
