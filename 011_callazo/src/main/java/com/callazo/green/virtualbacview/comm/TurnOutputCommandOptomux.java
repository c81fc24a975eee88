/*
 * Turns one output-control message into at most one action. Byte 3 selects on (0x68) or off
 * (0x6C), and bytes 4 and 5 are joined by ActionFactory.getExtrapolatedByte into the output code.
 * Building the action is what updates the shared OutputStatus.
 */
package com.callazo.green.virtualbacview.comm;

import com.callazo.green.virtualbacview.comm.command.action.Action;
import com.callazo.green.virtualbacview.comm.command.action.ActionFactory;
import com.callazo.green.virtualbacview.comm.command.action.TurnOutputOffAction;
import com.callazo.green.virtualbacview.comm.command.action.TurnOutputOnAction;

import java.util.ArrayList;
import java.util.List;

public class TurnOutputCommandOptomux
{
    public TurnOutputCommandOptomux(byte[] data, OutputStatus outputStatus)
    {
    	init(data, outputStatus);
    }
    
    private void init(byte[] data, OutputStatus outputStatus)
    {
    	// Any other value at index 3 leaves the list empty. The message must hold at least six
    	// bytes.
    	if(data[3]==0x68){ //h turn output on
    		Action action = new TurnOutputOnAction(ActionFactory.getExtrapolatedByte(data[4], data[5]), outputStatus);
    		actionList.add(action);
        } else if(data[3]==0x6C){ //l turn output off
    		Action action = new TurnOutputOffAction(ActionFactory.getExtrapolatedByte(data[4], data[5]), outputStatus);    		
    		actionList.add(action);
        }
    }

    protected ArrayList<Action> actionList = new ArrayList<Action>(); 

    public List<Action> getCommandList()
    {
        return actionList;
    }
}
