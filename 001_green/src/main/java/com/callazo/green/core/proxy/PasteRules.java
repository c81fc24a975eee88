/*
 * Collects the options for one paste: general rules that pick which proxies held by a handle are
 * pasted on their own, named special rules that act as on/off flags, and a map from top-level
 * proxies to the core node each should land under. A caller adds rules and parents first.
 * selectIndependantProxies then runs every general rule over the handle's proxy list.
 * getParentForTopLevelProxy maps a stored parent into the session being pasted into.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PasteRules
{
	private static final CJTrace trace = new CJTrace(PasteRules.class);
	
	/**
	 * Special rules carry no behaviour of their own; their presence in specialRules, as tested by
	 * hasRule, is their whole effect.
	 */
	public final static SpecialRule USE_LATEST_DRIVER = new SpecialRule("USE_LATEST_DRIVER");
	public final static SpecialRule IGNORE_NETWORK_UNIQUENESS = new SpecialRule("IGNORE_NETWORK_UNIQUENESS");
        public final static SpecialRule CONNECTION_ADDIFNEW = new SpecialRule("CONNECTION_ADDIFNEW");
        public final static SpecialRule SCHEDCAT_ADDIFNEW = new SpecialRule("SCHEDCAT_ADDIFNEW");
        public final static SpecialRule SOURCETREE_ADDIFNEW = new SpecialRule("SOURCETREE_ADDIFNEW");
        public final static SpecialRule EVENTTEMPLATE_ADDIFNEW = new SpecialRule("EVENTTEMPLATE_ADDIFNEW");
	
	/**
	 * Each of these general rules selects every proxy whose class is the given proxy class or a
	 * subclass of it; CONNECTIONS matches either of two classes.
	 */
	public final static GeneralRule ROLES = new ClassTypeGeneralRule(ProxyRoles.class);
	public final static GeneralRule OPERATORS = new ClassTypeGeneralRule(ProxyOperator.class);
	public final static GeneralRule OPERATOR_GROUPS = new ClassTypeGeneralRule(ProxyOperatorGroup.class);
	public final static GeneralRule EVENT_TEMPLATES = new ClassTypeGeneralRule(ProxyEventTemplate.class);
	public final static GeneralRule EVENT_CATEGORIES = new ClassTypeGeneralRule(ProxyEventCategory.class);
	public final static GeneralRule UI_CATEGORIES = new ClassTypeGeneralRule(ProxyUICategory.class);
	public final static GeneralRule SCHEDULE_GROUPS = new ClassTypeGeneralRule(ProxyScheduleGroup.class);
	public final static GeneralRule SCHEDULE_CATEGORIES = new ClassTypeGeneralRule(ProxyScheduleCategory.class);
	public final static GeneralRule SYSTEM_SETTINGS = new ClassTypeGeneralRule(ProxySystemSettings.class);
	public final static GeneralRule TRENDS_SETUP = new ClassTypeGeneralRule(ProxyTrendsSetup.class);
	public final static GeneralRule CONNECTIONS = new ClassTypesGeneralRule(new Class[] {ProxyConnection.class, ProxyModem.class});
	public final static GeneralRule REPORT_DEFINITIONS = new ClassTypeGeneralRule(ProxyReportDefinition.class);
	public final static GeneralRule SOURCE_TREES = new ClassTypeGeneralRule(ProxySourceTree.class);
	public final static GeneralRule HS_CONFIGURATION = new ClassTypeGeneralRule(ProxyHSEntry.class);

	/**
	 * Kept in the order added, which is also the order in which each rule's matches appear in the
	 * selection result.
	 */
	private List generalRules = new ArrayList();
	private Set specialRules = new HashSet();
	/**
	 * Key is the proxy and value is its parent node in the source session; a null value is allowed
	 * and stands for the session root.
	 */
	private Map topLevelProxies = new HashMap();
	
	public PasteRules()
	{
	}

	public void addRule(GeneralRule rule)
	{
		generalRules.add(rule);
	}
	
	public void addRule(SpecialRule rule)
	{
		specialRules.add(rule);
	}
	
	public boolean hasRule(SpecialRule rule)
	{
		return specialRules.contains(rule);
	}

	public void addTopLevelProxy(ProxyObject proxy, CoreNode parent)
	{
		topLevelProxies.put(proxy, parent);
	}
	
	/**
	 * Appends each rule's matches to one list, rule by rule, with no duplicate check, so a proxy
	 * matched by two rules appears twice; with no rules the list is empty. The handle must be a
	 * ProxyHandleImpl or the cast throws ClassCastException.
	 */
	public List selectIndependantProxies(ProxyHandle handle)
	{
		List results = new ArrayList();
		Iterator it = generalRules.iterator();
		while(it.hasNext())
		{
			GeneralRule rule = (GeneralRule) it.next();
			rule.select((ProxyHandleImpl) handle, results);
		}
		
		return results;
	}
	
	CoreNode getParentForTopLevelProxy(ProxyObject proxy, CoreDataSession session)
	{
		// A null from get covers both an unregistered proxy and one registered with a null parent;
		// containsKey below tells the two apart.
		CoreNode node = (CoreNode) topLevelProxies.get(proxy);
		if (node != null){
			try {
				// The stored node belongs to another session, so it is looked up again in this
				// one; if it has no counterpart, the error is logged when tracing is on and null
				// is returned.
				return session.getCorrespondingCoreNode(node);
			} catch(CoreNotFoundException e){
				if (trace.general)
					trace.error("Error translating node to work session: ", e);
				return null;
			}
		}
		else
			return topLevelProxies.containsKey(proxy) ? session.getRoot() : null;
	}

	private static class SpecialRule extends Constant
	{
		public SpecialRule(String stringForm)
		{
			super(stringForm);
		}
	}
	
	public interface GeneralRule
	{
		void select(ProxyHandleImpl handle, List results);
	}
	
	private static class ClassTypeGeneralRule implements GeneralRule
	{
		private Class proxyClass;
		
		public ClassTypeGeneralRule(Class proxyClass)
		{
			this.proxyClass = proxyClass;
		}

		public void select(ProxyHandleImpl handle, List results)
		{
			Iterator it = handle.proxies.iterator();
			while(it.hasNext())
			{
				ProxyObject proxy = (ProxyObject) it.next();
				if (proxyClass.isAssignableFrom(proxy.getClass()))
				{
					results.add(proxy);
				}
			}
		}
	}
		

	private static class ClassTypesGeneralRule implements GeneralRule
	{
		private List proxyClasses;
		
		public ClassTypesGeneralRule(Class[] proxyClasses)
		{
			this.proxyClasses = Arrays.asList(proxyClasses);
		}

		public void select(ProxyHandleImpl handle, List results)
		{
			Iterator it = handle.proxies.iterator();
			while(it.hasNext())
			{
				ProxyObject proxy = (ProxyObject) it.next();
				// Every listed class is tested, so a proxy that is an instance of both classes is
				// added once per matching class.
				Iterator it2 = proxyClasses.iterator();
				while (it2.hasNext())
				{
					Class proxyClass = (Class) it2.next();
					if (proxyClass.isAssignableFrom(proxy.getClass()))
					{
						results.add(proxy);
					}
				}
			}
		}
	}
}
