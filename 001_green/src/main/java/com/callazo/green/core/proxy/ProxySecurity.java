/*
 * Captures a node's security domain as an ignore-above flag plus a map from operator or
 * operator-group names to lists of role reference names. copy reads these from the node's "sets"
 * children. paste clones a security template under the new parent, looks up each operator, group
 * and role by name in the config trees, and adds only the ones it finds. Anything missing is
 * reported to the paste context and skipped instead of failing the paste. toXmlElement and
 * fromXmlElement write and read the same flag and map, so a domain can be stored as XML between
 * copy and paste.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ProxySecurity extends ProxyObject {
    private static final CJTrace trace = new CJTrace(ProxySecurity.class);

    protected static final String REF_ATTR_NAME = "reference-name";
    protected static final String DBPATH_ROLES = "/trees/config/roles";
    protected static final String DBPATH_GROUPS = "/trees/config/operator_groups";

    /**
     * Map key that tells an operator from an operator group with the same name. equals compares
     * both the name and the flag. hashCode uses only the name, which is consistent with equals.
     */
    private class UserInfo {
        private String user;
        private boolean isGroup;

        public UserInfo(String user, boolean isGroup) {
            this.user = user;
            this.isGroup = isGroup;
        }

        public int hashCode() {
            return user.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof UserInfo))
                return false;

            UserInfo convert = (UserInfo) obj;
            return convert.user.equals(user) && convert.isGroup == isGroup;
        }
    }

    public int getTreeType() {
        return 0;
    }

    /**
     * Set from the IGNORE_ABOVE_SECURITY child on copy, or from XML. On paste it decides whether
     * an empty domain is kept.
     */
    private boolean ignoreAbove;
    /**
     * Keys are UserInfo and values are non-empty Lists of role reference names. Both copy and
     * fromXmlElement skip sets with no roles. Because this is a HashMap, paste and XML output
     * visit the entries in hash order, not the sorted child order.
     */
    private Map sets = new HashMap();


    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException {
        try {
            // Any CJException raised while reading the source tree is rethrown as a CopyException
            // carrying the same message.
            ignoreAbove = ((CoreBooleanNode)target.getChild(RefName.IGNORE_ABOVE_SECURITY)).getValue();
            List mySets = target.getChild("sets").getSortedChildren();

            Iterator it = mySets.iterator();
            while (it.hasNext()) {
                CoreNode set = (CoreNode) it.next();
                CoreNode user = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
                boolean isGroup = false;
                String userAnchor;
                // A target whose parent is "operator_groups" is a group and is keyed by its
                // reference name. Anything else is an operator and is keyed by its KEY attribute.
                // paste looks each one up the same way: groups by child name, operators by KEY.
                if (user.getParent().getReferenceName().equals("operator_groups")) {
                    isGroup = true;
                    userAnchor = user.getReferenceName();
                } else
                    userAnchor = user.getAttribute(CoreNode.KEY);
                // If two sets name the same user, the later set's roles replace the earlier ones
                // when put into the map.
                UserInfo myKey = new UserInfo(userAnchor, isGroup);

                List roles = set.getChild("roles").getSortedChildren();
                // The list is created only once a role is found, so a user with no roles never
                // gets a map entry.
                List rolesNames = null;
                if (roles.isEmpty())
                    continue;
                Iterator rolesIt = roles.iterator();
                while (rolesIt.hasNext()) {
                       CoreNode role = ((CoreNode) rolesIt.next()).getCoreNodeAttribute(CoreNode.TARGET);
                       String roleRefName = role.getReferenceName();
                       if (rolesNames == null)
                           rolesNames = new ArrayList();
                       rolesNames.add(roleRefName);
                }
                if (rolesNames != null)
                    sets.put(myKey, rolesNames);
            }
        } catch (CJException e) {
            throw new CopyException(e.getMessage(), e);
        }
    }

    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {
        // find the operators, operator groups, and roles
        CoreNode opList;
        CoreNode groupList;
        CoreNode roles;
        try {
            // The operator, group and role containers are fixed config paths. If any of them is
            // missing, the paste fails as a database integrity error.
            opList = parent.evalToNode("/trees/config/operators/operatorlist");
            groupList = parent.evalToNode(DBPATH_GROUPS);
            roles = parent.evalToNode(DBPATH_ROLES);
        } catch (CoreExpressionException e) {
            throw new PasteException("Database Integrity Error.", e);
        }

        CoreNode security;
        CoreNode securitySets;
        try {
            // The new domain is cloned from the "~security" template under parent, and ignoreAbove
            // is set on it before any sets are added.
            security = parent.evalToNode("/defs/core/securityclones/~security").clone(parent);
            securitySets = security.getChild("sets");
            CoreBooleanNode ignoreSecNode = (CoreBooleanNode) security.getChild(RefName.IGNORE_ABOVE_SECURITY);
            ignoreSecNode.setValue(ignoreAbove);
        } catch (CoreExpressionException e) {
            throw new PasteException("Error creating security domain.", e);
        } catch (CoreNotFoundException e) {
            throw new PasteException("Error creating security domain.", e);
        }

        Map.Entry pair;
        Set entrySet = sets.entrySet();
        Iterator it = entrySet.iterator();
        while (it.hasNext()) {
            // find the user (operator or group)
            pair = (Map.Entry) it.next();
            UserInfo userInfo = (UserInfo)pair.getKey();
            CoreNode user;
            try {
                if (userInfo.isGroup)
                    user = groupList.getChild(userInfo.user);
                else
                    user = opList.getChildByAttribute(CoreNode.KEY, userInfo.user);
            } catch (CoreNotFoundException e) {
                String msg = "Security domain set could not be created because the " +
                        (userInfo.isGroup ? "operator group" : "operator") + " " + userInfo.user + " does not exist.";
                // A missing operator or group is reported as a problem, and only that user's set
                // is skipped. The other entries are still pasted.
                context.problemFound(ProxyConflictConstant.OPERATOR_OR_GROUP_NOT_FOUND, parent, msg);
                if (trace.general)
                    trace.error(msg, e);
                continue;
            }
            // find the roles
            List myRoleNames = (List)pair.getValue();
            List myRoles = new ArrayList(myRoleNames.size());
            Iterator myIt = myRoleNames.iterator();
            while (myIt.hasNext()) {
                String rolRefName = (String) myIt.next();
                try {
                    CoreNode target = roles.getChild(rolRefName);
                    myRoles.add(target);
                } catch (CoreNotFoundException e) {
                    String msg = "While creating security domain for " + (userInfo.isGroup ? "operator group" : "operator") +
                            " " + userInfo.user + ", role " + rolRefName + " not assigned because it does not exist.";
                    // A missing role is reported, but the remaining roles for the same user are
                    // still assigned.
                    context.problemFound(ProxyConflictConstant.ROLE_NOT_FOUND, parent, msg);
                    if (trace.general)
                        trace.error(e.getMessage());
                }
            }

            // add the user and roles to the security set
            if (myRoles.isEmpty())
                continue;

            // Reached only when at least one role was found. Each user gets one new set whose
            // user_group points at the user and whose roles child gets one reference per resolved
            // role.
            CoreNode set;
            try {
                set = securitySets.createNewChild();
                set.getChild("user_group").setCoreNodeAttribute(CoreNode.TARGET, user);
                CoreNode roleList = set.getChild("roles");

                Iterator myIt1 = myRoles.iterator();
                while (myIt1.hasNext()) {
                    CoreNode roleNode = (CoreNode) myIt1.next();
                    CoreNode roleRefNode = roleList.createNewChild();
                    roleRefNode.setCoreNodeAttribute(CoreNode.TARGET, roleNode);
                }
            } catch (CoreNotFoundException e) {
                throw new PasteException("Error creating security domain.", e);
            }
        }

        // With no sets created and ignoreAbove false, the clone serves no purpose and is deleted.
        // Otherwise the parent is flagged HAS_SECURITY. For example, if every user is missing but
        // ignoreAbove is true, an empty domain is kept and the flag is set.
        if (!securitySets.hasChildren() && !ignoreAbove) {
            try {
                security.delete();
            } catch (CoreDatabaseException e) {
                throw new PasteException("Database Integrity Error.", e);
            }
        } else
            parent.setFlag(CoreNode.HAS_SECURITY, true);

    }


    static final String[] xmlElementNames = new String[]{"SECURITY-DOMAIN"};
    protected String getXmlElementName() {
        return xmlElementNames[0];
    }

    /**
     * Writes IGNORE-ABOVE-SECURITY, then one SET per map entry. Each SET holds an
     * OPERATOR-REFERENCE with an is-group attribute and one ROLE-REFERENCE per role name, which is
     * the layout fromXmlElement reads back.
     */
    protected void toXmlElement(Element baseElem) {
        super.toXmlElement(baseElem);
        JDomHelper.addChildWithText(baseElem, "IGNORE-ABOVE-SECURITY", Boolean.toString(ignoreAbove));

        Map.Entry me;
        Set entrySet = sets.entrySet();
        Iterator myIter = entrySet.iterator();
        while (myIter.hasNext()) {
            me = (Map.Entry)myIter.next();
            UserInfo user = (UserInfo)me.getKey();
            List roles = (List)me.getValue();
            Element setElem = JDomHelper.addChild(baseElem, "SET");
            Element userElem = JDomHelper.addChildWithText(setElem, "OPERATOR-REFERENCE", user.user);
            userElem.setAttribute("is-group", Boolean.toString(user.isGroup));
            Iterator it = roles.iterator();
            while (it.hasNext()) {
                String roleRefName = (String) it.next();
                JDomHelper.addChildWithText(setElem, "ROLE-REFERENCE", roleRefName);
            }
        }
    }

    protected void fromXmlElement(Element baseElem) throws XMLInputException {
        super.fromXmlElement(baseElem);
        // Boolean.valueOf returns false for a missing child (null) and for any text other than
        // "true" in any case. So an absent flag reads as false.
        ignoreAbove = Boolean.valueOf(baseElem.getChildText("IGNORE-ABOVE-SECURITY")).booleanValue();

        Iterator it = baseElem.getChildren("SET").iterator();
        while (it.hasNext()) {
            Element setElem = (Element) it.next();
            Element userElem = setElem.getChild("OPERATOR-REFERENCE");
            String userAnchor = userElem.getTextTrim();
            // A missing is-group attribute likewise reads as false, so the name is treated as an
            // operator KEY.
            boolean isGroup = Boolean.valueOf(userElem.getAttributeValue("is-group")).booleanValue();
            List rolesList = setElem.getChildren("ROLE-REFERENCE");
            List myRoles = new ArrayList();
            Iterator iter = rolesList.iterator();
            while (iter.hasNext()) {
                Element rolElem = (Element) iter.next();
                String rolRefName = rolElem.getTextTrim();
                myRoles.add(rolRefName);
            }
            // SET elements without ROLE-REFERENCE children are dropped, matching how copy ignores
            // role-less sets.
            if (!myRoles.isEmpty()) {
                UserInfo myUser = new UserInfo(userAnchor, isGroup);
                sets.put(myUser, myRoles);
            }
        }
    }
}
