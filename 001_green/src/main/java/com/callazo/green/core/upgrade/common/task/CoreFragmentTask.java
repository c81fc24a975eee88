/*
 * Applies an inline fragment to a node. The child elements of the fragment element are replayed as
 * SAX events into a core SAX handler bound to the target node and its session. The fragment
 * children are read once in the constructor, and the same list is output for every node the task
 * runs on.
 */
package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.xml.CoreSaxHandler;

import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.SAXOutputter;

/**
 * Creates and processes an inline core fragment.
 */
public class CoreFragmentTask extends AbstractTask
{
    private List fragmentElems;

    public CoreFragmentTask(Element sourceElem) {
        super(sourceElem);

        Element fragmentElem = sourceElem.getChild("fragment");

        fragmentElems = fragmentElem.getChildren();
        // An empty fragment is rejected when the upgrade data is parsed, rather than doing nothing
        // for each node.
        if(fragmentElems.isEmpty()) {
            throw new UpgradeFailedException("CoreFragmentTask requires at least one node fragment.");
        }
    }

    public void execute(CoreNode node) {
        // A new handler with an empty map is built on every call, so no handler state carries over
        // from one node to the next.
        CoreSaxHandler handler = new CoreSaxHandler(CJProduct.baseDir, node.getSession(), node, new HashMap<>());
        SAXOutputter outputter = new SAXOutputter(handler.getContentHandler(), handler.getErrorHandler(), handler.getDTDHandler(), handler.getEntityResolver());
        try {
            outputter.output(fragmentElems);
        }
        catch(JDOMException e) {
            throw new UpgradeFailedException("Error processing core fragment.", e);
        }
    }
}
