/*
 * Entry point that checks the command line and file, then parses the given file and every file it
 * pulls in through tide declarations into one flat declaration list. That list is either run by
 * the tree-walking interpreter or compiled to bytecode and run on the virtual machine. The first
 * argument picks the mode.
 */
package shrimp.compiler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import shrimp.compiler.ast.ASTNode;
import shrimp.compiler.ast.ProgramNode;
import shrimp.compiler.ast.Stmt;
import shrimp.compiler.interpreter.Interpreter;
import shrimp.compiler.lexer.Lexer;
import shrimp.compiler.lexer.Token;
import shrimp.compiler.parser.Parser;
import shrimp.compiler.vm.BytecodeCompiler;
import shrimp.compiler.vm.VirtualMachine;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: shrimp run <filename>");
            return;
        }

        // Only the word "interpret" selects the interpreter; any other first argument, including a
        // bare file name, falls through to bytecode compilation.
        String command = args[0];
        String fileName = args.length > 1 ? args[1] : args[0]; // support 'shrimp run file' and naked 'file'

        if (!fileName.endsWith(".srm")) {
            System.out.println("Error: File must have a '.srm' extension -> " + fileName);
            return;
        }

        // Only the entry file is checked here; missing imported files just print a warning during
        // parsing.
        if (!Files.exists(Paths.get(fileName))) {
            System.out.println("Error: File not found -> " + fileName);
            return;
        }

        System.out.println("--- Shrimp Compiler: Starting Execution (" + fileName + ") ---");

        // Shared by every recursive call and keyed by absolute, normalized path, so each file is
        // parsed at most once.
        Set<String> visitedFiles = new HashSet<>();
        List<ASTNode> allDeclarations = new ArrayList<>();

        parseRecursive(fileName, visitedFiles, allDeclarations);

        ProgramNode fullProgram = new ProgramNode(allDeclarations);

        if (command.equals("interpret")) {
            new Interpreter().interpret(fullProgram);
            return;
        }

        // Compile to bytecode
        System.out.println("--- Compiling Shrimp Bytecode ---");
        BytecodeCompiler compiler = new BytecodeCompiler();
        byte[] bytecode = compiler.compile(fullProgram);

        // Run the VM
        System.out.println("--- Executing Shrimp Virtual Machine ---");
        // The string pool comes from the same compiler instance, so compile must run before
        // getStringPool.
        VirtualMachine vm = new VirtualMachine(bytecode, compiler.getStringPool());
        vm.run();
    }

    /**
     * Depth-first: an import's declarations are spliced in where its tide stood. For example,
     * main.srm holding [colony A, tide utils.math, colony B] yields A, math's declarations, then
     * B. The path is marked visited before the existence check, so import cycles and repeated
     * imports are skipped and a missing file warns only once.
     */
    private static void parseRecursive(String path, Set<String> visited, List<ASTNode> allDecls) throws Exception {
        Path p = Paths.get(path).toAbsolutePath().normalize();
        String normalizedPath = p.toString();

        if (visited.contains(normalizedPath))
            return;
        visited.add(normalizedPath);

        if (!Files.exists(p)) {
            System.out.println("Warning: Imported file not found -> " + normalizedPath);
            return;
        }

        String source = Files.readString(p);
        Lexer lexer = new Lexer(source);
        List<Token> tokens = lexer.scanTokens();
        Parser parser = new Parser(tokens);
        ProgramNode module = parser.parse();

        for (ASTNode decl : module.declarations) {
            if (decl instanceof Stmt.TideDecl tide) {
                // Convert "utils.math" to "utils/math.srm"
                String importPath = tide.modulePath.replace(".", "/") + ".srm";
                // Imports resolve against the importing file's directory: /src/main.srm importing
                // "utils.math" reads /src/utils/math.srm.
                Path importFile = p.getParent().resolve(importPath);
                parseRecursive(importFile.toString(), visited, allDecls);
            } else {
                allDecls.add(decl);
            }
        }
    }
}
