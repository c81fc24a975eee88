/*
 * Contract for a loaded control program: its type name and its blocks in execution order.
 */
package com.callazo.green.gcp;

public interface ControlProgramDescriptor {
    public MicroblockDescriptor[] getBlocksInExecutionOrder();
    public String getControlProgramTypeName();
}
