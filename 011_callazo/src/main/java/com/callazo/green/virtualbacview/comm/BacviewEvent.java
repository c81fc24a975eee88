/*
 * Carries the decoded actions from one incoming packet to the BACview event listener; the list is
 * kept as given, not copied.
 */
package com.callazo.green.virtualbacview.comm;

import com.callazo.green.virtualbacview.comm.command.action.Action;

import java.util.List;

public class BacviewEvent
{
    public BacviewEvent(List<Action> commandList)
    {
        this.commandList = commandList;
    }

    private List<Action> commandList = null;

    public List<Action> getCommandList()
    {
        return commandList;
    }
}
