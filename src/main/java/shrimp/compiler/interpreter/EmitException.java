/*
 * Unwinds an emit statement to its caller, carrying the value; stack traces disabled.
 */
package shrimp.compiler.interpreter;

// Control flow
public class EmitException extends RuntimeException {
    public final Object value;

    public EmitException(Object value) {
        super(null, null, false, false);
        this.value = value;
    }
}
