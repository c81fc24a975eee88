package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class stores the cumulative security attributes of an operator.
 */
public class Operator
{
    private final static CJTrace trace = new CJTrace(Operator.class);

    public static final String DBPATH_SYS_ENABLEDOMAIN = "/trees/config/system/uisettings/enablesecuritydomains";
    public static final String DBPATH_OPERATORLIST = "/trees/config/operators/operatorlist";
    public static final String DBPATH_NAV_TIMEOUT = "/trees/config/system/uisettings/navigation_timeout";
    public static final String DBPATH_OPERATOR_GROUPS = "/trees/config/operator_groups";
    public static final String DBPATH_ROLES = "/trees/config/roles";
    private static final String DBPATH_GROUP_EVERYBODY = "/trees/config/operator_groups/everybody";
    private static final Long rootDbidObject = new Long(1);

    private String loginName;
    private String displayName;
    private long dbid;
    private Locale userLocale;
    private OperatorPreferences preferences;

    //cached custom values
    private PrivilegeSet systemPrivs = null;
    private final Map privCache = new HashMap();
    private final Set groups = new HashSet();

    //guards systemPrivs and privCache, which are accessed together
    private final Object lockCache = new Object();

    /**
     * Groups are collected before initializePrivCache because the privilege union reads groups.
     */
    private Operator(CoreNode node)
    {
        this.loginName    = node.getAttribute(CoreNode.KEY);
        this.dbid         = node.getDbid();

        // find every operator_group node this operator belongs to.
        Iterator it = findGroups(node).iterator();
        while (it.hasNext())
        {
            CoreNode groupNode = (CoreNode) it.next();
            groups.add(groupNode.getFullPath());
        }

        initializePrivCache(node);
        // If no role resolved, systemPrivs is still null at this point. An empty set keeps later
        // augmentPrivilegeSet(systemPrivs) calls from getting null.
        if (systemPrivs == null) {
            //no role granted anything, so use an empty set instead
            systemPrivs = new PrivilegeSet();
        }
    }

    // Constructor for system operator
    private Operator()
    {
        this.loginName = "[system]";
        this.displayName = "System";
        this.dbid = 0;
        this.userLocale = null;
        systemPrivs = new PrivilegeSet(true);
        //put it in the cache.
        privCache.put(rootDbidObject, systemPrivs);
    }

    /**
     * Get the name of the operator, used for logging in.
     * @return Name of the operator
     */
    public String getLoginName()
    {
        return loginName;
    }

    /**
     * Get the name of the operator.
     * @return Name of the operator
     */
    public String getDisplayName()
    {
        return displayName;
    }

    public long getDbid()
    {
        return dbid;
    }

    /**
     * Set the user's locale based on given locale String
     * @param locStr String representation of the locale
     */
    public void setUserLocale(String locStr)
    {
        // Preferences are updated only when already loaded. constructOperatorObject loads them
        // first so the stored locale stays in step.
        if (preferences != null) {
            preferences.setStringValue("locale", locStr);
        }
        userLocale = LanguageManager.createLocaleFromString(locStr);
    }

    /**
     * Return the correct Locale for this operator, or default to the system
     * default if the operator has none defined
     * @return the operator's locale
     */
    public Locale getUserLocale()
    {
        return (userLocale == null) ? LanguageManager.getSystemLocale() : userLocale;
    }

    /**
     * Returns the encrypted password for this operator
     * @return A String representing the operator's encrypted password
     */
    public String getEncryptedPassword() {
        String encryptedPassword = null;
        CoreDataSession cds = null;
        try {
            // Returns null if the session, the operator node or the password child cannot be read.
            // The session is always closed.
            cds = CoreDataSession.open();
            CoreNode operatorNode = getOperatorNode(cds, loginName);
            encryptedPassword = operatorNode.getExpectedChild("password").getValueString();
        }
        catch (CoreDatabaseException e) {
            // Ignore and return null
        }
        catch (CJException e) {
            // Problems finding the password so just return null
        }
        finally {
            if (cds != null)
                cds.close();
        }

        return encryptedPassword;
    }

    /**
     * Get a reference to the system operator.  This super-user is only valid on the
     * local process.
     */
    public static Operator getRootOperator()
    {
        return rootOperator;
    }

    /**
     * Try to construct an Operator object, given an operator name and password.
     * Throws exceptions if the operator/password are not valid.
     * If no name is given, the "anonymous" operator is used.
     *
     * @param name   Name of the operator to be retrieved
     * @param typedPassword Password that the user supplied for the specified operator
     * @param ignorePasswordPolicy True if the test for valid password should consist only of the verification that
     * the password matches the correct one in the database.  False if the password policy rules should also be applied.
     * @param fromWhere An string which is added to the error message if a failed login occurs (for example in web server
     *                  this would be the IP address) This aids system admin in identifying the source of possible hacking
     *                  attempt.  Can be null if not available.
     * 
     * @return Operator the named operator
     * @throws CJException if the operator or the password is invalid
     */
    public static Operator getOperator(String name, final String typedPassword, final boolean ignorePasswordPolicy,
             String fromWhere) throws CJException, PasswordPolicyException {
        return getOperator(name, typedPassword, ignorePasswordPolicy, false, fromWhere);
    }

    /**
     * Try to construct an Operator object, given an operator name and password.
     * Throws exceptions if the operator/password are not valid.
     *
     * @param name   Name of the operator to be retrieved
     * @param typedPassword Password that the user supplied for the specified operator
     * @param ignorePasswordPolicy True if the test for valid password should consist only of the verification that
     * the password matches the correct one in the database.  False if the password policy rules should also be applied.
     * @param ignoreLockouts True if this operator is exempt from login lockouts
     * @param fromWhere An string which is added to the error message if a failed login occurs (for example in web server
     *                  this would be the IP address) This aids system admin in identifying the source of possible hacking
     *                  attempt.  Can be null if not available.
     * 
     * @return Operator the named operator
     * @throws CJException if any problems occur
     */
    public static Operator getOperator(String name, final String typedPassword, final boolean ignorePasswordPolicy,
                        final boolean ignoreLockouts, String fromWhere) throws CJException, PasswordPolicyException {
        if (!CoreDatabaseServer.isDatabaseAvailable()) {
            throw new CJException("No connection to the database");
        }

        // A null name is not accepted; name.length throws. An empty name means the anonymous
        // operator.
        if (name.length() == 0) {
            name = "anonymous";
        }

        // The lockout is checked before any database lookup, so a locked-out name is refused even
        // if the password is right.
        if (!ignoreLockouts) {
            assertNotLockedOut(name);
        }

        CoreDataSession session = null;

        try {
            session = CoreDataSession.open();
            CoreNode operatorListNode = session.getExpectedNode(DBPATH_OPERATORLIST);

            boolean validOperAndPassword = true; // assume the user name and password are correct
            CoreNode operatorNode = null;
            try {
                operatorNode = operatorListNode.getChildByAttribute(CoreNode.KEY, name, true);
                CoreStringNode pwNode = (CoreStringNode) operatorNode.getChild("password");
                // Only the encrypted forms are compared, so the stored value must come from the
                // same CJIO.encrypt call.
                String password = CJIO.encrypt(typedPassword, true);
                if (!password.equals(pwNode.getValueString()))
                    validOperAndPassword = false;
            }
            catch (CoreNotFoundException e)
            {
                // An unknown name and a wrong password take the same path and give the same
                // message, so the response does not reveal which one failed.
                validOperAndPassword = false;
            }

            if (!validOperAndPassword) {
                if (!ignoreLockouts) {
                    updateFailedLoginAttempts(name, operatorNode, fromWhere);
                }
                String msg = "Invalid password or username: \"" + name + "\"";
                if (trace.on) {
                    trace.error(msg);
                }
                throw new CJException(ErrorNumber.INVALID_PASSWORD_GENERAL_ERROR, msg);
            }
            else {
                //reset the failed login attempt object
                failedLogins.remove(name);

                PasswordPolicyManager ppm = PasswordPolicyManager.getInstance();

                // Perform additional rule-based password policy checks(if not exempted).  These checks are done AFTER we've
                // determined that the names and passwords match since we don't want to give unauthorized users any unnecessary
                // information.
                if (!ignorePasswordPolicy) {
                    // Assert that this operator doesn't have a temporary password.
                    if (ppm.assertIfTemporaryPassword(operatorNode)) {
                        String msg = "You have been issued a temporary password and it must be changed before you can use the system.";
                        if (trace.on) {
                            trace.error(msg);
                        }
                        throw new PasswordPolicyException(ErrorNumber.INVALID_PASSWORD_TEMPORARY_ERROR, msg);
                    }

                    if (ppm.isPasswordPolicyEnabled() && !ppm.isOperatorExempt(operatorNode)) {
                        try {
                            // Check if the password and operator name are the same
                            if (name.equals(typedPassword)) {
                                String msg = "Login name can not be the same as password.";
                                if (trace.general) {
                                    trace.error(msg);
                                }
                                throw new PasswordPolicyException(ErrorNumber.INVALID_PASSWORD_LOGINNAME_MATCHES_PW, msg);
                            }
                            ppm.checkOtherPasswordRules(operatorNode, typedPassword);
                        }
                        catch (PasswordPolicyException e) {
                            // Marking the password temporary makes the next login with it stop at
                            // the temporary-password check until it is changed.
                            ppm.setPasswordTemporary(operatorNode);
                            throw e;
                        }
                    }
                }

                // This is reached only after every enabled check has passed.
                return constructOperatorObject(operatorNode);
            }
        }
        catch (CoreDatabaseException ex) {
            if (trace.on) {
                trace.error("Error creating CoreDataSession: ", ex);
            }
            throw new CJException("Database is not open or is invalid.");
        }
        finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Construct an Operator object for the named operator without checking a password.
     * If no name is given, the "anonymous" operator is used.
     *
     * @param name Name of the operator to be retrieved
     * @return Operator the named operator
     * @throws CJException if any problems occur
     */
    public static Operator getOperator(String name) throws CJException
    {
        if (!CoreDatabaseServer.isDatabaseAvailable()) {
            throw new CJException("No connection to the database");
        }

        if (name.length() == 0) {
            name = "anonymous";
        }

        CoreDataSession session = null;

        try {
            session = CoreDataSession.open();
            CoreNode operatorNode = getOperatorNode(session, name);
            return constructOperatorObject(operatorNode);
        }
        catch (CoreDatabaseException ex) {
            if (trace.on) {
                trace.error("Error creating CoreDataSession: ", ex);
            }
            throw new CJException("Failed to create operator \"" + name + "\"");
        }
        finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Get the named operator's CoreNode.
     * @param session other session
     * @param name operator's name
     * @return Returns a CoreNode
     * @throws CJException In case of any problem
     */
    public static CoreNode getOperatorNode(CoreDataSession session, String name) throws CJException
    {
        final CoreNode operatorListNode = session.getRoot().evalToNode(DBPATH_OPERATORLIST);
        final CoreNode operatorNode = operatorListNode.getChildByAttribute(CoreNode.KEY, name, true);
        return operatorNode;
    }

    /**
     * Get a List containing all of the operators in the system. Each list element is
     * an Operator object.
     *
     * @param session The CoreDataSession to use when getting the list.
     *
     * @return List of all operators in the system.
     */
    public static List getAllOperators(CoreDataSession session)
    {
        final List operatorNodes = session.getExpectedNode(DBPATH_OPERATORLIST).getChildren();

        final List operators = new ArrayList(operatorNodes.size());
        for (Iterator iter = operatorNodes.iterator(); iter.hasNext();)
        {
            //operator is created with the node we're iterating through
            operators.add(constructOperatorObject((CoreNode) iter.next()));
        }

        return operators;
    }

    /**
     * Resets this operator's caches (ie. privilege cache and group member cache)
     * from the database, so that recent changes to the operator's privileges are seen.
     * Does nothing for the root operator.
     * @param session An open core data session
     */
    public void resetCaches(CoreDataSession session)
    {
        // The root operator has no database node, so there is nothing to reload.
        if (dbid == 0)
            return;

        synchronized (lockCache) {
            final CoreNode node;
            try {
                node = getNode(session);
            }
            catch (CoreNotFoundException e) {
                if (trace.on) {
                    trace.error("Can't reset cache for operator " + loginName + " :" + e.getMessage());
                }
                // If the node is gone, the old caches are left unchanged.
                return;
            }

            //clear groups and repopulate
            groups.clear();
            Iterator it = findGroups(node).iterator();
            while (it.hasNext())
            {
                CoreNode groupNode = (CoreNode) it.next();
                groups.add(groupNode.getFullPath());
            }

            //clear the priv cache and repopulate
            systemPrivs = null;
            privCache.clear();
            initializePrivCache(node);
            if (systemPrivs == null) {
                //no role granted anything, so use an empty set instead
                systemPrivs = new PrivilegeSet();
            }
        }
        if (trace.detail) {
            trace.info("Succesfully reset caches for operator " + loginName);
        }
    }

    /**
     * Clear all operator login lockouts and record this in the audit log.
     * @param operator The operator performing the action (may be null)
     */
    public static void clearAllLoginLockouts(Operator operator) {
        failedLogins.clear();
        AuditLog.logComment(operator, null,
                    "All user login lockouts have been cleared.", "");
    }

    /**
     * Clear login lockout for the specified operator
     * @param operatorName String specifying which operator to clear login lockout for
     */
    public static void clearLoginLockout(String operatorName) {
           failedLogins.remove(operatorName);
    }

    /** Return the operator whose deviceids node has a child with the given device id as its value.
     * If there is no operator associated with the device then null is returned.
     * @param devId a String that represents an encoded device ID string
     * @return an Operator whose deviceids node has the given devId as a child, or null.
     * @throws CJException in case of any problem
     */
    public static Operator getOperatorFromDeviceId(String devId)
            throws CJException
    {
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            final List operatorList = cds.getExpectedNode(DBPATH_OPERATORLIST).getChildren();
            for (Iterator iter = operatorList.iterator(); iter.hasNext();) {
                final CoreNode operatorNode = (CoreNode) iter.next();
                try {
                    // This only tests for a matching child. The first operator in list order with
                    // such a child wins.
                    operatorNode.getChild("deviceids").getChildByAttribute(CoreNode.VALUE, devId);
                    return constructOperatorObject(operatorNode);
                } catch (CoreNotFoundException e) {
                    continue;
                }
            }
        }
        catch (CoreDatabaseException ex) {
            throw new CJException("No connection to the database");
        } finally {
            if (cds != null)
                cds.close();
        }

        // This is reached only when no operator has the device id.
        return null;
    }

    private static boolean notDetermined = true;
    private static boolean areDomainsEnabled = false;
    private static Object domainsEnabledLock = new Object();

    //clear all login lockouts when the database closes
    static
    {
        // Lockouts live only in memory and are tied to the open database, so they are dropped when
        // it closes.
        CoreDatabaseServer.addListener(
            new CoreDatabaseListener()
                {
                    public void databaseClose() {
                        clearAllLoginLockouts(null);
                    }
                }
        );
    }

    /**
     * Returns whether security domains are enabled in this release and whether they are enabled on the system.
     *
     * @return true if domains are enabled.
     */
    public static boolean securityDomainsEnabled()
    {
        // This is decided once per process, on the first call. A later change to the database
        // setting or a failed first read keeps the first answer until restart.
        synchronized (domainsEnabledLock)
        {
            if (notDetermined)
            {
                notDetermined = false;
                if (!CoreProduct.doesSecurityDomains())
                    areDomainsEnabled = false;
                else
                {
                    try
                    {
                        areDomainsEnabled = CoreDataSession.getBooleanAttribute(DBPATH_SYS_ENABLEDOMAIN, CoreNode.VALUE, false);
                    }
                    catch (CoreDatabaseException e)
                    {
                        if (trace.on)
                            trace.error("Problem determining the domain setting.", e);
                        areDomainsEnabled = false;
                    }
                }
            }
        }

        if (trace.verbose)
            trace.info("Security domains are "+(areDomainsEnabled ? "" : "not")+" enabled.");

        return areDomainsEnabled;
    }

    /**
     * This function indicates whether this operator has the specified
     * privilege in its system level privilege set.
     * Note that this method does not take account for Security Domains and must not be
     * called with a domain privilege.
     *
     * @param priv The privilege you are checking for
     * @return true if the operator has the specified privilege
     * @throws CJRuntimeException if priv is a domain privilege
     */
    public boolean hasFunctionalPrivilege(int priv) {
        // Checked before the domain cache. Asking for this privilege here always gives false, with
        // no exception.
        if (priv == PrivilegeSet.EDIT_USER_PREFERENCES){
            //preference privs requires knowledge of object selection. use hasLocationPriv instead
            return false;
        }

        if (domainPrivCache == null)
        {
            initializeDomainPrivCache();
        }

        // A domain privilege is reported by throwing, because answering it from the system-wide
        // set would ignore location.
        if (domainPrivCache.get(priv)) {
            //error message to maybe catch some programmers error...
            throw new CJRuntimeException("hasFunctionalPrivilege must be called on a non-domain type privilege.  You should be using hasLocationPriv. ");
        }

        return getDefaultPrivilegeSet().hasPriv(priv);
    }

    /**
     * Indicates whether the operator has the administrator flag set
     * @return true if administrator, otherwise false
     */
    public boolean isAdministrator() {
        //administrator priv does not have domain
        return getDefaultPrivilegeSet().hasPriv(PrivilegeSet.VIEW_ADMINISTRATOR_ONLY);
    }

    /**
     * Gets a CoreNode which is the base in the config tree for this operator
     * @param session An open CoreDataSession
     * @return CoreNode corresponding to this operator.
     * @throws CoreNotFoundException If the underlying persistent config node for this operator is not found.
     *                If the operator is deleted after the operator object is created, this method
     *                may throw this exception.
     */
    public CoreNode getNode(CoreDataSession session) throws CoreNotFoundException
    {
        // Looks the operator up by dbid rather than by name, so a rename does not break it but a
        // deletion throws.
        return session.getNode(new Long(dbid).longValue());
    }

    /**
     * Returns the OperatorPreferences associated with the Operator, loading them on first use.
     * Returns null if the operator's node can no longer be found.
     * @param session An open data session
     * @return The equivalent OperatorPreferences for the Operator
     * @throws CJRuntimeException If the operator is the root operator
     */
    public OperatorPreferences getPreferences(CoreDataSession session) throws CJRuntimeException
    {
        // A null result is kept, so a missing node is retried on the next call. The root check
        // only runs while preferences are unset.
        if (preferences == null) {
            if (dbid == 0) {
                throw new CJRuntimeException("Operator.getPreferences() cannot be called on root operator");
            }
            try {
                preferences = OperatorPreferences.getOperatorPreferences(getNode(session));
            }
            catch (CoreNotFoundException e) {
                //TODO: We should probably throw an exception to indicate the operator is no longer valid
                trace.error(e.getMessage());
            }
        }
        return preferences;
    }

    /**
     * Find the start location for this user. This can either be one defined by the user in preferences or
     * the system level start location if not yet defined by the user.
     * @param cs An open CoreSession
     * @return A CoreNode representing the start location.
     */
    public CoreNode getStartLocation(CoreDataSession cs)
    {
        String locationString = getPreferences(cs).getStringValue("startlocation");
        CoreNode result = null;
        try {
            // The system location is used when no start location is stored, when the expression
            // does not evaluate, or when it names one of the excluded node types.
            if (locationString != null) {
                result = cs.getRoot().evalToNode(locationString);
                // these node types are not accepted as a start location
                if (result.getNodeType() == 67 || result.getNodeType() == 68
                                || result.getNodeType() == 66) {
                    result = null;
                }
            }
        } catch (CoreExpressionException e) {}

        if (result == null)
            result = cs.getSystemLocation();
        return result;
    }

    /**
     * Recursive function for finding the first CoreNode at or above the specified point in
     * the config tree that has Security info.
     *
     * @param loc a location node at or above which to look for one that has security.
     * @return the first node with security (NOT the ~security node itself), or the root node.
     */
    static CoreNode findFirstAncestorWithSecurity(CoreNode loc)
    {
        if (!loc.hasSecurity() && !loc.isRootNode()) {
            return findFirstAncestorWithSecurity(loc.getParent());
        }
        return loc;
    }

    /**
     * Returns the full operator's privilege set at the specified location.
     * If domains aren't used then the default privilege set will be returned.
     * @param loc the location it's called for
     * @return a list of privileges
     */
    public PrivilegeSet getLocationPrivilegeSet(CoreNode loc)
    {
        if (!securityDomainsEnabled()) {
            return getDefaultPrivilegeSet();
        }

       //don't need to compute security info for the root operator
        if (dbid == 0) {
            return getPrivSetAtRoot();
        }

        //compute key for cache
        Long keyDbid = findFirstAncestorWithSecurity(loc).getDbidObject();
        PrivilegeSet set;

        //look up or compute the privset for the location
        synchronized (lockCache)  {
            if (!privCache.containsKey(keyDbid))
                computePrivilegesForNode(loc);
            set = (PrivilegeSet) privCache.get(keyDbid);
        }

        return set;
    }


    /**
     * Indicates whether this operator has the specified privilege at the specified location.
     * The start location privilege is granted for nodes below this operator's own node
     * (or always for administrators). Non-domain privileges are checked system wide.
     *
     * @param node the location on which the operator priv is to be checked.
     * @param priv the privilege you are checking for.
     *
     * @return true if this operator has the specified priv at that location,
     * and false otherwise
     */
    public boolean hasLocationPriv(CoreNode node, int priv)
    {
        // This privilege depends on where the node sits relative to the operator's own node, not
        // on any privilege set.
        if (priv == PrivilegeSet.EDIT_USER_PREFERENCES){
            return isInMyPreferences(node);
        }

        if (!securityDomainsEnabled()) {
            return getDefaultPrivilegeSet().hasPriv(priv);
        }

        if (domainPrivCache == null)
        {
            initializeDomainPrivCache();
        }

        // Privileges not flagged as domain privileges are checked system-wide.
        // hasFunctionalPrivilege throws only for domain privileges, so this call cannot throw.
        if (!domainPrivCache.get(priv)) {
            return hasFunctionalPrivilege(priv);
        }

        return getLocationPrivilegeSet(node).hasPriv(priv);
    }


    /**
     * Walks up from node toward the root. It is true at the first operator node only if that node
     * is this operator. Administrators and the root operator always pass, and reaching the root
     * without meeting an operator node gives false.
     */
    private boolean isInMyPreferences(CoreNode node)
    {
        if (isAdministrator() || dbid == 0)
        {
            return true;
        }

        if(node.isRootNode())
            return false;

        // operator node
        if (node.getNodeType() == 16) {
            return dbid == node.getDbid();
        }

        return isInMyPreferences(node.getParent());
    }

    /**
     * Get a set of all operator groups that the given operator is in.
     *
     * @param node a ref to the operator.
     * @return a Set of the group nodes that the specified operator is in.
     */
    public static Set findGroups(CoreNode node)
    {
        // The everybody group is always added first. If group lookup fails later, the partial set
        // gathered so far is still returned.
        Set groups = new HashSet();
        try {
            //everybody has everybody :-)
            groups.add(node.evalToNode(DBPATH_GROUP_EVERYBODY));

            List list = node.evalToNode(DBPATH_OPERATOR_GROUPS).getChildren();

            Set controlGroups = new HashSet();
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                CoreNode group = (CoreNode) it.next();
                processGroup(group, node, groups, controlGroups);
            }
        } catch (CJException e) {
            CJProduct.logFault("Couldn't find groups for operator", e);
        }
        return groups;
    }

    private static void processGroup(CoreNode group, CoreNode opNode, Set groups, Set controlGroups) throws CoreNotFoundException {
        // controlGroups records every group already visited for this operator. This stops endless
        // recursion when groups contain each other in a cycle. A revisited group returns at once,
        // so a cycle alone never grants membership.
        if(!controlGroups.add(group)) {
            return;
        }

        // Members are REF nodes. Only the ones that resolve are considered, in the order set by
        // resolveAndSortList.
        List members = resolveAndSortList(group.getChild("members").getChildren());
        for (Iterator it = members.iterator(); it.hasNext();) {
            CoreNode member = (CoreNode) it.next();
            // operator node
            boolean isOper = member.getNodeType() == 16;
            if (!isOper)
            {
                // Nested groups are resolved first, so the groups.contains(member) test below sees
                // whether the operator reached that subgroup through any path.
                processGroup(member, opNode, groups, controlGroups);
            }

            //Note: we check isOper first, then @member which is now properly resolved
            if ((isOper && opNode == member) || (!isOper && groups.contains(member)))
            {
                groups.add(group);
                // One matching member is enough. The remaining members are not scanned, so their
                // subgroups may not be visited from here, although they can still be visited as
                // direct children of the groups root.
                break;
            }
        }
    }

    private static List resolveAndSortList(List refNodes)
    {
        List resolvedNodes = new ArrayList(refNodes.size());

        for (Iterator it = refNodes.iterator(); it.hasNext();) {
            CoreNode refNode = (CoreNode) it.next();
            try {
                CoreNode refTarget = refNode.getCoreNodeAttribute(CoreNode.TARGET);
                resolvedNodes.add(refTarget);
            } catch (CoreNotFoundException e) {
                // An unresolvable reference is logged and dropped, so the returned list can be
                // shorter than refNodes.
                CJProduct.logFault("Couldn't resolve REF node "+refNode.getFullPath(), e);
            }
        }

        // Different node types are ordered by descending type number. Nodes of the same type are
        // ordered by ascending sort value. Example: types 16 and 5 put the type 16 node first, and
        // two type 16 nodes with sort 2 and 7 stay in the order 2, 7.
        Collections.sort(resolvedNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                CoreNode node1 = (CoreNode) o1;
                CoreNode node2 = (CoreNode) o2;
                int nodeType1 = node1.getNodeType();
                int nodeType2 = node2.getNodeType();

                if (nodeType1 == nodeType2) {
                    return node1.getSort() - node2.getSort();
                } else {
                    return - (nodeType1 - nodeType2);
                }
            }
        });

        return resolvedNodes;
    }

    private PrivilegeSet getDefaultPrivilegeSet()
    {
        return getPrivSetAtRoot();
    }

    /**
     * This lazily inserts an all-false set when no root entry exists, so callers never get null.
     */
    private PrivilegeSet getPrivSetAtRoot() {
        final PrivilegeSet set;
        synchronized (lockCache)
        {
            if (!privCache.containsKey(rootDbidObject))
            {
                final PrivilegeSet defPrivs = new PrivilegeSet(false);
                privCache.put(rootDbidObject, defPrivs);
            }
            set = (PrivilegeSet) privCache.get(rootDbidObject);
        }
        return set;
    }

    private static BitSet domainPrivCache = null;

    /**
     * Builds a bit set indexed by privilege key, set for each privilege flagged as a domain
     * privilege. If reading fails, an empty set is kept, so every privilege is then treated as
     * non-domain. It is filled once per process and not rebuilt when the privilege list changes.
     */
    private static void initializeDomainPrivCache() {
        CoreDataSession session = null;
        if (domainPrivCache == null)
        {
            try {
                session = CoreDataSession.open();
                List privList = session.getRoot().evalToNode("/trees/config/privileges/privilegelist").getChildren();
                domainPrivCache = new BitSet(500);
                for (Iterator iter = privList.iterator(); iter.hasNext();)
                {
                    CoreNode node = (CoreNode) iter.next();
                    if (node.getBooleanAttribute(CoreNode.DOMAIN_PRIV))
                        domainPrivCache.set(node.getIntAttribute(CoreNode.KEY));
                }
            } catch (CJException e)
            {
                if (trace.on)
                    trace.error("Problem with generating domain privilege cache.", e);
                domainPrivCache = new BitSet();
            }
            finally
            {
                if (session != null)
                    session.close();
            }
        }
    }

    /**
     * The constructor used here sets only instance fields, so its place among the static
     * initializers does not matter.
     */
    private static final Operator rootOperator = new Operator();

    /**
     * Creates an operator object from a CoreNode operator under /trees/config/operators/operatorlist.
     * @param operatorNode The operator node.
     * @return a new Operator
     */
    public static Operator constructOperatorObject(CoreNode operatorNode) {
        final CoreDataSession cds = operatorNode.getSession();
        Operator operator = new Operator(operatorNode);
        // The domain cache is filled here so that later privilege checks on this operator do not
        // open a session the first time.
        initializeDomainPrivCache();
        // Preferences must load before the locale is set so that setUserLocale writes through to
        // them.
        operator.getPreferences(cds);
        operator.setUserLanguageAndLocale(operatorNode);
        operator.displayName = operatorNode.getAttribute(CoreNode.DISPLAY_NAME);

        return operator;
    }


    private void setUserLanguageAndLocale(CoreNode operatorNode) {
        try {
            final CoreNode localeNode = operatorNode.evalToNode("preferences/locale");

            final String localeString = localeNode.getAttribute(CoreNodeConstants.VALUE);

            setUserLocale(localeString);
        }
        catch (Exception e) {
            // Assume english by default
            setUserLocale("en");
        }
    }


    /**
     * The operator's own roles are collected first, then the roles of every group in groups, so
     * groups must already be filled. With initialize set to true, findPrivileges also builds
     * systemPrivs as a side effect. The union is stored under the root key, which
     * getDefaultPrivilegeSet reads.
     */
    private void initializePrivCache(CoreNode opNode)
    {
        //get the priviledge set defined by the operator and the groups this operator belongs to
        PrivilegeSet myPrivSet = new PrivilegeSet(false);
        try {
            findPrivileges(opNode, myPrivSet, true);
        } catch (CoreNotFoundException e) {
            final String msg = "Error computing privileges for operator "+loginName;
            if (trace.on) {
                trace.error(msg,e);
            }
            // One bad operator node is logged but does not stop the group privileges below from
            // being collected.
            opNode.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + " :" + e.getMessage());
        }

        Iterator it = groups.iterator();
        while (it.hasNext())
        {
            try
            {
                String groupPath = (String) it.next();
                CoreNode group = opNode.evalToNode(groupPath);
                findPrivileges(group,myPrivSet,true);
            } catch (CoreExpressionException e) {
                if (trace.on) {
                    trace.error("Didn't find operator group: "+e.getMessage());
                }
                //shouldnt happen; have asked operator for list of valid groups
            } catch (CoreNotFoundException ex) {
                final String msg = "Error computing privileges for operator "+loginName;
                if (trace.on) {
                    trace.error(msg,ex);
                }
                opNode.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + " :" + ex.getMessage());
            }
        }
        privCache.put(rootDbidObject, myPrivSet);
    }


    /**
     * Returns the privileges at the nearest secured ancestor of node and caches them under that
     * ancestor's dbid. Inheritance recurses upward through secured ancestors until it reaches the
     * root, whose result is the root entry. The monitor is re-entrant, so the recursive calls made
     * while holding lockCache do not block.
     */
    private PrivilegeSet computePrivilegesForNode(CoreNode node) {
        CoreNode secNode         = findFirstAncestorWithSecurity(node);
        if (secNode.isRootNode())
        {
            return getPrivSetAtRoot();
        }
        //is used in case of exceptions so let's instantiate it here
        Boolean ignoreAbove = null;

        PrivilegeSet locPrivs;
        synchronized (lockCache)
        {
            locPrivs = new PrivilegeSet();
            //compute what this user has at this location
            try {
                final CoreNode tildeSec = secNode.getChild(RefName.SECURITY);
                locPrivs = computePrivilegesHelper(tildeSec);
                final CoreBooleanNode ignNode = (CoreBooleanNode) tildeSec.getChild(RefName.IGNORE_ABOVE_SECURITY);
                ignoreAbove = ignNode.getValue();
            } catch (CoreNotFoundException e) {
                final String msg = "Error while computing operator privileges at location " +node.getFullPath();
                if (trace.on) {
                    trace.error(msg,e);
                }
                node.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + e.getMessage());
            } catch (CJDataValueException e) {
                final String msg = "Failed to determine if privileges should be inherited at location " +
                                   node.getFullPath();
                if (trace.on) {
                    trace.error(msg, e);
                }
                node.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + e.getMessage());
            }

            //take only what's system wide if the node's ignore above flag is on
            if (ignoreAbove != null && ignoreAbove == Boolean.TRUE) {
                locPrivs.augmentPrivilegeSet(systemPrivs);
                privCache.put(secNode.getDbidObject(), locPrivs);
            } else {
                // secNode is not the root here, so getParent is always available. The ancestor's
                // set is recomputed on each call instead of being read from privCache.
                CoreNode ancestralSecNode = findFirstAncestorWithSecurity(secNode.getParent());
                PrivilegeSet ancestralPrivs = computePrivilegesForNode(ancestralSecNode);
                locPrivs.augmentPrivilegeSet(ancestralPrivs);
                privCache.put(secNode.getDbidObject(), locPrivs);
            }
        }
        return locPrivs;
    }

    /**
     * A security entry applies when its operator reference targets this operator's own node, or a
     * group whose full path is in groups. Group matching compares full paths, because groups
     * stores paths rather than nodes.
     */
    private PrivilegeSet computePrivilegesHelper(CoreNode tildeSec)
    {
        final PrivilegeSet locPrivs = new PrivilegeSet();
        try
        {
            final List sets = tildeSec.getChild("sets").getChildren();

            for (Iterator it = sets.iterator(); it.hasNext();) {
                CoreNode set = (CoreNode) it.next();

                try {
                    // target of the set's operator reference child
                    final CoreNode opNode = set.getChildByType((short) 3).getCoreNodeAttribute(CoreNode.TARGET);

                    // if it's for me, or a group my name is there take it.
                    if (opNode.getDbid() == dbid) {
                           // if in my names add to locPrivs
                        findPrivileges(set, locPrivs, false);
                    } else {
                        for (Iterator anIt = groups.iterator(); anIt.hasNext();) {
                            String gPath = (String) anIt.next();
                            if (gPath.equals(opNode.getFullPath())) {
                                // If the path matches, the same set's privileges are merged. The
                                // loop does not stop, but merging the same set again adds nothing
                                // new.
                                findPrivileges(set, locPrivs, false);
                            }
                        }
                    }
                } catch (CoreNotFoundException ex) {
                    // A set that was just created may not have its references in place yet, so the
                    // failure is skipped without logging.
                    if (set.getNewlyCreated()) {
                        //ignore - because consistency will eventually catch up with us
                        continue;
                    }
                    final String msg = "Error computing privileges at " +set.getFullPath()+ ": ";
                    if (trace.on)
                        trace.error(msg, ex);
                    tildeSec.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + ex.getMessage());
                }
            }
        } catch (CoreNotFoundException e) {
            final String msg = "Database integrity error: didn't find expected child 'sets' at "+tildeSec.getFullPath();
            if (trace.on) {
                trace.error(msg,e);
            }
            tildeSec.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg + e.getMessage());
        }
        return locPrivs;
    }

    /**
     * Adds every role under set's "roles" child into locPrivs. When initialize is true, it also
     * merges each role into systemPrivs. A role reference that does not resolve adds an empty set,
     * so bad configuration data reduces privileges rather than failing.
     */
    private void findPrivileges(CoreNode set, PrivilegeSet locPrivs, boolean initialize) throws CoreNotFoundException {
        final List roles = set.getChild("roles").getChildren();
        for (Iterator myIter = roles.iterator(); myIter.hasNext();) {
            CoreNode roleDef = null;
            try {
                roleDef = ((CoreNode) myIter.next()).getCoreNodeAttribute(CoreNode.TARGET);
            } catch (CoreNotFoundException e) {
                //ignore; have to carry on regardless of bad config data
            }
            //if the role is empty add an empty privilege set.
            PrivilegeSet rolePrivs;
            if (roleDef != null) //add the relevant privileges
            {
                rolePrivs = new PrivilegeSet(roleDef);
                if (initialize) {
                    if (systemPrivs == null) {
                        //don't make a permanent instance of rolePrivs
                        systemPrivs = new PrivilegeSet(roleDef);
                    } else {
                        systemPrivs.augmentPrivilegeSet(rolePrivs);
                    }
                }
            } else {
                rolePrivs = new PrivilegeSet();
            }
            locPrivs.augmentPrivilegeSet(rolePrivs);
        }
    }

    /**
     * Keeps track of the number operator login attempts that have
     * failed.  If the limit on failed login attempts is exceeded (which
     * is set in the pass word policy manager) then this method throws an exception
     * @param operatorNode The CoreNode found in operatorlist for the user (if found)
     * @param fromWhere An string which is added to the error message if a failed login occurs (for example in web server
     * this would be the IP address) This aids system admin in identifying the source of possible hacking
     *                  attempt.  Can be null if not available.
     * @throws CJException If failed login attempts exceed the limit.
     */
    private static synchronized void updateFailedLoginAttempts(String loginName, CoreNode operatorNode, String fromWhere) throws CJException {
        // Names are tracked whether or not an operator by that name exists, so unknown names can
        // be locked out too. In that case operatorNode is null and the error is logged through
        // ErrorManager instead.
        LockoutInfo userInfo = (LockoutInfo)failedLogins.get(loginName);

        if (userInfo == null) {
            // First failed login attempt for user
            userInfo = new LockoutInfo();
            failedLogins.put(loginName, userInfo);
        }

        // If user is trying but unable to login, increment number of failed attempts
        final int failedLoginAttempts = userInfo.getLoginAttempts();

        PasswordPolicyManager ppm = PasswordPolicyManager.getInstance();

        // Check for failed login attempts for operator. If greater than the maximum, then lock
        // the user out until the lockout time is expired.
        if (failedLoginAttempts >= ppm.getLockoutThreshhold()) {
            // A non-zero start time is what assertNotLockedOut uses to decide that a lockout is
            // active. While the count stays under the threshold, the start time stays 0.
            userInfo.setLockoutStartTime(CJIO.currentTimeMillis());
            String msg = "User \"" + loginName + "\" has exceeded the allowable number of failed login attempts. Login attempts will not be allowed for "
                        + ppm.getLockoutDuration() + " minute(s).";
            if (fromWhere != null) {
                msg += " Login attempted from: " + fromWhere;
            }
            if (trace.on) {
                trace.error(msg);
            }
            final String[] arguments = new String[]{loginName, CoreProduct.getName()};
            if (operatorNode != null) {
                operatorNode.getSession().logError(ErrorNumber.PASSWORD_LOCKOUT_ENABLED, msg, arguments);
            } else {
                ErrorManager.logError(ErrorNumber.PASSWORD_LOCKOUT_ENABLED, msg, arguments);
            }
            throw new CJException(ErrorNumber.PASSWORD_LOCKOUT_ENABLED, msg, arguments);
        }

        // This is only reached when the threshold was not hit, so a locked-out entry keeps its
        // count until it expires or is cleared.
        userInfo.setLoginAttempts(failedLoginAttempts + 1);
    }
    
    /**
     * Checks to see if a specified operator name is prevented from logining to
     * the system due to exceeding the maximum allowable number of failed login attempts.
     * Note that if the time specified for preventing the logining operator is up
     * then this method returning normally rather than throwing an exception.
     * In other words, this method only throws an exception under the conditions
     * and during the time specified for preventing access to the system.
     * @throws CJException If the user has exceeded the allowable number of failed login attempts
     * and has not waited the required amount of time.
     */
    private static synchronized void assertNotLockedOut(String name) throws CJException {
        LockoutInfo userInfo = (LockoutInfo)failedLogins.get(name);
        if (userInfo != null && userInfo.getLockoutStartTime() > 0) {
            // Check if operator has exceeded login limit
            final long timeLeft = PasswordPolicyManager.getInstance().getLockoutDuration() -
                            (CJIO.currentTimeMillis() - userInfo.getLockoutStartTime())/(60*1000);  // Convert milliseconds to minutes
            // If the user has not waited the specified number of minutes then prevent this user
            // from logining to the system.
            if (timeLeft > 0) {
                String msg = "User " + name + " attempted to login but has exceeded the allowable number of failed login attempts for the system. "
                        + "Login attempts will not be allowed for " + timeLeft + " more minute(s).";
                if (trace.on) {
                    trace.error(msg);
                }
                final String[] arguments = new String[]{name, CoreProduct.getName()};
                throw new CJException(ErrorNumber.PASSWORD_LOCKOUT_ENABLED, msg, arguments);
            } else {
                // Lockout time is up. Remove operator's login lockout
                failedLogins.remove(name);
            }
        }
    }

    // Maps operator name to LockoutInfo objects
    private static final Map failedLogins = Collections.synchronizedMap(new HashMap());

    /**
     * Per-name failure state, stored in failedLogins. A lockoutStartTime of 0 means the name is
     * counting failures but is not locked out.
     */
    private static class LockoutInfo {
        private int loginAttempts = 1;
        private long lockoutStartTime = 0;

        public LockoutInfo() {
        }

        public void setLockoutStartTime(long time) {
            this.lockoutStartTime = time;
        }

        public long getLockoutStartTime() {
            return lockoutStartTime;
        }

        public void setLoginAttempts(int attempts) {
            this.loginAttempts = attempts;
        }

        public int getLoginAttempts() {
            return loginAttempts;
        }
    }


}
