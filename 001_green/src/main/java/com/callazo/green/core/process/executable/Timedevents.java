/*
 * Prints the current time, then one line per scheduled event from TimedEvent's sorted priority
 * queue, in the map's key order. Each line shows the entry key followed by the event name.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * A utility command to list the timed events on the server.
 */
public class Timedevents extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Lists all timed events on the server.";
        info.usage = "timedevents         lists all timed events.";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
        SortedMap queue =  TimedEvent.getPriorityQueue();
        stdout.println("Current time is :" + CJIO.currentDate());
        Iterator it = queue.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            Object value = entry.getValue();
            // A key that maps to a List holds several events. Each event in the list gets its own
            // line, repeating the same key.
            if(value instanceof List)
            {
                List mylist = (List) value;
                Iterator iter = mylist.iterator();
                while(iter.hasNext()){
                    TimedEvent event = (TimedEvent) iter.next();
                    stdout.println(entry.getKey() + "     " + event.getName());

                }
            }else{
                // A value that is not a List is cast directly to a single TimedEvent.
                stdout.println(entry.getKey() + "     " + ((TimedEvent)entry.getValue()).getName());
            }

        }
        return CoreProcess.EXEC_OK;
    }
}
