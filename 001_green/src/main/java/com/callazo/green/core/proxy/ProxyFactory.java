/*
 * Chooses and builds the ProxyObject subclass for either a live CoreNode or an XML element read
 * from a clip. For nodes, createProxy tests category membership first and then the node type,
 * sometimes also the reference name, parent path or grandparent, and throws CJRuntimeException
 * when nothing matches. For XML, a static table maps each upper-cased element name to its proxy
 * class. The static initializer fills that table once at class load by reading each registered
 * class's own xmlElementNames array, so a name claimed by two classes makes the class fail to
 * initialize.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.sched.ScheduleUtility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/** The <code>ProxyFactory</code> class is used to instantiate an instance of a
 * <code>ProxyObject</code> that is appropriate for the specified node
 * or XML element.
 */
public class ProxyFactory
{
// static data

    private static final CJTrace trace = new CJTrace(ProxyFactory.class);


// constructor

    private ProxyFactory()
    {
    }


// methods

    public static ProxyObject createProxy(CoreNode node)
    {
        // Test to see if this is an equipment-based node
        if (node.isInCategory(2105344) || node.isInCategory(3145728))
            return new ProxyEquipmentNode((CoreEquipmentNode)node);

        // Category tests run before the type switch, so a node in any of these categories gets the
        // equipment, network or device proxy whatever its node type; each cast assumes the node is
        // of the matching core class.
        if (node.isInCategory(32768))
            return new ProxyNetworkNode((CoreNetwork)node);

        if (node.isInCategory(4096))
            return new ProxyDeviceNode((CoreHWDevice)node);

        switch (node.getNodeType())
        {
            case 4:
            {
                if (node.getReferenceName().equals("~security"))
                    return new ProxySecurity();

                // For type 4 the proxy depends on the exact full path of the parent. For example,
                // a child of "/trees/config/connections" is handed to
                // ProxyConnection.createConnection, while any parent not listed falls out to the
                // error at the end.
                CoreNode parent = node.getParent();
                String parentPath = parent.getFullPath();

                if (parentPath.equals("/trees/config/connections"))
                    return ProxyConnection.createConnection(node);

                if (parentPath.equals("/trees/config/operator_groups"))
                    return new ProxyOperatorGroup();

                if (parentPath.equals("/trees/config/modemconfiguration"))
                    return new ProxyModem();
                // else fall through and return error below.
            }
            break;

            case 5:
            case 66:
                // Types 5 and 66 share one branch: a source tree type yields ProxySourceTree, and
                // every other tree type yields a ProxyTree built from the node.
                int ttype = node.getTreeType();
                if (TreeType.isSourceTree(ttype))
                    return new ProxySourceTree();

                return new ProxyTree(node);

            case 18:
                return new ProxyRoles();

            case 9:
                return new ProxyAreaNode();

            case 16:
                return new ProxyOperator();

            case 43:
                return new ProxyReportDefinition();

            case 35:
                return new ProxyReportNode();

			case 20:
				return new ProxyScheduleWeekly();

			case 21:
				return new ProxyScheduleDate();

			case 24:
				return new ProxyScheduleList();

            case 25:
                return new ProxyScheduleWildcard();

			case 22:
				return new ProxyScheduleRange();

			case 23:
				return new ProxyScheduleCalendar();

            case 50:
                return new ProxyScheduleCont();

            case 51:
                return new ProxyScheduleDatedWeekly();

            case 105:
                return new ProxySiteNode();

            case 32:
                // Type 32 is split only by reference name: "system" gives ProxySystemSettings,
                // "trends" gives ProxyTrendsSetup, and any other name breaks out to the error.
                if (node.getReferenceName().equals("system"))
                    return new ProxySystemSettings();

                if (node.getReferenceName().equals("trends"))
                    return new ProxyTrendsSetup();
                // otherwise return error at end
                break;

            case 31 :
            case 70 :{

                // The parent is compared by identity with the session's schedule-groups base node,
                // so only its direct children become a ProxyScheduleGroup.
                CoreNode schedGroupBase = ScheduleUtility.getScheduleGroupsBase(node.getSession());

                if (schedGroupBase == node.getParent())
                    return new ProxyScheduleGroup();
                // else fall through and return error below.
            }
            break;

            case 56:
                return new ProxyNotifications();

            case 61:
                return new ProxyHSEntry();

            case 67:          // hierarchical server navigation-link
            case 68:          // hierarchical server server-link
                return new ProxyHSLink(node);

            case 54:
            case 55:
                return new ProxyDesignerNotes(node);

            case 52:
                return new ProxyEventTemplateV2();

            case 500:
            {
                // Type 500 is resolved by where the node sits. A parent named
                // "#schedulecategories" yields ProxyScheduleCategory, the four UI category parents
                // yield ProxyUICategory with the matching type, and a grandparent named
                // "#eventtemplates" yields ProxyEventTemplateV1. A null parent or grandparent goes
                // to the error.
                CoreNode parent = node.getParent();
                if (parent != null)
                {
                    String parentRef = parent.getReferenceName();

                    if (parentRef.equals("#eventcategories"))
                        return new ProxyEventCategory();

                    if (parentRef.equals("#schedulecategories"))
                        return new ProxyScheduleCategory();

                    if (parentRef.equals("#graphicscategories"))
                        return new ProxyUICategory(ProxyUICategory.TYPE_GRAPHIC);

                    if (parentRef.equals("#propertiescategories"))
                        return new ProxyUICategory(ProxyUICategory.TYPE_PROPERTY);

                    if (parentRef.equals("#reportcategories"))
                        return new ProxyUICategory(ProxyUICategory.TYPE_REPORT);

                    if (parentRef.equals("#trendcategories"))
                        return new ProxyUICategory(ProxyUICategory.TYPE_TREND);

                    CoreNode pparent = parent.getParent();

                    if (pparent != null)
                    {
                        if (pparent.getReferenceName().equals("#eventtemplates"))
                            return new ProxyEventTemplateV1();
                     }
                }

                // fall through and return error below.
            }
            break;

            default:
                break;
        }
        
		// Every case that breaks out of the switch, and the default, ends here, and the message
		// carries the node's full path.
		throw new CJRuntimeException("ProxyFactory: Cannot find proxy for node \""+node.getFullPath() +"\"");
	}


	public static ProxyObject createProxy(Element xmlElement)
	{
		final String      xmlElementName = xmlElement.getName();
		// Names are upper-cased both here and at registration, so lookup ignores case; for
		// example, "hs-entry" finds ProxyHSEntry.
		final Class       proxyClass     = (Class)xmlElementNameMap.get(xmlElementName.toUpperCase());

		if (proxyClass == null)
			throw new CJRuntimeException("Unknown XML element name: " +xmlElementName);

		try
		{
			Constructor ctor = null;
			try
			{
				// The name is passed on with its original case; classes such as ProxyHSLink use it
				// to pick between the several element names they registered.
				ctor = proxyClass.getConstructor(new Class[]{String.class});
				return (ProxyObject)ctor.newInstance(new Object[] { xmlElementName });
			}
			catch (NoSuchMethodException x)                 // no constructor taking the element name, use the default one.
			{                                               // Taking the name lets a proxy support multiple XML element names.
				// Reached only when the class has no public constructor taking a single String.
				return (ProxyObject)proxyClass.newInstance();
			}
		}
		catch (Exception e)
		{
			// Any failure lands here, including an exception thrown inside the chosen constructor,
			// and it is reported with this one message without the underlying exception.
			throw new CJRuntimeException("Error creating object to represent XML element: " +xmlElementName);
		}
	}


// map XML element name to specific proxy object class

	private static final Map xmlElementNameMap = new HashMap();

	/**
	 * The map is declared above this block because static initializers run in text order and the
	 * registrations below write into it.
	 */
	static
	{

// record all known XML element names:

		registerXmlElementNamesForClass(ProxyTree.class                 );
		registerXmlElementNamesForClass(ProxySourceTree.class           );
		registerXmlElementNamesForClass(ProxyAreaNode.class             );
		registerXmlElementNamesForClass(ProxyDeviceNode.class           );
		registerXmlElementNamesForClass(ProxyEquipmentNode.class        );
		registerXmlElementNamesForClass(ProxyEventTemplateV1.class     );
        registerXmlElementNamesForClass(ProxyEventTemplateV2.class      );
		registerXmlElementNamesForClass(ProxyEventCategory.class        );
        registerXmlElementNamesForClass(ProxyUICategory.class           );
		registerXmlElementNamesForClass(ProxyModem.class                );
		registerXmlElementNamesForClass(ProxyNetworkNode.class          );
		registerXmlElementNamesForClass(ProxyOperator.class             );
		registerXmlElementNamesForClass(ProxyReportNode.class           );
        registerXmlElementNamesForClass(ProxyReportDefinition.class     );
		registerXmlElementNamesForClass(ProxyRoles.class                );
		registerXmlElementNamesForClass(ProxyScheduleCalendar.class     );
		registerXmlElementNamesForClass(ProxyScheduleDate.class         );
		registerXmlElementNamesForClass(ProxyScheduleGroup.class        );
		registerXmlElementNamesForClass(ProxyScheduleList.class         );
		registerXmlElementNamesForClass(ProxyScheduleRange.class        );
		registerXmlElementNamesForClass(ProxyScheduleWeekly.class       );
		registerXmlElementNamesForClass(ProxyScheduleWildcard.class     );
		registerXmlElementNamesForClass(ProxyScheduleCont.class         );
        registerXmlElementNamesForClass(ProxyScheduleDatedWeekly.class  );
		registerXmlElementNamesForClass(ProxyScheduleCategory.class     );
		registerXmlElementNamesForClass(ProxySiteNode.class             );
		registerXmlElementNamesForClass(ProxySystemSettings.class       );
        registerXmlElementNamesForClass(ProxyTrendsSetup.class          );
		registerXmlElementNamesForClass(ProxySecurity.class             );
		ProxyConnection.registerSubclasses();                   // there are many connection subclasses
		registerXmlElementNamesForClass(ProxyOperatorGroup.class        );
        registerXmlElementNamesForClass(ProxyNotifications.class        );
        registerXmlElementNamesForClass(ProxyDesignerNotes.class        );
        registerXmlElementNamesForClass(ProxyHSLink.class               );
        registerXmlElementNamesForClass(ProxyHSEntry.class              );
	}

	static void registerXmlElementNamesForClass(Class proxyClass)
	{
		// A class that is not a ProxyObject could not be returned by createProxy, so registration
		// stops. Because this runs from the static initializer, the error surfaces as a failure to
		// initialize ProxyFactory.
		if (!ProxyObject.class.isAssignableFrom(proxyClass))
		{
			String msg = "Cannot register a non-ProxyObject class (attempted "
					+ proxyClass.getName() + ").";
			if (trace.general) trace.error(msg);
			System.out.println(msg);
			throw new CJRuntimeException(msg);
		}

		try
		{
			// getDeclaredField finds only a field declared by the class itself, so each registered
			// class must declare its own static xmlElementNames array; an inherited one is not
			// seen and the lookup throws.
			Field namesField = proxyClass.getDeclaredField("xmlElementNames");
			String[] xmlNames = (String[])namesField.get(null);
			for (int i = 0; i < xmlNames.length; i++)
			{
				String      xmlName  = xmlNames[i];
				// put stores the new class first and returns the previous one, so a conflict is
				// detected only after the entry has already been replaced.
				Class       oldClass = (Class)xmlElementNameMap.put(xmlName.toUpperCase(), proxyClass);

				if (oldClass != null)
				{
					String msg = "Conflicting XML element names: both "
							+proxyClass.getName() +" and "
							+oldClass.getName()   +" are defined to use "
							+xmlName;
					if (trace.general) trace.error(msg);
					System.out.println(msg);
					throw new CJRuntimeException(msg);
				}
			}
		}
		catch (Exception e)
		{
			// The conflict exception thrown above is also caught here. It is logged again and
			// rethrown with this message, followed by the conflict text.
			String msg = "Error registering XML element names for class " + proxyClass.getName();
			if (trace.general) trace.error(msg, e);
			System.out.println(msg);
			throw new CJRuntimeException(msg+".  Exception: "+e.getMessage());
		}
	}

}
