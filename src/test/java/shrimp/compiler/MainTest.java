/*
 * Tests for the command-line entry point and the parser, which write Shrimp source into a JUnit
 * temporary folder and compare what the code prints. `output` swaps `System.out` for an in-memory
 * buffer, runs the code, restores the stream and strips banner lines, so each test compares plain
 * printed text. `shrimp` wraps `Main.main` with `output`, and `write` creates the `.srm` files it
 * is given. A `RuntimeException` that stops a run becomes an "Error: " line, so runtime and syntax
 * errors are checked as text like any other output.
 */
package shrimp.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import shrimp.compiler.ast.ProgramNode;
import shrimp.compiler.lexer.Lexer;
import shrimp.compiler.parser.Parser;

class MainTest {
    @TempDir
    Path dir;

    /**
     * Runs the code and returns what it printed, less the banner lines; an exception that stops it
     * is printed as "Error: " and its message.
     */
    static String output(Executable code) throws Throwable {
        // Kept so the `finally` block can put the real stream back; without it, later tests and
        // JUnit's own output would keep going into this test's buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            code.execute();
        } catch (RuntimeException e) {
            System.out.println("Error: " + e.getMessage());
        } finally {
            System.setOut(out);
        }
        // Drops every whole line shaped like "--- x ---" together with its line break (`\R`
        // matches any line-break form), so expected strings can leave out banner lines.
        return captured.toString().replaceAll("--- .* ---\\R", "");
    }

    /**
     * With no arguments, `Main.main` prints its usage text, which the first test checks.
     */
    static String shrimp(String... args) throws Throwable {
        return output(() -> Main.main(args));
    }

    /**
     * Writes the source to name.srm in the folder and gives its path.
     */
    static String write(Path folder, String name, String source) throws Exception {
        // Overwrites any file of the same name and returns the written path as a string, ready to
        // pass as a command-line argument.
        return Files.writeString(folder.resolve(name + ".srm"), source).toString();
    }

    @Test
    void runCompilesAndRunsTheExampleWithItsImport() throws Throwable {
        assertEquals("Hello from the greeting module!\nHello, Shrimp!\n42\n", shrimp("run", "examples/hello.srm"));
        // Each failure case is matched only by its prefix, so the text that follows, such as the
        // file name, may vary.
        assertTrue(shrimp("run", "notes.txt").startsWith("Error: File must have a '.srm' extension"));
        assertTrue(shrimp("run", "gone.srm").startsWith("Error: File not found"));
        assertTrue(shrimp().startsWith("Usage: shrimp run <filename>"));
        String file = write(dir, "compare",
                "colony C { wave() { skip(4); sonar(5 < 3); sonar(2 <= 2); sonar(4 != 4); sonar(6 ^ 3); } }");
        // 5 < 3 prints 0, 2 <= 2 prints 1 and 4 != 4 prints 0, so comparisons yield 0 or 1 under
        // `run`; 6 ^ 3 is 110 xor 011 = 101, which prints 5. `skip(4)` adds nothing to the output.
        assertEquals("0\n1\n0\n5\n", shrimp("run", file));
    }

    @Test
    void importsRunEachFileOnceAndSkipAMissingModule() throws Throwable {
        // File a imports b and a module that does not exist, and b imports a back, forming a
        // cycle.
        String a = write(dir, "a", "tide b; tide lost.module; colony A { wave() { sonar(\"a\"); } }");
        write(dir, "b", "tide a; colony B { wave() { sonar(\"b\"); } }");
        String out = shrimp("run", a);
        // With the warnings removed, b's wave prints before a's, and each prints once despite the
        // cycle.
        assertEquals("b\na\n", out.replaceAll("Warning: .*\\R", ""));
        // A dotted module name is resolved against the importing file's folder: "lost.module"
        // becomes lost/module.srm there.
        assertTrue(out.contains("Warning: Imported file not found -> " + dir.resolve("lost/module.srm")));
    }

    @Test
    void interpretRunsMethodsFieldsAndControlFlow() throws Throwable {
        String file = write(dir, "counter", """
                colony Counter {
                    int total = 10;
                    int sum(int a, int b) { emit a + b; }
                    wave() {
                        sonar(anchor.total);
                        anchor.total = 20;
                        sonar(total);
                        sonar(sum(2, 3));
                        if (total > 15) sonar("big"); else sonar("small");
                        int i = 0;
                        flow (i < 3) { i = i + 1; }
                        int j = 0;
                        flow (sum(j, 1) < 1200) j = j + 1;
                        sonar(j);
                        sonar(i == 3.0 and false or "either");
                        sonar("i is " + i);
                    }
                }
                """);
        // Plain values print as integers (10, 20), while arithmetic results print with ".0":
        // sum(2, 3) gives 5.0. The loop stops once sum(j, 1) reaches 1200, so j is 1199.0. `i ==
        // 3.0 and false` is false, so `or` yields "either".
        assertEquals("10\n20\n5.0\nbig\n1199.0\neither\ni is 3.0\n", shrimp("interpret", file));
        // A program without `wave` prints this message instead of failing.
        assertEquals("No 'wave' method found to execute.\n",
                shrimp("interpret", write(dir, "nowave", "colony N { int x = 1; }")));
    }

    @Test
    void interpretHandlesPointersFilesAndRelease() throws Throwable {
        // 255 is stored as the signed byte -1; the expected sum 65 + 255 = 320.0 shows that
        // `readBytes` returns unsigned values.
        Files.write(dir.resolve("data.bin"), new byte[] { 65, (byte) 255 });
        String file = write(dir, "memory", """
                colony Memory {
                    int f = 1;
                    wave() {
                        int p = cast(3);
                        p[0] = 7;
                        sonar(p[0]);
                        reel p = 9;
                        sonar(reel p);
                        int t = tether anchor.f;
                        reel t = 5;
                        sonar(f);
                        release p;
                        sonar(cast(3) == p);
                        sonar(spawn Memory);
                        int bytes = File.readBytes("DIR/data.bin");
                        sonar(bytes[0] + bytes[1]);
                        sonar(File.readBytes("DIR/none.bin"));
                        release 5;
                    }
                }
                """.replace("DIR", dir.toString()));
        // `reel p = 9` writes through pointer p, and `reel t = 5` writes field f through its
        // `tether` address. `cast(3) == p` is true because the freed block is handed out again. A
        // missing file prints its error and yields 0, and `release 5` on a stack address ends the
        // run.
        assertEquals("7\n9\n5\ntrue\n1005\n320.0\nError reading file: " + dir.resolve("none.bin") + "\n0\n"
                + "Error: Runtime Error: Cannot release stack memory. Address: 5\n", shrimp("interpret", file));
        // Eleven fields come before a fresh heap block; the expected 11 shows that writing `p[0]`
        // does not overwrite field k.
        String fields = write(dir, "fields", "colony F { int a; int b; int c; int d; int e; int f; int g;"
                + " int h; int i; int j; int k = 11; wave() { int p = cast(1); p[0] = 0; sonar(k); } }");
        assertEquals("11\n", shrimp("interpret", fields));
    }

    @Test
    void printShowsEveryNodeOfTheTree() throws Throwable {
        // The parser is called directly, so nothing runs; only `print` output is checked.
        ProgramNode program = new Parser(new Lexer("""
                tide util.io;
                colony P {
                    plankton hook h = !true;
                    int m(int a) {
                        a[1] = ~cast(2) | 1;
                        reel a = spawn P;
                        anchor.h = tether anchor.h;
                        flow (a < 1 or a) emit;
                        release a;
                        draw circle(1, 2.5, "red");
                        File.readBytes("f");
                    }
                }
                """).scanTokens()).parse();
        // In the expected text, each nesting level adds two spaces, and a labelled child such as
        // (value) repeats its label on every line of its subtree. `\s` keeps the trailing space
        // after "<-", which the text block would otherwise strip.
        assertEquals("""
                Program:
                  TideDecl util.io
                  ColonyDecl P:
                    VarDecl [h : plankton hook] <-\s
                      Unary !:
                        Literal true
                    MethodDecl m -> int
                      Block:
                        ExprStmt:
                          IndexSet:
                            (array)Variable a
                            (index)Literal 1
                            (value)Binary |:
                            (value)  Unary ~:
                            (value)    Cast:
                            (value)      Literal 2
                            (value)  Literal 1
                        ExprStmt:
                          PointerSet:
                            (pointer)Variable a
                            (value)Spawn P
                        ExprStmt:
                          Set .h:
                            (object)Variable anchor
                            (value)Unary tether:
                            (value)  Get .h:
                            (value)    Variable anchor
                        While (flow):
                          (cond)Logical or:
                          (cond)  Binary <:
                          (cond)    Variable a
                          (cond)    Literal 1
                          (cond)  Variable a
                          (body)Emit:
                        Release:
                          Variable a
                        Draw circle:
                          Literal 1
                          Literal 2.5
                          Literal "red"
                        ExprStmt:
                          Call:
                            (callee)Get .readBytes:
                            (callee)  Variable File
                            (arg)Literal "f"
                """, output(() -> program.print("")));
    }

    @Test
    void syntaxErrorsNameTheLineAndToken() throws Throwable {
        // Syntax errors report the line number and the offending token, or "at end" when the input
        // runs out, as in the third case.
        assertEquals("Error: [line 2] Error at ')': Expect expression.\n",
                output(() -> new Parser(new Lexer("colony P {\n wave() { sonar(1 + ); } }").scanTokens()).parse()));
        assertEquals("Error: [line 1] Error at '=': Invalid assignment target.\n",
                output(() -> new Parser(new Lexer("colony P { wave() { 1 = 2; } }").scanTokens()).parse()));
        assertEquals("Error: [line 1] Error at end: Expect '}' after colony body.\n",
                output(() -> new Parser(new Lexer("colony P {").scanTokens()).parse()));
    }
}
