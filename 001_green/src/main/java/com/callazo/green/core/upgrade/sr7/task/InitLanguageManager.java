/*
 * Reinitializes the shared CoreLanguageManager as an upgrade step. Because isMatch accepts every
 * node, this runs once for each node execute is called on.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Task;

public class InitLanguageManager implements Task
{
    /**
     * @return true for any node
     */
    public boolean isMatch(final CoreNode node)
    {
        return true;
    }

    public void execute(final CoreNode node)
    {
        CoreLanguageManager.getCoreLanguageManager().reinit();
    }
}
