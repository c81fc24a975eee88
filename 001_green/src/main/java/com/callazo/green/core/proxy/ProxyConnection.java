/*
 * Abstract base for connection proxies, which capture a configuration connection node and carry
 * its values through copy and paste or through XML. A pasted connection is rebuilt under the
 * connections tree. createConnection picks the concrete subclass from the node's definition
 * attribute, and registerSubclasses tells ProxyFactory about the same twelve subclasses. The base
 * class owns the shared list of tuning parameters. copyFrom or fromXmlElement fill that list, and
 * applyValues or toXmlElement write it out. The subclasses shown here call each super method first
 * and then handle their own fields.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class ProxyConnection extends ProxyBaseNode
{
    /**
     * Lowercases the node's DEFINITION attribute and compares it, in order, with the clone source
     * of each ConnectionType. A type only matches if its clone source is itself lowercase. Only
     * the type is chosen here: the returned proxy is empty until copyFrom or fromXmlElement fills
     * it.
     */
    public static ProxyConnection createConnection(CoreNode node)
    {
        final String def = node.getAttribute(CoreNode.DEFINITION).toLowerCase();
        if (def.equals(ConnectionType.BACNET_IP.getCloneSource()))
            return new ProxyConnectionBACnetIP();
        else if (def.equals(ConnectionType.BACNET_ARCNET.getCloneSource()))
            return new ProxyConnectionBACnetArcnet();
        else if (def.equals(ConnectionType.BACNET_EXTERNAL_DIALOUT.getCloneSource()))
            return new ProxyConnectionBACnetExtDialOut();
        else if (def.equals(ConnectionType.CMNET_IP.getCloneSource()))
            return new ProxyConnectionCMnetIP();
        else if (def.equals(ConnectionType.CMNET_SERIAL.getCloneSource()))
            return new ProxyConnectionCMnetSerial();
        else if (def.equals(ConnectionType.CMNET_INTERNAL_DIALOUT.getCloneSource()))
            return new ProxyConnectionCMnetIntDialOut();
        else if (def.equals(ConnectionType.CMNET_INTERNAL_DIALIN.getCloneSource()))
            return new ProxyConnectionCMnetIntDialIn();
        else if (def.equals(ConnectionType.BACNET_RNET.getCloneSource()))
            return new ProxyConnectionBACnetRnet();
        else if (def.equals(ConnectionType.BACNET_SERIAL.getCloneSource()))
            return new ProxyConnectionBACnetSerial();
        else if (def.equals(ConnectionType.BACNET_INTERNAL_DIALIN.getCloneSource()))
            return new ProxyConnectionBACnetIntDialIn();
        else if (def.equals(ConnectionType.BACNET_INTERNAL_DIALOUT.getCloneSource()))
            return new ProxyConnectionBACnetIntDialOut();
        else if (def.equals(ConnectionType.CCN_IP.getCloneSource()))
            return new ProxyConnectionCcnIP();

        // Any definition not in the chain above ends here, and the message quotes the lowercased
        // text.
        throw new CJRuntimeException("Connection has unknown definition: \""+def+"\"");
    }
    
    /**
     * Registers the same twelve classes that createConnection can return. A subclass added to one
     * list but not the other can be built from a node but not read back from XML, or the reverse.
     */
    public static void registerSubclasses()
    {
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIP.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetArcnet.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetExtDialOut.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetIP.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetSerial.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetIntDialOut.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCMnetIntDialIn.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetRnet.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetSerial.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIntDialOut.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionBACnetIntDialIn.class);
        ProxyFactory.registerXmlElementNamesForClass(ProxyConnectionCcnIP.class);
    }

    /**
     * Every connection proxy belongs to the configuration tree.
     */
    public int getTreeType()
    {
        return TreeType.CFG;
    }

    protected CoreNode create(PasteContextImpl context, CoreNode parentNode, String newRef)
            throws PasteException
    {
        // The parent passed in is ignored: a connection is always created under
        // /trees/config/connections, wherever the paste was aimed.
        parentNode = parentNode.getSession().getExpectedNode("/trees/config/connections");
        // A connection already using this reference name is either kept or replaced, depending on
        // the paste rules.
        if (parentNode.hasChild(newRef))
        {
            // With CONNECTION_ADDIFNEW the existing connection stays untouched and null is
            // returned, so nothing new is built.
            if (context.getRules().hasRule(PasteRules.CONNECTION_ADDIFNEW))
                return null;
            try
            {
                // Otherwise the old connection is deleted first, so super.create can make a fresh
                // node under the same name.
                parentNode.getExpectedChild(newRef).delete();
            }
            catch (CoreDatabaseException e)
            {
                throw new PasteException("Exception clearing old connection: "+e.getMessage());
            }
        }

        return super.create(context, parentNode, newRef);
    }

    /**
     * One tuning parameter, held as its reference name and its value as text, so it can be matched
     * by name on the target later.
     */
    private static class TuningPars
    {
        public TuningPars(String refName, String strValue)
        {
            this.refName = refName;
            this.strValue = strValue;
        }

        String refName;
        String strValue;
    }

    /**
     * Starts as the shared immutable empty list. copyFrom and fromXmlElement always replace it
     * with a new ArrayList before adding, because adding to the empty list would throw
     * UnsupportedOperationException.
     */
    private List<TuningPars> parameters = Collections.emptyList();
    
    protected void applyValues(PasteContextImpl contextImpl, CoreNode targetNode)
            throws PasteException
    {
        super.applyValues(contextImpl, targetNode);

        // Sets the node's KEY attribute to the node itself, after the base values are applied.
        targetNode.setCoreNodeAttribute(CoreNode.KEY, targetNode);

        // With no parameters the tuningparams section is never looked up, so a target without one
        // is only an error when there is something to write into it.
        if (!parameters.isEmpty())
        {
            try
            {
            final CoreNode tuning = targetNode.getChild("tuningparams");

            for (TuningPars par : parameters)
            {
                try
                {
                    // Parameters are matched by reference name. One that the target lacks is
                    // skipped, and the rest are still applied.
                    tuning.getChild(par.refName).setValueString(par.strValue);
                }
                catch (CoreNotFoundException e)
                {
                    // Failed to find the expected parameter on this connection...no problem.
                }
            }
            }
            catch (CoreNotFoundException e)
            {
                // If we can't find the tuning section, that's a problem, as the failure to find
                // the children refers to parameters on the connection that our source system
                // had and the target doesn't, or vice versa.
                throw new PasteException("Incorrect data structure built during create.  Error: "+e.getMessage());
            }
        }
    }
    
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);

        try
        {
            // Reads the tuningparams children in sorted order and keeps each one's reference name
            // and value text. For example, children a=5 and b=10 become two entries in that order.
            // Although named targetNode, this is the node being copied from.
            final List children = targetNode.getChild("tuningparams").getSortedChildren();
            // If tuningparams is missing, getChild throws before this assignment, so parameters
            // keeps whatever it held before (initially empty).
            parameters = new ArrayList<TuningPars>(children.size());
            final Iterator iter = children.iterator();
            while (iter.hasNext())
            {
                final CoreNode child = (CoreNode)iter.next();
                final String name = child.getReferenceName();
                final String value = child.getValueString();

                parameters.add(new TuningPars(name, value));
            }
        }
        catch (CoreNotFoundException e)
        {
            // If we cannot find the tuning params, that's not really a problem.  Just ignore 'em
        }
    }

    protected void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, paramElem);

        // Each parameter becomes a TUNING-PARAMETERS child holding the value as text and the
        // reference name in a name attribute. For example, a=5 gives <TUNING-PARAMETERS
        // name="a">5</TUNING-PARAMETERS>, in list order.
        final Iterator iter = parameters.iterator();
        while (iter.hasNext())
        {
            TuningPars pars = (TuningPars)iter.next();
            final Element elem = JDomHelper.addChildWithText(baseElem, "TUNING-PARAMETERS", pars.strValue);
            elem.setAttribute("name", pars.refName);
        }
    }

    protected void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, paramElem);

        // Reverses toXmlElement: it reads the text as the value and the name attribute as the
        // reference name. With no such elements the list is left as it was.
        final List children = baseElem.getChildren("TUNING-PARAMETERS");
        if (!children.isEmpty())
        {
            parameters = new ArrayList<TuningPars>(children.size());
            final Iterator iter = children.iterator();
            while (iter.hasNext())
            {
                final Element child = (Element)iter.next();
                final String value = child.getText();
                final String name = child.getAttribute("name").getValue();
                parameters.add(new TuningPars(name, value));
            }

            // The tuning elements are removed once read, so they are not mistaken for subclass
            // data by whatever reads baseElem next.
            baseElem.removeChildren("TUNING-PARAMETERS");
        }
    }
}
