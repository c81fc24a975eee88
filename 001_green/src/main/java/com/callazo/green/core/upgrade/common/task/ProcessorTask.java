/*
 * Runs a list of processors, built from the process child, against each node in list order. The
 * constructor rejects an empty list, so every execution calls at least one processor.
 */
package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.ProcessorList;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Task consisting of a list of processors.
 */
public class ProcessorTask extends AbstractTask
{
    private ProcessorList processors;

    public ProcessorTask(Element sourceElem) {
        super(sourceElem);

        processors = ProcessorFactory.createProcessorList(sourceElem.getChild("process"));
        if(processors.isEmpty()) {
            throw new UpgradeFailedException("ProcessorTask requires at least one processor.");
        }
    }

    public void execute(CoreNode node) {
        Iterator it = processors.iterator();
        // The processors run one after another on the same node. An exception from any of them
        // stops the ones that follow.
        while (it.hasNext()) {
            Processor processor = (Processor) it.next();
            processor.execute(node);
        }
    }
}
