package com.callazo.green.virtualbacview.comm;

import com.callazo.green.virtualbacview.comm.command.action.Action;
import com.callazo.green.virtualbacview.comm.command.action.ActionFactory;

import java.util.ArrayList;
import java.util.List;

public class GCommandOptomux
{
    public GCommandOptomux(byte[] data)
    {
        init(data);
    }

    private void init(byte[] data)
    {
        // The shortest accepted frame is 8 bytes, with 'G' at index 3 and a header ending at index
        // 7.
        if (data != null && data.length >= 8 && data[3] == 'G')
        {
            // Each header value is built from two bytes, taken as a pair.
            byte lcdId = ActionFactory.getExtrapolatedByte(data[4], data[5]);

            int lengthOfRemainingData = ActionFactory.getExtrapolatedByte(data[6], data[7]) & 0xFF;

            // For example, a reported length of 6 leaves 4 bytes, which is two action pairs from
            // index 8. The byte is read as unsigned, so a large value does not wrap round.
            lengthOfRemainingData -= 2; // the reported length counts two bytes that are not action pairs

            // The bound i + 1 < data.length keeps a short or odd-sized frame from reading past the
            // end of the array.
            for (int i = 8; i < 8 + lengthOfRemainingData && i + 1 < data.length; i += 2)
            {
                Action action = ActionFactory.buildAction(data[i], data[i + 1], lcdId);

                // Pairs that ActionFactory returns as null for are skipped without a word.
                if (action != null)
                {
                    commandList.add(action);
                }
            }
        }
    }

    protected ArrayList<Action> commandList = new ArrayList<Action>();

    public List<Action> getCommandList()
    {
        return commandList;
    }
}
