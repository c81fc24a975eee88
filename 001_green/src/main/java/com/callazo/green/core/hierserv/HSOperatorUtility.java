/*
 * Builds the XML payloads that hierarchical servers exchange for roles, operators and operator
 * groups, and wraps them for sending. sendOne picks a builder by message type: deletes, I-AM-HERE,
 * password and preference updates get small hand-built JDOM documents, and every other type copies
 * the node through ProxyManager. sendAll copies all roles, operators and groups for SYNC_ALL.
 * Every payload except YOU-ARE and I-AM-HERE carries the security-domains-enabled flag on its
 * root. Each result goes through prepareMsgForAxis, which converts it to W3C DOM and puts its root
 * under an element named after the message type.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyException;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.library.LibraryCreationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.w3c.dom.Element;

/**
 * Utility method for sending roles, operators and operator groups
 *
 */
public class HSOperatorUtility {
    /**
     * Passed to convertHandleToDocument by both copy paths, so single-node and full copies are
     * converted with the same value.
     */
    private static final int OPER_CLIPPING_MIN_SERVER_VERSION = 10;
    public static final String PATH_HS_PARENT_ADDRESS = "/trees/config/system/hierarchical_servers/hs_parent_addr";
    /**
     * Config node whose value becomes the id of an I-AM-HERE message.
     */
    public static final String PATH_WHO_AM_I_TO_PARENT = "/trees/config/system/hierarchical_servers/hs_who_am_i_to_parent";
    /**
     * Config node whose boolean VALUE attribute HSSyncClient.getIgnoreSyncFlag reads to suppress
     * sync traffic.
     */
    public static final String PATH_IGNORE_SYNC_MESSAGES = "/trees/config/system/hierarchical_servers/ignore_sync_messages";
    
    /**
     * Copies just the given node as a top-level node in its own session, then stamps the root with
     * the current security-domains setting; sendOne uses this for every action that has no
     * dedicated builder.
     */
    private static Document copyToJDom(CoreNode node) throws CJException {
    	CopyRules rules = new CopyRules();
        rules.addTopLevelNode(node, null);
        CopyContext context = ProxyManager.createCopyContext(rules, null, null);
        ProxyHandle handle = ProxyManager.copy(context, node.getSession());
            
        Document doc = ProxyManager.convertHandleToDocument(handle, OPER_CLIPPING_MIN_SERVER_VERSION);
        
        String securityDomainsEnabled = String.valueOf(Operator.securityDomainsEnabled());
    	doc.getRootElement().setAttribute("security-domains-enabled", securityDomainsEnabled);
    	
    	return doc;
    }
    
	/**
	 * Copies all roles, operators and operator groups through the three category rules, with no
	 * top-level node and no session argument; sendAll adds the address and security-domains
	 * attributes afterwards.
	 */
	public static Document copyAllToJDom() throws LibraryCreationException, CopyException {
		
		CopyRules rules = new CopyRules();
		rules.addRolesRule();
    	rules.addOperatorsRule();
		rules.addOperatorGroupsRule();
		CopyContext context = ProxyManager.createCopyContext(rules, null, null);
        ProxyHandle handle = ProxyManager.copy(context);
        return ProxyManager.convertHandleToDocument(handle, OPER_CLIPPING_MIN_SERVER_VERSION);
	}

	/**
	 * Actions are compared by identity, so only the Message constants select a builder. The three
	 * delete types share createDeleteMsg, and I_AM_HERE uses only the node's session, not the node
	 * itself.
	 */
	public static Element sendOne(CoreNode node, Message.Type action) throws CJException, JDOMException {        
        Document jdomDoc;
        if (action == Message.ROLE_DELETE || action == Message.OPERATOR_DELETE || action == Message.GROUP_DELETE) {
        	jdomDoc = createDeleteMsg(node, action);
        } else if (action == Message.I_AM_HERE) {
            jdomDoc = createIamHereMsg(node.getSession());
        } else if (action == Message.UPDATE_PW) {
        	jdomDoc = createUpdatePasswordMsg(node);
        } else if (action == Message.UPDATE_PREFERENCES) {
        	jdomDoc = createUpdatePreferencesMsg(node);
        } else {
        	jdomDoc = copyToJDom(node);
        }
        
        return prepareMsgForAxis(jdomDoc, action);
	}

    /**
     * Produces one UPDATE-PREFS element keyed by the operator's login, with a SETTING child for
     * each node below the operator's preferences node.
     */
    private static Document createUpdatePreferencesMsg(CoreNode operator) throws CJException {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = addRootElement(jdomDoc);
        
        String login = operator.getAttribute(CoreNode.KEY);
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "UPDATE-PREFS");
        elem.setAttribute("login", login);
        
        addOperatorPreferences(operator, elem);
        
        return jdomDoc;
    }

    /**
     * Walks each direct child of the preferences node and all of its descendants. Each visited
     * node gets a SETTING whose expression is its path relative to the preferences node; the
     * preferences node itself gets no entry.
     */
    private static void addOperatorPreferences(CoreNode operator, final org.jdom.Element parent) throws CJException {
        final CoreNode preferencesNode = operator.getChild("preferences");
        
        TreeWalker settingsWalker = new TreeWalker() {
			@Override
			protected void process(CoreNode node) throws Exception {
				String relPath = node.getRelativePath(preferencesNode);
				String value = node.getValueString();
				
				org.jdom.Element settingElem = JDomHelper.addChild(parent, "SETTING");
				settingElem.setAttribute("expression", relPath);
				// An element with no text would read back like an empty string, so a null value is
				// marked with value-is-null instead.
				if (value != null) {
				    settingElem.setText(value);
				} else {
				    settingElem.setAttribute("value-is-null", "true");
				}
				// The node's element is added before its children are walked, so each setting
				// comes before those of its descendants in the output.
				walkChildrenList(node.getChildren());
			}
		};
		
        try {
			Iterator it = preferencesNode.getChildren().iterator();
			while (it.hasNext()) {
				CoreNode node = (CoreNode) it.next();
				settingsWalker.start(node);
			}
		} catch (TreeWalkerException e) {
			// Uses the walker's underlying cause when there is one, so the CJException carries the
			// original error rather than the wrapper.
			Throwable orig = e.getCause() != null ? e.getCause() : e;
			
			throw new CJException("Unexpected error during reading operator preferences for operator: " + operator.getAttribute(CoreNode.KEY), orig); 
		}
    }

    /**
     * Only YOU_ARE is handled here and any other action returns null, just as sendAll returns null
     * for anything but SYNC_ALL.
     */
    public static Element sendOne(Message.Type action, String address) throws UnknownHostException, JDOMException {
    	
    	if (action == Message.YOU_ARE) {
            Document jdomDoc = createYouAreMsg(address);
            
            return prepareMsgForAxis(jdomDoc, action);
        }
		return null;
	}
    
	public static Element sendAll(Message.Type action) throws LibraryCreationException, CopyException, JDOMException, UnknownHostException {
		if (action == Message.SYNC_ALL) {
			Document jdomDoc = copyAllToJDom();
			
			org.jdom.Element rootElem = jdomDoc.getRootElement();
			// The sender's own address is looked up at send time; a lookup failure propagates as
			// UnknownHostException.
			String address = InetAddress.getLocalHost().getHostAddress();
			rootElem.setAttribute("my_ip", address);
			
			// Security domains enabled/disabled setting...
			String securityDomainsEnabled = String.valueOf(Operator.securityDomainsEnabled());
			rootElem.setAttribute("security-domains-enabled", securityDomainsEnabled);
			
			return prepareMsgForAxis(jdomDoc, action);
		} 
		return null;
	}
    
    /**
     * Copies the stored value of the operator's password child into the pw attribute, next to the
     * login.
     */
    private static Document createUpdatePasswordMsg(CoreNode node) {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = addRootElement(jdomDoc);
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "UPDATE-PW");
        String login = node.getAttribute(CoreNode.KEY);
        String pw = node.getExpectedChild("password").getValueString();
        elem.setAttribute("login", login);
        elem.setAttribute("pw", pw);
        
        return jdomDoc;
    }
    
    /**
     * The root is built directly rather than through addRootElement, so YOU-ARE has no
     * security-domains-enabled attribute. Its id is the child address supplied by the caller, and
     * my_ip is this host's address.
     */
    private static Document createYouAreMsg(String address) throws UnknownHostException {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = new org.jdom.Element("CJ-CLIP");
        jdomDoc.setRootElement(rootElem);        
        
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "YOU-ARE");
        String myIp = InetAddress.getLocalHost().getHostAddress();
        elem.setAttribute("id", address);
        elem.setAttribute("my_ip", myIp);
        
        return jdomDoc;
    }

    /**
     * Like YOU-ARE, this message is built without the security-domains attribute. Its id comes
     * from the configured who-am-i-to-parent value, not from a host lookup.
     */
    private static Document createIamHereMsg(CoreDataSession session) {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = new org.jdom.Element("CJ-CLIP");
        jdomDoc.setRootElement(rootElem);
        
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "I-AM-HERE");
        String ipAddress = getWhoIAmToParent(session);
        elem.setAttribute("id", ipAddress);
        
        return jdomDoc;
    }
    
    private static String getWhoIAmToParent(CoreDataSession session) {
        CoreNode addrNode = session.getExpectedNode(HSOperatorUtility.PATH_WHO_AM_I_TO_PARENT);
        return addrNode.getValueString();
    }

    /**
     * Operators are identified by login, and roles and groups by reference name. Any action other
     * than the three deletes leaves the root with no child.
     */
    private static Document createDeleteMsg(CoreNode node, Message.Type action) {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = addRootElement(jdomDoc);
        
        if (action == Message.OPERATOR_DELETE) {
	        org.jdom.Element child = new org.jdom.Element("OPERATOR");
	        child.setAttribute("login", node.getAttribute(CoreNode.KEY));
	        rootElem.addContent(child);
        } else if (action == Message.ROLE_DELETE) {
	        org.jdom.Element child = new org.jdom.Element("ROLE");
	        child.setAttribute("reference-name", node.getReferenceName());
	        rootElem.addContent(child);
        } else if (action == Message.GROUP_DELETE) {
	        org.jdom.Element child = new org.jdom.Element("OPERATOR-GROUP");
	        child.setAttribute("reference-name", node.getReferenceName());
	        rootElem.addContent(child);
        }
        
        return jdomDoc;
    }

	/**
	 * Creates the shared CJ-CLIP root, marks it with the current security-domains setting and
	 * installs it as the document root.
	 */
	private static org.jdom.Element addRootElement(Document jdomDoc) {
		org.jdom.Element rootElem = new org.jdom.Element("CJ-CLIP");
        
        String securityDomainsEnabled = String.valueOf(Operator.securityDomainsEnabled());
        rootElem.setAttribute("security-domains-enabled", securityDomainsEnabled);
        
        jdomDoc.setRootElement(rootElem);
		
        return rootElem;
	}

	/**
	 * The converted document's root is moved under a new element named by action.toString() in the
	 * namespace action.getUrn(). The caller gets that wrapper element, not the document.
	 */
	private static Element prepareMsgForAxis(Document jdomDoc, Message.Type action) throws JDOMException {
		org.w3c.dom.Document w3cDoc = HSScheduleUtility.converJDOMToW3C(jdomDoc);
        Element w3cRootElement = w3cDoc.createElementNS(action.getUrn(), action.toString());
        w3cRootElement.appendChild(w3cDoc.getDocumentElement());
        return w3cRootElement; 
	}
}
