/*
 * Base of every syntax tree node, requiring an indented debug print.
 */
package shrimp.compiler.ast;

public abstract class ASTNode {
    public abstract void print(String indent);
}
