package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *
 * This class provides static methods to return various bits
 * of operator group membership information.
 *
 */

public class OperatorGroup {
    /**
     * The group with this reference name holds every operator in the operator list instead of
     * reading its own members.
     */
    private static final String EVERYBODY = "everybody";

    /**
     * Both maps are built together, lazily, and are cleared together by reset; all access goes
     * through synchronized methods.
     */
    private static Map operatorMembershipMap;
    private static Map groupMembershipMap;

    private OperatorGroup() {
    }

    /**
     * This method forces this class to rebuild it's information
     * about the group hierarchy and what group contain what.
     */
    public static synchronized void reset() {
        operatorMembershipMap = null;
        groupMembershipMap = null;
    }

    /**
     * This method returns a set of operator "keys" for all users
     * in the specified group. The keys are the key values for the
     * operator nodes under Trees,Config,Operators,Operators.
     *
     * This method will return all operators that created users
     * belong to directly or indirectly. For example, if you pass
     * in a group called admin, you could expect a return value
     * containing the keys for operators bob,jane, and sally, if
     * the admin group is populated as follows:
     *
     * admin
     *     members
     *         operators
     *              bob
     *         groups
     *              super
     *                  members
     *                      operators
     *                          jane
     *                          sally
     *
     * @param groupRefName - the name of the security group
     * @return an unmodifiable set of operator keys (java.lang.String)
     */
    public static synchronized Set getMembersOfTypeOperator(String groupRefName) {
        if (operatorMembershipMap == null)
            populateMap();

        Set set = (Set) operatorMembershipMap.get(groupRefName);
        if (set == null)
            return Collections.EMPTY_SET;
        else
            return Collections.unmodifiableSet(set);
    }

    /**
     * This method returns a set of security group reference names for those groups
     * which are members of the referenced group, directly or through nested groups.
     *
     * @param groupRefName - the name of the security group
     * @return an unmodifiable set of group members (java.lang.String)
     */
    public static synchronized Set getMembersOfTypeGroup(String groupRefName) {
        if (groupMembershipMap == null)
            populateMap();

        Set set = (Set) groupMembershipMap.get(groupRefName);

        if (set == null)
            return Collections.EMPTY_SET;
        else
            return Collections.unmodifiableSet(set);
    }

    /**
     * This method returns a set of security group reference names that when resolved as per
     * getMembersOfTypeOperator(), would contain the named operator. This is a reverse lookup.
     *
     * Using the same structure as that described for getMembersOfTypeOperator(), a call to
     * getGroupsContainingMember for Jane would return a set containing the keys for the
     * admin, super and everybody groups.
     *
     * @param opKey - key of the operator entry.
     * @return a set of Strings referenceName for the matching groups.
     */
    public static synchronized Set getGroupsContainingMember(String opKey) {
        // Reverse lookup scans every group; "everybody" matches any listed operator key.
        if (operatorMembershipMap == null)
            populateMap();

        Set rval = new TreeSet();
        for (Iterator iterator = operatorMembershipMap.keySet().iterator(); iterator.hasNext();) {
            String groupKey = (String) iterator.next();

            Set memberSet = (Set) operatorMembershipMap.get(groupKey);
            if (memberSet != null && memberSet.contains(opKey)) {
                rval.add(groupKey);
            }
        }
        return Collections.unmodifiableSet(rval);
    }

    /**
     * After a database error the maps stay partly filled and are not rebuilt until reset is
     * called.
     */
    private static void populateMap() {

        CoreDataSession session = null;
        try {
            operatorMembershipMap = new HashMap();
            groupMembershipMap = new HashMap();

            session = CoreDataSession.open();

            List groups = session.getExpectedNode("/trees/config/operator_groups").getChildren();

            for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
                CoreNode groupNode = (CoreNode) iterator.next();
                populateGroup(groupNode);
            }

        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Cannote populate operator group membership map", e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    private static void populateGroup(CoreNode group) {
        String groupKey = group.getReferenceName();

        // A group is filled once; the key also acts as a visited mark while the recursion runs.
        if (operatorMembershipMap.containsKey(groupKey))
            return;

        Set opMemberSet = new TreeSet();
        Set groupMemberSet = new TreeSet();

        // The empty placeholder stops a cycle from recursing forever. A group met again mid-cycle
        // gives empty sets, so members reached only through a cycle can be left out.
        operatorMembershipMap.put(groupKey, Collections.EMPTY_SET); // fake a reference in case we run across circularities
        groupMembershipMap.put(groupKey, Collections.EMPTY_SET); // fake a reference in case we run across circularities

        if (groupKey.equals(EVERYBODY)) {
            List operators = group.getSession().getExpectedNode("/trees/config/operators/operatorlist").getChildren();

            for (Iterator iterator = operators.iterator(); iterator.hasNext();) {
                CoreNode opNode = (CoreNode) iterator.next();

                opMemberSet.add(opNode.getAttribute(CoreNode.KEY));
            }
        } else {
            List members = group.getExpectedChild("members").getChildren();

            for (Iterator iterator = members.iterator(); iterator.hasNext();) {
                CoreNode memberRef = (CoreNode) iterator.next();
                CoreNode member = null;
                try {
                    // A member reference whose target is missing is skipped.
                    member = memberRef.getCoreNodeAttribute(CoreNode.TARGET);
                } catch (CoreNotFoundException e) {
                    continue;
                }

                // Node type 16 is taken as an operator; any other target is treated as a nested
                // group and merged in recursively.
                if (member.getNodeType() == 16) {
                    opMemberSet.add(member.getAttribute(CoreNode.KEY));
                } else {
                    String testKey = member.getReferenceName();

                    groupMemberSet.add(testKey);

                    if (operatorMembershipMap.containsKey(testKey)) {
                        Set addMembers = (Set) operatorMembershipMap.get(testKey);
                        opMemberSet.addAll(addMembers);

                        Set addGroupMembers = (Set) groupMembershipMap.get(testKey);
                        groupMemberSet.addAll(addGroupMembers);
                    } else {
                        populateGroup(member);
                        Set addMembers = (Set) operatorMembershipMap.get(testKey);
                        opMemberSet.addAll(addMembers);

                        Set addGroupMembers = (Set) groupMembershipMap.get(testKey);
                        groupMemberSet.addAll(addGroupMembers);
                    }
                }

            }
        }

        // Replaces the placeholder only once all nested groups are done.
        operatorMembershipMap.put(groupKey, opMemberSet);
        groupMembershipMap.put(groupKey, groupMemberSet);
    }
}
