/*
 * Contract for integrity tools that run their own scan in runTool, reporting progress through the
 * given interface.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;

public interface CustomTool
{
    public void runTool(IndeterminateLongOperationInteractionInterface reporter);
}
