package com.callazo.green.core.proxy;

import java.util.List;

/** Interface to return information to the caller
 * about the proxies which have been created
 */
public interface ProxyHandle
{
	/** This method iterates through all the proxies at
	 * the top level, i.e. those without a reference id.
	 * @return the top-level proxies
	 */
	List       findExplictTopLevelProxies();
	/**
	 * Returns null when no proxy has the given id.
	 */
	ProxyObject   findProxyWithId(String id);
    List getEventTemplates();
}
