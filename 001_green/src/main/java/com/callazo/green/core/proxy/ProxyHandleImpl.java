/*
 * Holds the list of proxies built for one clip and answers lookups on it. toXmlDocument writes
 * each proxy under a "CJ-CLIP" root tagged with the current and the minimum server revision.
 * fromXmlDocument checks that minimum against this server before appending one proxy per child
 * element. The list has package access, so other classes in this package fill and read it
 * directly.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ProxyHandleImpl implements ProxyHandle
{
	// package access is intentional
	List<ProxyObject> proxies = new ArrayList<ProxyObject>();


	public ProxyHandleImpl()
	{
	}


	public List<ProxyObject> findExplictTopLevelProxies()
	{
		List<ProxyObject> results = new ArrayList<ProxyObject>();
		Iterator        i = proxies.iterator();

		while (i.hasNext())
		{
			ProxyObject proxy = (ProxyObject)i.next();
			// Top-level means no reference id. The results keep list order and form a new list, so
			// changing them leaves proxies untouched.
			if (proxy.getRefId() == null)
				results.add(proxy);
		}

		return results;
	}



	public ProxyObject findProxyWithId(String id)
	{
		Iterator        i = proxies.iterator();

		while (i.hasNext())
		{
			ProxyObject proxy = (ProxyObject)i.next();
			// Linear search that returns the first match, or null when nothing matches; id must
			// not be null, since equals is called on it.
			if (id.equals(proxy.getProxyId()))
				return proxy;
		}

		return null;
	}

    public List<ProxyEventTemplate> getEventTemplates()
    {
        List<ProxyEventTemplate> evTemplateList = new ArrayList<ProxyEventTemplate>();
        for(Object proxy : proxies)
        {
            if (proxy instanceof ProxyEventTemplate)
                evTemplateList.add((ProxyEventTemplate)proxy);
        }
        // A snapshot: proxies added later do not appear, and the returned list rejects changes.
        return Collections.unmodifiableList(evTemplateList);
    }

// XML input and output

	public Document toXmlDocument(int minServerRevision)
	{
		// Construct document skeleton with root element:

		Element rootElem = new Element("CJ-CLIP");
		rootElem.setAttribute("tool-version", CJIO.numToString(CJProduct.getServerRevision()));
		rootElem.setAttribute("min-tool-version", CJIO.numToString(minServerRevision));


		// Convert each top-level clip item and store it as an XML child element of the root.

		Iterator    i = proxies.iterator();
		while (i.hasNext())
		{
			ProxyObject proxy = (ProxyObject)i.next();
			rootElem.addContent(ProxyObject.createToXmlElement(proxy));
		}

		return new Document(rootElem);
	}


    public void fromXmlDocument(Document doc) throws XMLInputException
    {
        Element rootElem = doc.getRootElement();

        String minVersionFromClip = rootElem.getAttributeValue("min-tool-version");

        int minVersion;
        try
        {
            // For example, min-tool-version "7" on a server at revision 6 is rejected below. A
            // missing attribute passes null to parseInt, which throws NumberFormatException and so
            // is rejected too.
            minVersion = Integer.parseInt(minVersionFromClip);
        }
        catch (NumberFormatException e)
        {
            // missing or unreadable version: treat the data as incompatible
            minVersion = Integer.MAX_VALUE;
        }

        int versionOfCore = CJProduct.getServerRevision();

        if (versionOfCore < minVersion)
            throw new XMLInputException("Data is not compatible with this version.  Requires newer version.");

        // Convert each XML child element of the root into a different proxy object.
        List proxyElems = rootElem.getChildren();
        for(Object aProxyElems : proxyElems)
        {
            Element childElem = (Element)aProxyElems;
            ProxyObject proxy = ProxyBaseNode.createFromXmlElement(childElem);
            // Proxies are appended to whatever the list already holds; it is not cleared first.
            proxies.add(proxy);
        }
    }


}
