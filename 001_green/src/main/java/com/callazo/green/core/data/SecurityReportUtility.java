/*
 * Builds a security report for one operator. Starting at the nearest location with security at or
 * above a given node, it walks up the chain of secured ancestors. The result maps each location's
 * dbid to OperatorSecurityInfo, ordered from the top down. Each entry holds that location's
 * ignore-above flag and a map from role definition node to a string listing the sources that grant
 * it. The operator's groups are looked up once per instance and used both for the root's roles and
 * for matching security sets. The systemwide form adds an entry for the root; the local form stops
 * below the root.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityReportUtility {

    private static final CJTrace trace = new CJTrace(SecurityReportUtility.class);
    private CoreNode operNode;
    /**
     * Filled once in the constructor. It is used to collect root roles and to decide whether a
     * security set's target applies to this operator.
     */
    private Set groups;

    private SecurityReportUtility(CoreNode oper) {
        operNode = oper;
        groups = Operator.findGroups(oper);
    }

       /*
        * Returns the security info for the given operator for all the locations
        * that have security on in the whole system.
        *
        */
    public static LinkedHashMap getSystemwideReportInfo(CoreNode operNode) {
        // The walk starts at the session root, and root roles are included.
        return new SecurityReportUtility(operNode).getReportData(operNode.getSession().getRoot(), true);
    }

    /*
       * Returns the security info for the given operator for all the locations
       * that have security on in the given subtree
       */
    public static LinkedHashMap getLocalReportInfo(CoreNode operNode, CoreNode loc) {
        // With includeRolesAtRoot false, the walk stops at the root without adding an entry for
        // it.
        return new SecurityReportUtility(operNode).getReportData(loc, false);
    }

    private LinkedHashMap getReportData(CoreNode location, boolean includeRolesAtRoot) {
        LinkedHashMap secReportData = new LinkedHashMap();
        // This is the nearest node at or above location that has security, and the recursion
        // starts there.
        CoreNode secNode = Operator.findFirstAncestorWithSecurity(location);
        getReportDataHelper(secNode, secReportData, includeRolesAtRoot);
        return secReportData;
    }

    // if includeRolesAtRoot is true, the map will have one extra entry for the root
    private void getReportDataHelper(CoreNode secNode, Map secReportData,
                                     boolean includeRolesAtRoot) {
        OperatorSecurityInfo locSecurityInfo;
        // The root is the base case; without includeRolesAtRoot it adds nothing and ends the
        // recursion.
        if (secNode.isRootNode()) {
            if (!includeRolesAtRoot) return;
            locSecurityInfo = getSecurityInfoForRoot();
        }
        else {
            // This node's info is computed first but put only after the recursion returns, so
            // ancestors enter the LinkedHashMap first. For example, with root R, secured A, and
            // secured B under A, the order is R (when included), A, B.
            locSecurityInfo = getSecurityInfoForNode(secNode);
            // Lookup a parent
            CoreNode ancestralSecNode = Operator.findFirstAncestorWithSecurity(secNode.getParent());

            getReportDataHelper(ancestralSecNode, secReportData, includeRolesAtRoot);
        }
        // A null info, caused by missing security children, skips this location while its
        // ancestors stay in the map.
        if (locSecurityInfo != null) {
            secReportData.put(secNode.getDbidObject(), locSecurityInfo);
        }
        return;
    }

    private OperatorSecurityInfo getSecurityInfoForRoot() {

        // The root has no security child, so its roles come from the operator and from each of its
        // groups, and its ignore flag is always false.
        Map rolesMap = new HashMap();
        // Collect the roles of the operator and of each of its user groups
        findRolesAndSource(operNode, rolesMap);

        for (Iterator anIt = groups.iterator(); anIt.hasNext();) {
            CoreNode groupNode = (CoreNode)anIt.next();
            findRolesAndSource(groupNode, rolesMap);
        }
        return new OperatorSecurityInfo(false, rolesMap);
    }

    //expects that secNode is not the root so that the root does not have a security node
    private OperatorSecurityInfo getSecurityInfoForNode(CoreNode secNode) {
        Map rolesMap = new HashMap();

        try {
            // A missing security child, or a missing sets child below it, reaches the outer catch,
            // and the method returns null.
            CoreNode tildeSec = secNode.getChild(RefName.SECURITY);
            boolean ignoreAbove = false;
            //check if security is ignored in this location
            try{
                // A missing IGNORE_ABOVE_SECURITY child leaves ignoreAbove false, and processing
                // goes on.
                ignoreAbove = tildeSec.getChild(RefName.IGNORE_ABOVE_SECURITY).getBooleanAttribute(CoreNode.VALUE);
            }catch(CoreNotFoundException e){
                if(trace.general){
                    trace.error("Database Integrity problem: ", e);
                }
            }
            List sets = tildeSec.getChild("sets").getChildren();
            for (Iterator it = sets.iterator(); it.hasNext();) {
                CoreNode set = (CoreNode)it.next();
                try {
                    CoreNode targetNode = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
                    // The operator is matched by reference. Sets aimed at the operator or at any
                    // of its groups add their roles.
                    if (targetNode == operNode || groups.contains(targetNode)) {
                        findRolesAndSource(set, rolesMap);
                    }
                } catch (CoreNotFoundException e) {
                    if(trace.general){
                        trace.error("Database Integrity problem: ", e);
                    }
                }
            }
            return new OperatorSecurityInfo(ignoreAbove, rolesMap);

        } catch(CoreNotFoundException e){
            if(trace.general){
                trace.error("Database Integrity problem: ", e);
            }
        }
        return null;
    }

    private static void findRolesAndSource(CoreNode node, Map rolesMap) {
        try {
            // A node with no roles child adds nothing to the map.
            List roles = node.getChild("roles").getChildren();

            // For security set nodes in the GEO or NET tree, the source is credited to the user
            // group they target rather than to the set.
            if(node.isInTree(TreeType.GEO) || node.isInTree(TreeType.NET)){  //swap out sec. node for user group node
                node = node.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
            }

            // Each source ends with "|" so that several can be joined. A node of type 0x10 gives
            // "oper|", and any other node gives its full path. For example, a role granted by the
            // operator and by group /G ends up as "oper|/G|".
            String source = (node.getNodeType() == 0x10) ? "oper|" : (node.getFullPath()+ "|");
            for (Iterator myIter = roles.iterator(); myIter.hasNext();) {
                try{
                    CoreNode roleDef = ((CoreNode)myIter.next()).getCoreNodeAttribute(CoreNode.TARGET);
                    String value = source;
                    // A source already contained in the stored string is not appended again.
                    if (rolesMap.containsKey(roleDef)) {
                        String oldValue = (String) rolesMap.get(roleDef);
                        if(oldValue.indexOf(source) == -1){
                            value = oldValue + source;
                        }else{
                            value = oldValue;
                        }
                    }
                    rolesMap.put(roleDef, value);
                }catch(CoreNotFoundException e){
                    // A role entry whose target cannot be resolved is skipped, and the other roles
                    // are still added.
                    if(trace.general){
                        trace.error("Database integrity error: " + e.getMessage());
                    }
                }
            }
        } catch(CoreNotFoundException e){
            if(trace.general){
                trace.error("Database integrity error: " + e.getMessage());
            }
        }

   }

   /**
    * Holds one location's report entry. The roles map is kept as passed and returned by getRoles
    * without copying.
    */
   public static class OperatorSecurityInfo {

        private boolean isSecIgnored;
        private Map roles;

        OperatorSecurityInfo(boolean ignoreDomainRoles, Map roles) {
            isSecIgnored = ignoreDomainRoles;
            this.roles = roles;
        }

        public boolean getIsSecIgnored() {
            return isSecIgnored;
        }

        public Map getRoles() {
            return roles;
        }
    }
}
