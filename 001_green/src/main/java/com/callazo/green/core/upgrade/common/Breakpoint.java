package com.callazo.green.core.upgrade.common;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.Task;

import java.util.Collections;
import java.util.List;

/**
 * This class is a Matcher/Processor/Selector/Step/Task that is only useful when setting up upgrade files.
 *
 * Every entry point calls "breakPt()", which prints a message; place this processor where a
 * debugger breakpoint is wanted and set the breakpoint in that method.
 */
public class Breakpoint implements Matcher, Processor, Selector, Step, Task
{
    public boolean isMatch(CoreNode node)
    {
        breakPt();
        return true;
    }

    public void execute(CoreNode node)
    {
        breakPt();
    }

    public List selectNodes(CoreNode contextNode)
    {
        breakPt();
        return Collections.EMPTY_LIST;
    }

    public void execute()
    {
        breakPt();
    }

    private void breakPt()
    {
        System.out.println("Reached upgrade breakpoint");
    }
}
