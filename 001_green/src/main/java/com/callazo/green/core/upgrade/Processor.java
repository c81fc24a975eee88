/*
 * Processor performs an action on a node; ProcessorList runs processors in order.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

public interface Processor {
    void execute(CoreNode rootNode);
}
