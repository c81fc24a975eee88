/*
 * Read-only view of one block in a control program: its names, default expressions and values,
 * input indexes, pin and property descriptors, extra data bytes, drawing extents and counts.
 */
package com.callazo.green.gcp;

public interface MicroblockDescriptor {
    public String getTypeName();
    public String getExecName();
    public String getReferenceName();
    public String[] getDefaultExpressions();
    public String[] getDefaultValues();
    public short[] getInputIndexes();
    public NibDescriptor[] getNibDescriptors();
    public PropertyDescriptor[] getPropertyDescriptors();
    public byte[] getXdata();
    public int getTop();
    public int getBottom();
    public int getLeft();
    public int getRight();
    public int getNumberOfOutputs();
    public int getNumberOfInputs();
    public int getNumberOfXData();
}
