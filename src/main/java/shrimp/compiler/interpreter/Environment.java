/*
 * Lexical scope chain mapping names to memory addresses rather than values. Lookups walk outward
 * through enclosing scopes and throw when no scope defines the name. Defining an existing name in
 * the same scope replaces its address.
 */
package shrimp.compiler.interpreter;

import java.util.HashMap;
import java.util.Map;

// --- Environment (Scope Management) ---
public class Environment {
    private final Environment enclosing;
    private final Map<String, Integer> values = new HashMap<>();

    public Environment() {
        this.enclosing = null;
    }

    public Environment(Environment enclosing) {
        this.enclosing = enclosing;
    }

    public void define(String name, int address) {
        values.put(name, address);
    }

    public int getAddress(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (enclosing != null)
            return enclosing.getAddress(name);
        throw new RuntimeException("Undefined variable '" + name + "'.");
    }
}
