/*
 * Base of the proxies that copy a core node into a standalone form, write it to XML and read it
 * back, and paste it into a tree. It holds a proxy id, a reference id assigned on demand from the
 * copy context's counter, and a sorted set of ids this proxy refers to. Subclasses supply copy,
 * paste and the element name, and extend toXmlElement and fromXmlElement by calling the base
 * version first. createFromXmlElement builds the subclass through ProxyFactory before it reads any
 * state.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public abstract class ProxyObject
{
    protected static final String REF_ATTR_NAME = "reference-name";
    protected static final String NOTATIONS_ELEM_NAME = "NOTATIONS";

    private String proxyId;

    public final void setProxyId(String id) {proxyId = id;}
    public final String getProxyId() {return proxyId;}

    /**
     * refId and referencedIDs stay null until needed, and toXmlElement writes nothing for them
     * while they are null.
     */
    private String refId;  // will be present only if needed
    private Set referencedIDs; // will be present only if needed

    final String getRefId(){ return refId;}

    /**
     * The id is assigned once from the pre-incremented context counter: with lastIdNum at 4 this
     * gives "id5", and later calls return the same value.
     */
    final String generateId(CopyContextImpl context)
    {
        if (refId == null)
            refId = "id"+ ++context.lastIdNum;
        return refId;
    }

    /**
     * A TreeSet drops duplicates and keeps the ids sorted in the XML output.
     */
    final void addReferencedID(String id)
    {
        if (referencedIDs == null)
            referencedIDs = new TreeSet();

        referencedIDs.add(id);
    }

    public abstract int getTreeType();

    protected abstract void copy(CopyContextImpl context, CoreNode target)
            throws CopyException;

    protected abstract void paste(PasteContextImpl context, CoreNode parent)
            throws PasteException;

    /**
     * Merging does nothing by default, while sync and getAssociatedCoreNode throw unless a
     * subclass overrides them.
     */
    protected void merge(PasteContextImpl context, CoreNode targetNode)
            throws PasteException {
    }

    protected void sync(SyncContextImpl context, CoreNode parent)
            throws PasteException {
        throw new UnsupportedOperationException("This method is not implemented");
    }

    protected CoreNode getAssociatedCoreNode(CoreDataSession session)
            throws CoreNotFoundException {
        throw new UnsupportedOperationException("This method is not implemented");
    }

    protected abstract String getXmlElementName();

    protected void toXmlElement(Element elem)
    {
        if (proxyId != null)
            elem.setAttribute("pid", proxyId);

        if (refId != null)
            elem.setAttribute("ref-id", refId);
        
        if (referencedIDs != null)
        {
            Element refsElem = JDomHelper.addChild(elem, "REFERENCED-IDS");

            for (Iterator it = referencedIDs.iterator(); it.hasNext();)
            {
                String id = (String)it.next();
                JDomHelper.addChildWithText(refsElem, "REFERENCED-ID", id);
            }
        }
    }

    /**
     * After the referenced ids are read, REFERENCED-IDS is detached from the input, so later
     * readers of elem no longer see it.
     */
    protected void fromXmlElement(Element elem)
        throws XMLInputException
    {
        proxyId = elem.getAttributeValue("pid");
        refId = elem.getAttributeValue("ref-id");

        Element refsElem = elem.getChild("REFERENCED-IDS");
        if (refsElem != null)
        {
            referencedIDs = new TreeSet();
            for ( Iterator it = refsElem.getChildren("REFERENCED-ID").iterator(); it.hasNext(); )
            {
                Element el = (Element)it.next();
                referencedIDs.add(el.getTextTrim());
            }
            refsElem.detach();
        }
    }

    static Element createToXmlElement(ProxyObject proxy)
    {
        Element elem = new Element(proxy.getXmlElementName());
        proxy.toXmlElement(elem);
        return elem;
    }

    /**
     * A CJRuntimeException from the factory becomes an XMLInputException that keeps only its
     * message.
     */
    static ProxyObject createFromXmlElement(Element xmlElement)
        throws XMLInputException
    {
        ProxyObject proxy;

        try
        {
            proxy = ProxyFactory.createProxy(xmlElement);
        }
        catch (CJRuntimeException e)
        {
            throw new XMLInputException(e.getMessage());
        }
        proxy.fromXmlElement(xmlElement);
        return proxy;
    }

    public static final String ELEMENT_NAME_SCHED_ASSOC = "SCHEDULE-REFERENCE";
    public static final String ELEMENT_NAME_RA_ASSOC = "REPORTING-ACTION-REFERENCE";

}
