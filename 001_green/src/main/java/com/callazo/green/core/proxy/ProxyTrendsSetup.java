/*
 * Captures every setting beneath $cfg/trends as a flat list of relative path and value pairs, and
 * writes them back into another session. copy walks that subtree depth-first in sorted order.
 * paste evaluates each path against $cfg/trends and sets the value only after it validates. The
 * XML form is one SETTING element per pair. The target or parent node passed in only supplies the
 * session.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ProxyTrendsSetup extends ProxyObject {
    /**
     * Pairs of values, first is location (relative to $CFG/TRENDS), second is value
     */
    private List settings;

    @Override
    public int getTreeType() {
        return TreeType.CFG;
    }

    private CoreNode getLocation(CoreDataSession session){
        return session.getExpectedNode("$cfg/trends");
    }

    @Override
    protected void copy(CopyContextImpl context, CoreNode target)
            throws CopyException {

        // Walks the trends location rather than target itself.
        final CoreNode targetNode = getLocation(target.getSession());

        settings = new ArrayList();
        // Records a node before descending into its sorted children, so a node with child b yields
        // the node's path and value, then b's path and value.
        TreeWalker settingsWalker = new TreeWalker() {
            @Override
            protected void process(CoreNode node) throws Exception {
                settings.add(node.getRelativePath(targetNode));
                settings.add(node.getValueString());

                walkChildrenList(node.getSortedChildren());
            }
        };

        try
        {
            for(Object o : targetNode.getSortedChildren())
                settingsWalker.start((CoreNode) o);
        } catch (TreeWalkerException e) {
            // Reports the wrapped cause's message when there is one, since the walker wraps
            // exceptions thrown from process.
            Throwable orig = e.getCause() != null ? e.getCause() : e;
            throw new CopyException("Unexpected Error: "+orig.getMessage());
        }
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parent)
            throws PasteException {

        CoreNode targetNode = getLocation(parent.getSession());

        // With no settings captured or read, paste changes nothing.
        if (settings != null) {
            // Steps by two because even indexes hold paths and odd indexes hold their values.
            for (int i = 0; i < settings.size(); i = i + 2) {
                String path = (String) settings.get(i);
                String value = (String) settings.get(i+1);

                // A path that does not resolve or a value that fails validation is skipped, so the
                // remaining settings are still applied.
                try {
                    CoreNode node = targetNode.evalToNode(path);
                    node.validate(CoreNode.VALUE, value);
                    node.setValueString(value);
                } catch (CoreExpressionException e) {
                    //Ignore
                } catch (CJDataValueException e) {
                    //Ignore
                }
            }
        }
    }

    static final String[] xmlElementNames = {"TRENDS-SETUP"};

    @Override
    protected String getXmlElementName() {
        return xmlElementNames[0];
    }

    @Override
    protected void toXmlElement(Element elem) {
        super.toXmlElement(elem);

        if (settings != null) {
            for (int i = 0; i < settings.size(); i = i + 2) {
                String path = (String) settings.get(i);
                String value = (String) settings.get(i+1);
                Element settingElem = JDomHelper.addChild(elem, "SETTING");
                settingElem.setAttribute("expression", path);
                // A null value is marked with value-is-null so fromXmlElement can tell it apart
                // from empty text.
                if (value != null)
                    settingElem.setText(value);
                else
                    settingElem.setAttribute("value-is-null", "true");
            }
        }
    }

    @Override
    protected void fromXmlElement(Element elem) throws XMLInputException {
        super.fromXmlElement(elem);

        List elList = elem.getChildren("SETTING");
        // With no SETTING elements, settings stays null rather than becoming an empty list.
        if (!elList.isEmpty()) {
            settings = new ArrayList(elList.size() * 2);
            for (Object o : elList) {
                Element el = (Element) o;
                String path = el.getAttributeValue("expression");
                String value = null;
                // Only the exact attribute text "true" yields a null value; otherwise the trimmed
                // element text is used.
                if (!"true".equals(el.getAttributeValue("value-is-null")))
                    value = el.getTextTrim();
                settings.add(path);
                settings.add(value);
            }
        }
    }
}
