package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

/**
 * A task is its own matcher: TaskList runs it only where isMatch is true.
 */
public interface Task extends Matcher {
    /* This method will be called for nodes that this task matches.
     */
    void execute(CoreNode rootNode);
}
