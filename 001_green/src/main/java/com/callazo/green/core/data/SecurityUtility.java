/*
 * Keeps per-location security data in a security child node under tree locations: it creates or
 * removes that child, records which roles an operator or group holds there in "sets", and gathers
 * the sets found on a node's ancestors up to the nearest location that ignores security above it.
 * examineOperators checks that some operator is an administrator, reusing or creating the
 * "administrator" operator to give that role, and adds the engineer privilege to the administrator
 * role when no operator holds the privilege it tests. Two switch methods each open their own
 * session, change the stored roles and security nodes, set the enablesecuritydomains setting,
 * commit, and then write an audit comment. One strips security children under $geo and $net and
 * turns domain roles back into system roles; the other splits roles that mix local and system
 * privileges and attaches local roles to their users through new security sets.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SecurityUtility {
    /**
     * Results of getPrivilegeSetType; splitRolesForSecurityDomains acts only on TYPE_MIXED_PRIVS
     * and TYPE_LOCAL_PRIVS_ONLY and leaves roles of the other two types unchanged.
     */
    private static final int TYPE_SYSTEM_PRIVS_ONLY = 0;
    private static final int TYPE_LOCAL_PRIVS_ONLY = 1;
    private static final int TYPE_MIXED_PRIVS = 2;
    private static final int TYPE_NO_PRIVS = 3;
    private static final CJTrace trace = new CJTrace(SecurityUtility.class);

    private SecurityUtility() {
        // to prevent instantiation
    }

    /**
     * Returns the existing RefName.SECURITY child; when it is missing and createIfNeeded is true,
     * a new one is cloned from the template node under loc, otherwise the same
     * CoreNotFoundException is rethrown.
     */
    public static CoreNode getSecurityNode(CoreNode loc, boolean createIfNeeded)
            throws CoreNotFoundException {
        try {
            return loc.getChild(RefName.SECURITY);
        } catch (CoreNotFoundException ex) {
            if (createIfNeeded) {
                CoreNode security = loc.getSession().getExpectedNode("/defs/core/securityclones/~security")
                        .clone(loc);
                // HAS_SECURITY is set only after the clone succeeds, so the flag goes with an
                // actual security child.
                loc.setFlag(CoreNode.HAS_SECURITY, true);
                return security;
            }
            throw ex;
        }
    }

    /**
     * Any failure to find or delete the child is swallowed and the flag is cleared in every case,
     * so this can be called on locations that have no security child.
     */
    public static void removeSecurityNode(CoreNode loc) {
        try {
            CoreNode security = loc.getChild(RefName.SECURITY);
            security.delete();
        } catch (Exception ex) {
            //ignore
        }
        loc.setFlag(CoreNode.HAS_SECURITY, false);
    }

    /**
     * Goes through getSecurityNode with createIfNeeded true, so a location without security gains
     * a security child just to hold this flag; a missing ignore child surfaces as an unchecked
     * exception.
     */
    public static void setIgnoreSecurity(CoreNode loc, boolean ignoreSecurity) {
        try {
            CoreNode security = getSecurityNode(loc, true);
            CoreBooleanNode ignoreSecNode = (CoreBooleanNode)security.getChild(RefName.IGNORE_ABOVE_SECURITY);
            ignoreSecNode.setValue(ignoreSecurity);
        } catch (CoreNotFoundException ex) {
            throw new CJRuntimeException("unexpected failure: "+ex);
        }
    }

    /**
     * Reuses the set already naming this user or group, or creates one and points its user_group
     * at the user. A role reference is then appended without checking the list, so two calls with
     * the same role leave two references.
     */
    public static void addNewSetForOperatorOrGroup(CoreNode loc, CoreNode user,
                                                   CoreNode roleNode)
            throws CoreNotFoundException {
        CoreNode sec = getSecurityNode(loc, true);
        CoreNode base = sec.getChild("sets");
        CoreNode mySet = findSetFor(user.getReferenceName(), base);
        if (mySet == null) {
            mySet = base.createNewChild();

            // set user_group //
            CoreNode myOper = mySet.getChild("user_group");
            myOper.setCoreNodeAttribute(CoreNode.TARGET, user);
        }

        // add role //
        CoreNode roleList = mySet.getChild("roles");
        CoreNode roleRef = roleList.createNewChild();
        roleRef.setCoreNodeAttribute(CoreNode.TARGET, roleNode);
    }

    /**
     * Linear scan that compares reference names of each set's user_group target, not node
     * identity. Returns null when there are no sets or none match; a set missing its user_group
     * child throws CoreNotFoundException out of the loop.
     */
    public static CoreNode findSetFor(String operRefName, CoreNode sets)
            throws CoreNotFoundException {
        if (sets.hasChildren()) {
            List kids = sets.getChildren();
            Iterator it = kids.iterator();
            while (it.hasNext()) {
                CoreNode set = (CoreNode)it.next();
                CoreNode refNode = set.getChild("user_group");
                CoreNode oper = refNode.getCoreNodeAttribute(CoreNode.TARGET);
                if (oper.getReferenceName().equals(operRefName)) {
                    return set;
                }
            }
        }
        return null;
    }


    /**
     * Finds the stopping node first, then walks the ancestry returned by getAncestryToNode and
     * appends every set of each ancestor that has security, in that list's order. Ancestors whose
     * security child lacks sets, or whose lookups fail, are skipped silently.
     */
    public static List getApplicableDomainsFromAncestry(CoreNode node) {
        List list = new ArrayList();
        CoreNode firstIgnoreSecLocation = findFirstIgnoreSecLocation(node);
        List ancestorList = node.getAncestryToNode(firstIgnoreSecLocation);
        Iterator it = ancestorList.iterator();
        while (it.hasNext()) {
            CoreNode ancestor = (CoreNode)it.next();
            try {
                if (ancestor.hasSecurity()) {
                    CoreNode securityNode = ancestor.getChild(RefName.SECURITY);
                    CoreNode sets = securityNode.getChild("sets");
                    if (sets.hasChildren()) {
                        list.addAll(sets.getChildren());
                    }
                }
            } catch (CJException ex) {
                // ignore
            }
        }
        return list;
    }

    /**
     * Recursive upward search that returns the first node, starting with node itself, whose
     * security child has the ignore flag set, or the root when none does. Example: C under B under
     * root, B's flag true, C without security: C recurses to B and B is returned. The root check
     * runs first, so the root's own flag is never read.
     */
    public static CoreNode findFirstIgnoreSecLocation(CoreNode node) {
        if (node.isRootNode()) {
            return node;
        } else if (node.hasSecurity()) {
            try {
                CoreNode securityNode = node.getChild(RefName.SECURITY);
                CoreBooleanNode ignoreNode = (CoreBooleanNode)securityNode.getChild(RefName.IGNORE_ABOVE_SECURITY);
                if (ignoreNode.getValue() == true) {
                    return node;
                } else {
                    return findFirstIgnoreSecLocation(node.getParent());
                }
            } catch (CJException ex) {
                // A node flagged as having security but lacking the expected children is treated
                // as corrupt data rather than as "no security".
                throw new CoreIntegrityException("Database integrity error: " + ex.getMessage());
            }
        } else {
            //no security node here - keep looking up the tree
            return findFirstIgnoreSecLocation(node.getParent());
        }

    }

    /**
     * Reads the child directly instead of checking hasSecurity. It yields false for the root, for
     * a missing security child and for a missing ignore child alike.
     */
    public static boolean getIgnoreAboveValue(CoreNode loc) {
        boolean ignoreAbove = false;
        if (loc.isRootNode()) {
            return ignoreAbove;
        }
        try {
            CoreNode securityNode = loc.getChild(RefName.SECURITY);
            CoreBooleanNode ignoreNode = (CoreBooleanNode)securityNode.getChild(RefName.IGNORE_ABOVE_SECURITY);
            ignoreAbove = ignoreNode.getValue();
        } catch (CJException ex) {
            // It is ok if no security node exists
        }
        return ignoreAbove;
    }

    /**
     * A single pass over all operators records whether any is an administrator and whether any
     * holds privilege 0xd6. It also keeps the node of the operator logged in as "administrator",
     * the last one if several match. Returns true only when a new operator node had to be created.
     */
    public static boolean examineOperators(CoreDataSession session) throws CoreNotFoundException {
        boolean foundAdmin = false;
        boolean foundEngineer = false;
        CoreNode adminNode = null;
        boolean createdNewAdministrator = false;
        List operators = Operator.getAllOperators(session);
        Iterator it = operators.iterator();
        while (it.hasNext()) {
            Operator oper = (Operator)it.next();
            if (oper.isAdministrator()) {
                foundAdmin = true;
            }
            if (oper.hasFunctionalPrivilege(0xd6)) {
                foundEngineer = true;
            }
            if ("administrator".equals(oper.getLoginName())) {
                adminNode = oper.getNode(session);
            }
        }

        if (!foundAdmin) {
            // An existing "administrator" login is reused and only given the role; a new operator
            // node is created only when no such login exists.
            if (adminNode == null) {
                try {
                    adminNode = createAdminNode(session);
                    createdNewAdministrator = true;
                } catch (CJException ex) {
                    String msg = "Failed to create operator with login name administrator: " + ex.getMessage();
                    // Creation failures are rewrapped so callers see only the declared
                    // CoreNotFoundException.
                    throw new CoreNotFoundException(msg);
                }
            }
            // assign admin role to this anointed administrator //
            CoreNode newRef = adminNode.getExpectedChild("roles").createNewChild();
            newRef.setCoreNodeAttribute(CoreNode.TARGET,
                    session.getExpectedNode("$cfg/roles/administrator"));
        }
        if (!foundEngineer) {
            // The missing privilege is added to the administrator role itself, so every holder of
            // that role gains it.
            fixUpAdminRole(session, true);
        }
        return createdNewAdministrator;
    }

    /**
     * PrivilegeSet is built from the role's current entries so that FUNC_ENGINEER_SYSTEM is added
     * only when absent. With addEngineer false nothing is changed.
     */
    private static void fixUpAdminRole(CoreDataSession session, boolean addEngineer)
            throws CoreNotFoundException {
        CoreNode role = session.getExpectedNode("$cfg/roles/administrator");
        CoreNode privListNode = role.getExpectedChild("privilegelist");
        CoreNode setDef = session.getExpectedNode("/trees/config/privileges/privilegeList");
        PrivilegeSet privSet = new PrivilegeSet(role);
        if (addEngineer) {
            if (!privSet.hasPriv(PrivilegeSet.FUNC_ENGINEER_SYSTEM)) {
                addPriv(privListNode, setDef, PrivilegeSet.FUNC_ENGINEER_SYSTEM);
            }
        }

    }


    /**
     * Two keys get fixed reference names. For any other key, setDef must have a child whose KEY
     * attribute equals the decimal string of privKey, and its reference name is reused. The new
     * entry then stores the numeric key in KEY.
     */
    private static void addPriv(CoreNode privListNode, CoreNode setDef, int privKey) throws CoreNotFoundException {
        String refName;
        if (privKey == PrivilegeSet.FUNC_MAINTAIN_SECURITY) {
            refName = "func_maintain_security";
        } else if (privKey == PrivilegeSet.VIEW_ADMINISTRATOR_ONLY) {
            refName = "view_administrator_only";
        } else {
            CoreNode setNode = setDef.getChildByAttribute(CoreNode.KEY, String.valueOf(privKey));
            refName = setNode.getReferenceName();
        }
        CoreNode newNode = privListNode.createNewChild(refName);
        newNode.setIntAttribute(CoreNode.KEY, privKey);


    }


    private static CoreNode createAdminNode(CoreDataSession session)
            throws CoreNotFoundException, CJDataValueException {
        // find unused ref name //
        CoreNode operListNode = session.getExpectedNode("$cfg/operators/operatorlist");
        // makeUniqueRefName keeps the new child from clashing with an existing child already named
        // "administrator".
        String newRefName = operListNode.makeUniqueRefName("administrator");
        CoreNode adminNode = operListNode.createNewChild(newRefName);
        adminNode.setDisplayName("Administrator");
        adminNode.setAttribute(CoreNode.KEY, "administrator");
        return adminNode;
    }

    /**
     * Walker that deletes the security child of every node it visits and marks the session
     * modified. It does not descend below nodes in category 8192, and descends only from nodes in
     * category 16 or 32, into their children of category 48.
     */
    static private class SecurityTester extends TreeWalker {
        @Override
        protected void process(CoreNode node) throws TreeWalkerException {
            if (node.hasSecurity()) {
                removeSecurityNode(node);
                markSessionModified();
            }
            if (node.isInCategory(8192)) {
                return;
            }
            if (node.isInCategory(16) || node.isInCategory(32)) {
                walkChildrenList(node.getChildrenByCategory(48, true));
            }
        }
    }

    /**
     * Order: walk $geo and $net, turn off auditing, clear domain roles, set enablesecuritydomains
     * to "false", commit, then log the audit comment. Every failure path closes the session before
     * wrapping the exception, and runtime exceptions are rethrown unchanged after closing.
     */
    public static void deleteAllSecurityDomains()
            throws CJException {

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
            TreeWalker myWalker = new SecurityTester();
            try {
                myWalker.start(session.getExpectedNode("$geo"));
                myWalker.start(session.getExpectedNode("$net"));
                session.setAuditEnabled(false);
                convertLocalRolesToSystem(session);
                session.getExpectedNode("/trees/config/system/uisettings/enablesecuritydomains").setValueString("false");
                session.commit();
                // Log an audit record
                String msg = "Security policy changed from Location-dependent to Location-independent";
                // The comment is written only after commit has returned, so it is recorded only
                // for a change that was committed.
                AuditLog.logComment(null,session.getExpectedNode("$cfg/system"),msg,"");
            } catch (TreeWalkerException ex) {
                if (session != null) {
                    session.close();
                }
                String msg = "Failed to remove security domains: ";
                if (trace.general) trace.error(msg, ex);
                throw new CJException(msg + ex.getMessage());
            } catch (CJDataValueException ex) {
                if (session != null) {
                    session.close();
                }
                String msg = "Failed to convert local roles to system: ";
                if (trace.general) trace.error(msg, ex);
                throw new CJException(msg + ex.getMessage());
            }
            if (session != null) {
                session.close();
            }
        } catch (CoreDatabaseException ex) {
            if (session != null) {
                session.close();
            }
            String msg = "Failed to disable security domains: ";
            if (trace.general) trace.error(msg, ex);
            throw new CJException(msg + ex.getMessage());
        } catch (RuntimeException ex) {
            if (session != null) {
                session.close();
            }
            throw ex;
        }
    }

    /**
     * Clears domain_role on every role under $cfg/roles and writes only to roles where it is
     * currently true.
     */
    private static void convertLocalRolesToSystem(CoreDataSession session)
            throws CJDataValueException {
        List roles = session.getExpectedNode("$cfg/roles").getChildren();
        Iterator it = roles.iterator();
        while (it.hasNext()) {
            CoreNode role = (CoreNode) it.next();
            CoreBooleanNode boolNode = (CoreBooleanNode) role.getExpectedChild("domain_role");
            if (boolNode.getValue() == true) {
                boolNode.setValue(false);
            }
        }
    }


    /**
     * Local privilege keys are loaded once, and each role is classified by its privilegelist.
     * Example: local keys [7], role "ops" with keys [3,7] is mixed, so "ops_local" (made unique)
     * is created with key 7 moved into it and "ops" keeps 3. A role holding only [7] is itself
     * marked as a domain role. Roles with only system keys or no privileges are untouched.
     */
    public static void splitRolesForSecurityDomains()
            throws CJException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(5);
            CoreNode roleList = session.getExpectedNode("$cfg/roles");
            List roles = roleList.getChildren();
            List localKeys = getListOfPrivilegeKeys(session, true);
            Iterator it = roles.iterator();
            while (it.hasNext()) {
                CoreNode role = (CoreNode) it.next();
                List myPrivs = role.getExpectedChild("privilegelist").getChildren();
                int roleType = getPrivilegeSetType(myPrivs, localKeys);
                if (roleType == TYPE_MIXED_PRIVS) {
                    // create new role
                    String name = roleList.makeUniqueRefName(role.getReferenceName() + "_local");
                    CoreNode localRole = roleList.createNewChild(name);
                    Locale systemLocale = LanguageManager.getSystemLocale();
                    // Prefers the display name stored for the system locale. If the role has none,
                    // DISPLAY_NAME_KEY is copied instead, so the new role still shows a name.
                    NodeAttribute internDisplayName = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, systemLocale);
                    String displayName= role.getAttribute(internDisplayName);
                    if (displayName == null) {
                        localRole.setAttribute(CoreNode.DISPLAY_NAME_KEY, role.getAttribute(CoreNode.DISPLAY_NAME_KEY));
                    }
                    else {
                        localRole.setAttribute(internDisplayName, role.getAttribute(internDisplayName));
                    }
                    
                    CoreBooleanNode boolNode = (CoreBooleanNode) localRole.getExpectedChild("domain_role");
                    boolNode.setValue(true);
                    Iterator privIterator = myPrivs.iterator();
                    while (privIterator.hasNext()) {
                        CoreNode priv = (CoreNode) privIterator.next();
                        Integer privKey = new Integer(priv.getIntAttribute(CoreNode.KEY));
                        if (localKeys.contains(privKey)) {
                            // Cloning into the local role's list before deleting moves each local
                            // privilege, so the original role keeps only its system privileges.
                            priv.clone(localRole.getExpectedChild("privilegelist"));
                            priv.delete();
                        }
                    }
                    // The old role references are kept here because the original role still
                    // carries the system privileges.
                    assignLocalRole(role, session, localRole, false);
                } else if (roleType == TYPE_LOCAL_PRIVS_ONLY) {
                    //move role
                    CoreBooleanNode boolNode = (CoreBooleanNode) role.getExpectedChild("domain_role");
                    boolNode.setValue(true);
                    // Here the role itself becomes local, so its direct references are removed
                    // once users reach it through security sets.
                    assignLocalRole(role, session, role, true);
                }
            }
            session.getExpectedNode("/trees/config/system/uisettings/enablesecuritydomains").setValueString("true");
            session.commit();
            // Log an audit record
            String msg = "Security policy changed from Location-independent to Location-dependent";
            AuditLog.logComment(null,session.getExpectedNode("$cfg/system"),msg,"");
            if (session != null) {
                session.close();
            }
        } catch (CoreDatabaseException ex) {
            if (session != null) {
                session.close();
            }
            String msg = "Failed to enable Security Domains: ";
            trace.error(msg + ex.getMessage(),ex);
            throw new CJException(msg+ex.getMessage());
        } catch (Exception ex) {
            if (session != null) {
                session.close();
            }
            String msg = "Failed to enable Security Domains: ";
            trace.error(msg+ex.getMessage(),ex);
            throw new CJException(msg+ex.getMessage());
        }
    }

    /**
     * Finds every link that targets the role's full path. For each link source in the CFG tree,
     * the user is two levels above the reference, and that user gets a set granting localRole on
     * both the $geo and $net roots. Links from other trees are ignored.
     */
    private static void assignLocalRole(CoreNode role, CoreDataSession session, CoreNode localRole, boolean nixOldReference)
            throws CoreDatabaseException, CoreExpressionException {
        Collection myLinks = role.getSession().linkTable.findLinksTo(role.getFullPath(), (short) 0);
        Iterator linksIterator = myLinks.iterator();
        while (linksIterator.hasNext()) {
            LinkTable.LinkData link = (LinkTable.LinkData) linksIterator.next();
            CoreNode myRef = role.evalToNode(link.getFrom());
            if (myRef.isInTree(TreeType.CFG)) {
                CoreNode user = myRef.getParent().getParent();
                // the parent path, ref, to the user.
                addNewSetForOperatorOrGroup(session.getExpectedNode("$geo"), user, localRole);
                addNewSetForOperatorOrGroup(session.getExpectedNode("$net"), user, localRole);
                if (nixOldReference) {
                    // now delete the old reference
                    myRef.delete();
                }
            }
        }
    }

    /**
     * Empty input gives TYPE_NO_PRIVS before the loop. Each key counts as local when localKeys
     * contains it, with Integer equality by value. Example: local keys [7]: [3,7] gives mixed, [7]
     * gives local only, [3] gives system only.
     */
    private static int getPrivilegeSetType(List testPrivs, List localKeys) {
        if (testPrivs.isEmpty()) {
            return TYPE_NO_PRIVS;
        }
        boolean hasSystemPriv = false;
        boolean hasLocalPriv = false;
        Iterator it = testPrivs.iterator();
        while (it.hasNext()) {
            CoreNode priv = (CoreNode) it.next();
            Integer privKey = new Integer(priv.getIntAttribute(CoreNode.KEY));
            if (localKeys.contains(privKey)) {
                hasLocalPriv = true;
            } else {
                hasSystemPriv = true;
            }
        }
        if (hasLocalPriv && hasSystemPriv) {
            return TYPE_MIXED_PRIVS;
        }
        if (hasLocalPriv) {
            return TYPE_LOCAL_PRIVS_ONLY;
        }
        return TYPE_SYSTEM_PRIVS_ONLY;
    }

    /**
     * Keeps the privilege definitions whose DOMAIN_PRIV attribute matches "true" or "false" as
     * chosen, and returns their KEY values as Integer objects so callers can test them with
     * contains.
     */
    public static List getListOfPrivilegeKeys(CoreDataSession session, boolean domainPrivValue) {
        List privs = session.getExpectedNode("$cfg/privileges/privilegelist").getChildren();
        String type = Boolean.toString(domainPrivValue);
        privs = CoreNodeUtility.filterByAttribute(privs, CoreNode.DOMAIN_PRIV, type, true);
        List keys = new ArrayList();
        Iterator it = privs.iterator();
        while (it.hasNext()) {
            CoreNode privNode = (CoreNode) it.next();
            keys.add(new Integer(privNode.getIntAttribute(CoreNode.KEY)));
        }
        return keys;
    }

}
