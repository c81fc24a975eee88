// Stand-in for the Formula One spreadsheet library (com.f1j), not the real thing: only the members
// the project calls, written for this project.
package com.f1j.addin;

/** What an add-in sees while it is evaluated: its arguments and its return value. */
public abstract class FuncContext {
    protected Value[] args = new Value[0];
    protected Object returnValue;

    public int getArgumentCount() { return args.length; }

    public Value getArgument(int i) { return args[i]; }

    public void setReturnValue(double v) { returnValue = Double.valueOf(v); }
    public void setReturnValue(long v) { returnValue = Double.valueOf(v); }
    public void setReturnValue(String v) { returnValue = v; }
    /** A short is an error code (#NULL!=1 ... #N/A=8 style), shown as an error in the cell. */
    public void setReturnValue(short error) { returnValue = new Value.Error(error); }

    public Object getReturnValue() { return returnValue; }
}
