package shrimp.compiler.interpreter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Cells of any value, shared by the Interpreter and the VM. Addresses below 1000 are the stack;
 * the heap runs from 1000 to the end.
 */
public class VirtualMemory {
    static final int HEAP_START = 1000;

    private final Object[] cells;
    private int stackPointer = 0;
    /**
     * Live heap blocks, start address to size, in address order.
     */
    private final TreeMap<Integer, Integer> blocks = new TreeMap<>();

    public VirtualMemory(int size) {
        this.cells = new Object[size];
    }

    /**
     * First fit: returns the lowest heap address with size free cells after it, so freed blocks
     * are reused.
     */
    public int malloc(int size) {
        int addr = HEAP_START;
        for (Map.Entry<Integer, Integer> block : blocks.entrySet()) {
            if (block.getKey() - addr >= size)
                break;
            addr = block.getKey() + block.getValue();
        }
        if (addr + size > cells.length)
            throw new RuntimeException("Runtime Error: Out of heap memory (asked for " + size + " cells).");
        blocks.put(addr, size);
        return addr;
    }

    /**
     * Releases the block that malloc returned at addr; any other address is ignored.
     */
    public void free(int addr) {
        blocks.remove(addr);
    }

    public Object read(int addr) {
        return cells[addr];
    }

    public void write(int addr, Object value) {
        cells[addr] = value;
    }

    public int allocStack() {
        if (stackPointer >= HEAP_START)
            throw new RuntimeException("Runtime Error: Stack overflow (" + HEAP_START + " cells).");
        return stackPointer++;
    }

    public int getStackPointer() {
        return stackPointer;
    }

    public void setStackPointer(int stackPointer) {
        this.stackPointer = stackPointer;
    }
}
