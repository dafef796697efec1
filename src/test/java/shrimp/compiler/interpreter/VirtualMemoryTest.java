/*
 * Checks the VirtualMemory allocator: heap blocks start at address 1000 and freed gaps are reused
 * first-fit. Stack cells run from 0 until they reach the heap at 1000, and a full heap fails until
 * a block is freed.
 */
package shrimp.compiler.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VirtualMemoryTest {
    @Test
    void heapReusesFreedBlocksFirstFit() {
        VirtualMemory memory = new VirtualMemory(65536);
        assertEquals(1000, memory.malloc(10));
        int middle = memory.malloc(5);
        assertEquals(1010, middle);
        assertEquals(1015, memory.malloc(3));
        // A newly allocated cell reads as null.
        assertNull(memory.read(1015));
        memory.free(middle);
        // The freed gap is 5 cells at 1010, too small for 6, so the block goes after the 3-cell
        // block ending at 1018.
        assertEquals(1018, memory.malloc(6), "a block larger than the gap goes past it");
        assertEquals(middle, memory.malloc(4), "a smaller one takes the freed gap");
    }

    @Test
    void stackOverflowsAtTheHeapAndIsRestored() {
        VirtualMemory memory = new VirtualMemory(65536);
        for (int i = 0; i < 1000; i++)
            assertEquals(i, memory.allocStack());
        RuntimeException error = assertThrows(RuntimeException.class, memory::allocStack);
        assertEquals("Runtime Error: Stack overflow (1000 cells).", error.getMessage());
        // Moving the stack pointer back lets the next stack cell be handed out at 10 again.
        memory.setStackPointer(10);
        assertEquals(10, memory.allocStack());
    }

    @Test
    void fullHeapFailsUntilABlockIsFreed() {
        // A size of 1100 leaves exactly 100 heap cells above 1000.
        VirtualMemory memory = new VirtualMemory(1100);
        int all = memory.malloc(100);
        RuntimeException error = assertThrows(RuntimeException.class, () -> memory.malloc(1));
        assertEquals("Runtime Error: Out of heap memory (asked for 1 cells).", error.getMessage());
        memory.free(all);
        assertEquals(1000, memory.malloc(100));
    }
}
