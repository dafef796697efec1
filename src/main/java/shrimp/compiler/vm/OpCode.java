package shrimp.compiler.vm;

public class OpCode {
    /**
     * Only PUSH_INT, PUSH_FLOAT, STORE_GLOBAL and LOAD_GLOBAL are followed by a four-byte
     * big-endian operand; every other opcode is one byte and takes its inputs from the stack.
     */
    public static final byte HALT = 0x00;
    public static final byte PUSH_INT = 0x01;
    public static final byte PUSH_FLOAT = 0x02;
    public static final byte POP = 0x03;

    // Math
    public static final byte ADD = 0x10;
    public static final byte SUB = 0x11;
    public static final byte MUL = 0x12;
    public static final byte DIV = 0x13;
    public static final byte BIT_AND = 0x14;
    public static final byte BIT_OR = 0x15;
    public static final byte BIT_XOR = 0x16;
    public static final byte SHL = 0x17;
    public static final byte SHR = 0x18;
    public static final byte BIT_NOT = 0x19;

    // Memory
    public static final byte MALLOC = 0x20;
    public static final byte MEM_READ = 0x21;
    public static final byte MEM_WRITE = 0x22;

    // Variables
    public static final byte STORE_GLOBAL = 0x30;
    public static final byte LOAD_GLOBAL = 0x31;

    // Interaction
    public static final byte PRINT = 0x40;
    public static final byte PRINT_STRING = 0x41;

    // File
    public static final byte FILE_READ_BYTES = 0x50;

    // Comparison: 1 for true, 0 for false
    public static final byte LESS = 0x60;
    public static final byte LESS_EQUAL = 0x61;
    public static final byte GREATER = 0x62;
    public static final byte GREATER_EQUAL = 0x63;
    public static final byte EQUAL = 0x64;
    public static final byte NOT_EQUAL = 0x65;
}
