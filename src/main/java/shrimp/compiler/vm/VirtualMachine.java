package shrimp.compiler.vm;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shrimp.compiler.interpreter.VirtualMemory;

public class VirtualMachine {
    private byte[] code;
    private int ip = 0;
    /**
     * Fixed at 1024 entries; pushing past that throws ArrayIndexOutOfBoundsException, as does
     * popping when empty.
     */
    private final int[] stack = new int[1024];
    /**
     * Index of the top entry, -1 when empty.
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
        // ip is never reset, so a second run resumes after the point where the first stopped.
        while (ip < code.length) {
            byte op = code[ip++];
            switch (op) {
                case OpCode.HALT: return;
                case OpCode.PUSH_INT: push(readInt()); break;
                // The bits are pushed unchanged and later treated as an int.
                case OpCode.PUSH_FLOAT: push(readInt()); break; // Float as raw int bits
                case OpCode.POP: pop(); break;

                // The right operand is popped first, so with 7 under 2, SUB leaves 5.
                case OpCode.ADD: int addRight = pop(); push(pop() + addRight); break;
                case OpCode.SUB: int subRight = pop(); push(pop() - subRight); break;
                case OpCode.MUL: int mulRight = pop(); push(pop() * mulRight); break;
                // Java int division truncates toward zero and throws ArithmeticException on a zero
                // divisor.
                case OpCode.DIV: int divRight = pop(); push(pop() / divRight); break;
                case OpCode.BIT_AND: int andRight = pop(); push(pop() & andRight); break;
                case OpCode.BIT_OR: int orRight = pop(); push(pop() | orRight); break;
                case OpCode.BIT_XOR: int xorRight = pop(); push(pop() ^ xorRight); break;
                // Java uses only the low five bits of the shift count, and SHR keeps the sign.
                case OpCode.SHL: int shlRight = pop(); push(pop() << shlRight); break;
                case OpCode.SHR: int shrRight = pop(); push(pop() >> shrRight); break;
                case OpCode.LESS: int lessRight = pop(); push(pop() < lessRight ? 1 : 0); break;
                case OpCode.LESS_EQUAL: int lessEqualRight = pop(); push(pop() <= lessEqualRight ? 1 : 0); break;
                case OpCode.GREATER: int greaterRight = pop(); push(pop() > greaterRight ? 1 : 0); break;
                case OpCode.GREATER_EQUAL: int greaterEqualRight = pop(); push(pop() >= greaterEqualRight ? 1 : 0); break;
                case OpCode.EQUAL: int equalRight = pop(); push(pop() == equalRight ? 1 : 0); break;
                case OpCode.NOT_EQUAL: int notEqualRight = pop(); push(pop() != notEqualRight ? 1 : 0); break;

                case OpCode.MALLOC: int size = pop(); push(memory.malloc(size)); break;
                // Any cell that does not hold an Integer reads as 0.
                case OpCode.MEM_READ: int addr = pop(); Object cell = memory.read(addr); push(cell instanceof Integer ? (Integer) cell : 0); break;
                // The address is popped first, so the value must be pushed before it.
                case OpCode.MEM_WRITE: int maddr = pop(); memory.write(maddr, pop()); break;

                case OpCode.STORE_GLOBAL: int slot = readInt(); globals.put(slot, pop()); break;
                case OpCode.LOAD_GLOBAL: int rslot = readInt(); push(globals.getOrDefault(rslot, 0)); break;

                case OpCode.PRINT: System.out.println(pop()); break;
                case OpCode.PRINT_STRING:
                    int sIdx = pop();
                    // An index outside the pool prints the text "null".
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
                            // Bytes are sign-extended, so a file byte 0xFF is stored as -1.
                            for (int i = 0; i < data.length; i++) memory.write(ptr + i, (int)data[i]);
                            push(ptr);
                        } catch (Exception e) {
                            System.err.println("File read error: " + e.getMessage());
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
        // Masking with 0xFF stops sign extension: bytes 00 00 01 2C give 300.
        int val = ((code[ip] & 0xFF) << 24) | ((code[ip+1] & 0xFF) << 16) | ((code[ip+2] & 0xFF) << 8) | (code[ip+3] & 0xFF);
        ip += 4;
        return val;
    }
}
