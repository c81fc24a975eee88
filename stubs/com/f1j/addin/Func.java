// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.addin;

import java.util.HashMap;
import java.util.Map;

/** An add-in function; constructing one registers it under its name for the formulas of every book. */
public abstract class Func {
    private static final Map<String, Func> registry = new HashMap<String, Func>();

    private final String name;
    private final int minArgs, maxArgs;
    private final java.util.Set<Integer> referenceArgs = new java.util.HashSet<Integer>();

    protected Func(String name, int minArgs, int maxArgs) {
        this.name = name.toUpperCase();
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        synchronized (registry) {
            registry.put(this.name, this);
        }
    }

    public static Func lookup(String name) {
        synchronized (registry) {
            return registry.get(name.toUpperCase());
        }
    }

    public int getMinArgs() { return minArgs; }
    public int getMaxArgs() { return maxArgs; }

    /**
     * Marks the function as one whose value changes without its arguments changing; the stand-in
     * calculates every formula on each recalc anyway.
     */
    protected void setDeterminant() { }

    /** Argument i is passed as a reference, not as its value. */
    protected void setReferenceArgument(int i) { referenceArgs.add(i); }
    public boolean isReferenceArgument(int i) { return referenceArgs.contains(i); }

    public abstract void evaluate(FuncContext fc) throws Throwable;
}
