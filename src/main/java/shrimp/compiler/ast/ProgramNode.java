package shrimp.compiler.ast;

import java.util.List;

/**
 * The root: a file's declarations, or after Main's import pass those of all files together.
 */
public class ProgramNode extends ASTNode {
    public final List<ASTNode> declarations;

    public ProgramNode(List<ASTNode> declarations) {
        this.declarations = declarations;
    }

    @Override
    public void print(String indent) {
        System.out.println(indent + "Program:");
        for (ASTNode decl : declarations)
            decl.print(indent + "  ");
    }
}
