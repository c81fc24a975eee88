/*
 * Snapshots an operator group from the config tree, keeping its reference name, display names,
 * members and role names, and writes it back either by replacing the group (paste) or by
 * reconciling an existing group (sync). copy and fromXmlElement fill the snapshot, and
 * toXmlElement emits it. paste and sync both work under /trees/config/operator_groups and share
 * createOperatorGroup, addMembers and assignRole. Members are stored as a name plus a group flag:
 * nested groups by reference name, operators by their KEY attribute. Operators or roles that
 * cannot be found while adding are reported to the context as problems and skipped, so the rest of
 * the group is still written.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyOperatorGroup extends ProxyObject
{
    @Override
    public int getTreeType()
    {
        return TreeType.CFG;
    }

    private static final CJTrace trace = new CJTrace(ProxyOperatorGroup.class);

    private String referenceName;
    protected DisplayNames dispNames;
    private List/*<MemberInfo>*/ members;
    private List/*<String>*/ roles;

    /**
     * Each child of members and roles is a reference node whose TARGET attribute points at the
     * real operator, group or role. A missing members or roles child becomes a CopyException.
     */
    @Override
    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException
    {
        referenceName = target.getReferenceName();

        dispNames = DisplayNames.copy(context, target);

        try
        {
            List memberNodes = target.getChild("members").getChildren();
            members = new ArrayList(memberNodes.size());
            Iterator it = memberNodes.iterator();
            while (it.hasNext())
            {
                CoreNode member = ((CoreNode)it.next()).getCoreNodeAttribute(CoreNode.TARGET);
                ProxyOperatorGroup.MemberInfo info;
                // A target whose parent is operator_groups is a nested group and is recorded by
                // reference name. Anything else is recorded by its KEY attribute, which is how
                // addMembers looks operators up again.
                if (member.getParent().getReferenceName().equals("operator_groups"))
                    info = new ProxyOperatorGroup.MemberInfo(member.getReferenceName(), true);
                else
                    info = new ProxyOperatorGroup.MemberInfo(member.getAttribute(CoreNode.KEY), false);

                members.add(info);
            }

            List roleNodes = target.getChild("roles").getChildren();
            roles = new ArrayList(roleNodes.size());
            Iterator it2 = roleNodes.iterator();
            while (it2.hasNext())
            {
                CoreNode role = ((CoreNode)it2.next()).getCoreNodeAttribute(CoreNode.TARGET);
                roles.add(role.getReferenceName());
            }
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException(e.getMessage());
        }
    }

    /**
     * An existing group with the same name is deleted and rebuilt, keeping its sort position. The
     * "everybody" group is the exception: its node is reused in place, and createOperatorGroup
     * then skips re-adding members.
     */
    @Override
    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException
    {
        // The parent passed in is replaced, so groups always land under the fixed operator_groups
        // node.
        parent = parent.getSession().getExpectedNode("/trees/config/operator_groups");
        boolean updateGroupInPlace = false;

        if (referenceName.equals("everybody"))
            updateGroupInPlace = true;

        // -1 means no previous group was deleted; createOperatorGroup sets the sort only when this
        // holds a real value.
        int oldSort = -1;
        if (parent.hasChild(referenceName))
        {
            try
            {
                CoreNode old = parent.getChild(referenceName);
                if (!updateGroupInPlace)
                {
                    oldSort = old.getSort();
                    old.delete();
                }
            }
            catch (CoreDatabaseException e)
            {
                throw new PasteException("Exception clearing old operator group: " + e.getMessage());
            }
        }

        createOperatorGroup(updateGroupInPlace, parent, oldSort, context);
    }

    /**
     * Picks the node (the existing child when updating in place, otherwise a new child), then
     * applies display names, members (only when not in place), roles and, under sync, an audit
     * entry. A role missing from /trees/config/roles is reported as ROLE_NOT_FOUND and the loop
     * moves on to the next role.
     */
    private void createOperatorGroup(boolean updateGroupInPlace, CoreNode parent, int oldSort, PasteContextImpl context) throws PasteException
    {
        CoreNode targetNode = null;

        try
        {
            // In-place mode needs the child to exist. If "everybody" is absent, the lookup failure
            // surfaces as a PasteException.
            if (updateGroupInPlace)
                targetNode = parent.getExpectedChild(referenceName);
        else
            targetNode = parent.createNewChild(referenceName);
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException("Cannot create new operator group: " + e.getMessage());
        }

        if (oldSort != -1)
            targetNode.setSort(oldSort);
        dispNames.paste(context, targetNode);
        CoreNode operatorBase = null;
        CoreNode membersBase = null;
        CoreNode configRolesBase = null;
        CoreNode rolesBase = null;
        try
        {
            // Operators are looked up under operatorlist and roles under /trees/config/roles. Both
            // paths are evaluated from the target node's tree.
            operatorBase = targetNode.evalToNode("/trees/config/operators/operatorlist");
            membersBase = targetNode.getChild("members");
            configRolesBase = targetNode.evalToNode("/trees/config/roles");
            rolesBase = targetNode.getChild("roles");
        }
        catch (CoreExpressionException e)
        {
            throw new PasteException(e.getMessage());
        }
        catch (CoreNotFoundException e)
        {
            throw new PasteException(e.getMessage());
        }

        if (!updateGroupInPlace)
            addMembers(members, operatorBase, membersBase, context, targetNode);

        Iterator it = roles.iterator();
        while (it.hasNext())
        {
            String roleName = (String)it.next();

            try
            {
                assignRole(roleName, rolesBase, configRolesBase);
            }
            catch (CoreNotFoundException e)
            {
                String msg = "Role " + roleName + " not assigned to operator group because it does not exist.";
                context.problemFound(ProxyConflictConstant.ROLE_NOT_FOUND, targetNode, msg);
            }
        }

        // Only sync contexts record an audit entry; a plain paste records none.
        if (context instanceof SyncContextImpl)
            ((SyncContextImpl)context).auditChange("Added new operator group " + referenceName, targetNode);
    }

    /**
     * For each member, creates a child of membersBase named after the member and points its TARGET
     * at the operator or group. Groups are referenced by a path string to operator_groups/<name>,
     * so their existence is not checked here. A KEY with no matching operator raises
     * CoreNotFoundException, which is reported as OPERATOR_OR_GROUP_NOT_FOUND before moving on to
     * the next member.
     */
    private void addMembers(List/*<MemberInfo>*/ membersList, CoreNode operatorBase, CoreNode membersBase, PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        Iterator it = membersList.iterator();
        while (it.hasNext())
        {
            MemberInfo info = (MemberInfo)it.next();

            try
            {
                CoreNode operator = null;
                // The operator lookup runs before createNewChild, so a missing operator leaves no
                // reference child behind.
                if (!info.isGroup)
                    operator = operatorBase.getChildByAttribute(CoreNode.KEY, info.user);
                CoreNode memberRef = membersBase.createNewChild(info.user);
                if (info.isGroup)
                {
                    try
                    {
                        memberRef.setAttribute(CoreNode.TARGET, "/trees/config/operator_groups/" + info.user);
                    }
                    catch (CJDataValueException e)
                    {
                        throw new PasteException(e.getMessage());
                    }
                } else
                    memberRef.setCoreNodeAttribute(CoreNode.TARGET, operator);
            }
            catch (CoreNotFoundException e)
            {
                String msg = "Operator " + info.user + " not added to group because it doesn't exist.";
                context.problemFound(ProxyConflictConstant.OPERATOR_OR_GROUP_NOT_FOUND, targetNode, msg);
            }
        }
    }

    /**
     * Finds the live group with this snapshot's reference name under operator_groups.
     */
    @Override
    protected CoreNode getAssociatedCoreNode(CoreDataSession session) throws CoreNotFoundException
    {
        return session.getExpectedNode("/trees/config/operator_groups").getChild(referenceName);
    }

    /**
     * An existing group is reconciled in place. Otherwise it is created just as paste creates a
     * new group, with no sort to restore.
     */
    @Override
    protected void sync(SyncContextImpl context, CoreNode parent) throws PasteException
    {
        parent = parent.getSession().getExpectedNode("/trees/config/operator_groups");
        CoreNode operatorBase = parent.getSession().getExpectedNode("/trees/config/operators/operatorlist");
        if (parent.hasChild(referenceName))
            updateOperatorGroup(parent, operatorBase, context);
        else
            createOperatorGroup(false, parent, -1, context);
    }

    /**
     * Reconciles roles, then members. Each existing reference is kept if the snapshot lists it
     * (and that entry is removed from the list), or deleted if not; whatever is left in the list
     * is then added. Example: existing roles A and B, snapshot roles B and C: A's reference is
     * deleted, B is kept and dropped from the list, and C is assigned. Members of "everybody",
     * matched in any case, are left untouched.
     */
    private void updateOperatorGroup(CoreNode parent, CoreNode operatorBase, SyncContextImpl context) throws PasteException
    {
        try
        {
            CoreNode group = parent.getChild(referenceName);
            CoreNode rolesAssignmentPoint = group.getExpectedChild("roles");
            CoreNode configRolesBase = group.getSession().getExpectedNode("/trees/config/roles");

            List oldRoles;
            // newRoles is the roles field itself, so the removals below shrink this snapshot's own
            // list.
            List newRoles = roles;
            oldRoles = rolesAssignmentPoint.getChildren();
            Iterator oldRolesIter = oldRoles.iterator();
            while (oldRolesIter.hasNext())
            {
                CoreNode oldRef = (CoreNode)oldRolesIter.next();
                CoreNode oldRole = oldRef.getCoreNodeAttribute(CoreNode.TARGET);
                resolveExistingRole(oldRef, oldRole, newRoles);
            }
            // Unlike the create path, a missing role is not caught per role here, so it ends the
            // whole update.
            assignNewRoles(newRoles, rolesAssignmentPoint, configRolesBase);

            if (!referenceName.equalsIgnoreCase("everybody"))
            {
                CoreNode membersBase = group.getExpectedChild("members");
                List oldMembers = membersBase.getChildren();
                // Same aliasing as roles: matched members are removed from the members field.
                List newMembers = members;

                Iterator oldMembersIter = oldMembers.iterator();
                while (oldMembersIter.hasNext())
                {
                    CoreNode refNode = (CoreNode)oldMembersIter.next();
                    resolveExistingMember(refNode, newMembers);
                }
                addMembers(newMembers, operatorBase, membersBase, context, group);
            }
            context.auditChange("Updated operator group " + referenceName, group);
        }
        catch (CJException e)
        {
            String msg = "Error synchronizing operator group: ";
            trace.error(msg, e);
            throw new PasteException(msg + e.getMessage(), e);
        }
    }

    /**
     * Classifies the referenced node and derives its id the same way copy does: reference name for
     * groups, KEY for operators. It then looks for an entry with the same group flag and a
     * case-insensitively equal name. A match is removed from newMembers so addMembers will not
     * recreate it; if nothing matches, the old reference is deleted.
     */
    private void resolveExistingMember(CoreNode oldRef, List newMembers) throws CoreNotFoundException, CoreDatabaseException
    {
        CoreNode member = oldRef.getCoreNodeAttribute(CoreNode.TARGET);
        // node type 16 is an operator; anything else is treated as a group
        boolean isGroup = member.getNodeType() != 16;
        String idString = member.getReferenceName();
        if (!isGroup)
            idString = member.getAttribute(CoreNode.KEY);

        Iterator it = newMembers.iterator();
        while (it.hasNext())
        {
            MemberInfo info = (MemberInfo)it.next();

            if ((isGroup == info.isGroup) &&
                (info.user.equalsIgnoreCase(idString)))
            {
                it.remove();
                return;
            }
        }
        // we get here only if old ref is not in the new list, so remove it
        oldRef.delete();
    }

    /**
     * Matching uses List.contains, so names must be equal including case. A match removes one
     * occurrence from newRoles.
     */
    private void resolveExistingRole(CoreNode oldRef, CoreNode oldRole, List newRoles) throws CoreDatabaseException
    {
        String oldRoleName = oldRole.getReferenceName();

        if (newRoles.contains(oldRoleName))
            newRoles.remove(oldRoleName);
        else
            oldRef.delete();
    }

    private void assignNewRoles(List newRoles, CoreNode rolesAssignmentPoint, CoreNode configRolesBase) throws CoreNotFoundException
    {
        Iterator newRolesIter = newRoles.iterator();
        while (newRolesIter.hasNext())
        {
            String refName = (String)newRolesIter.next();
            assignRole(refName, rolesAssignmentPoint, configRolesBase);
        }
    }

    /**
     * getChild throws before createNewChild when the role is absent, so a failed assignment leaves
     * no empty reference child.
     */
    private void assignRole(String roleName, CoreNode rolesNode, CoreNode configRolesBase) throws CoreNotFoundException
    {
        CoreNode role = configRolesBase.getChild(roleName);
        CoreNode roleRef = rolesNode.createNewChild();
        roleRef.setCoreNodeAttribute(CoreNode.TARGET, role);
    }

    static final String[] xmlElementNames = new String[] {"OPERATOR-GROUP"};
    @Override
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    /**
     * Writes the reference-name attribute and display names, then one OPERATOR element per member
     * (text is the name, plus an is-group attribute) and one ROLE element per role. fromXmlElement
     * reads back these same names.
     */
    @Override
    protected void toXmlElement(Element elem)
    {
        super.toXmlElement(elem);
        elem.setAttribute("reference-name", referenceName);

        dispNames.toXmlElement(elem);

        Iterator it = members.iterator();
        while (it.hasNext())
        {
            MemberInfo info = (MemberInfo)it.next();

            Element memberElem = JDomHelper.addChildWithText(elem, "OPERATOR", info.user);
            memberElem.setAttribute("is-group", Boolean.toString(info.isGroup));
        }
        Iterator it2 = roles.iterator();
        while (it2.hasNext())
        {
            String roleName = (String)it2.next();
            JDomHelper.addChildWithText(elem, "ROLE", roleName);
        }
    }

    /**
     * Text is trimmed. Boolean.valueOf treats an absent is-group attribute, or any value other
     * than "true" in any case, as false.
     */
    @Override
    protected void fromXmlElement(final Element elem) throws XMLInputException
    {
        super.fromXmlElement(elem);

        referenceName = elem.getAttributeValue("reference-name");
        dispNames = DisplayNames.fromXmlElement(elem);

        List operatorElems = elem.getChildren("OPERATOR");
        members = new ArrayList(operatorElems.size());
        Iterator it = operatorElems.iterator();
        while(it.hasNext())
        {
            Element memberElem = (Element)it.next();
            String userName = memberElem.getTextTrim();
            boolean isGroup = Boolean.valueOf(memberElem.getAttributeValue("is-group"));
            members.add(new MemberInfo(userName, isGroup));
        }

        List roleElems = elem.getChildren("ROLE");
        roles = new ArrayList(roleElems.size());
        Iterator it2 = roleElems.iterator();
        while(it2.hasNext())
        {
            Element roleElem = (Element)it2.next();
            String roleName = roleElem.getTextTrim();
            roles.add(roleName);
        }
    }

    /**
     * equals compares the exact name and the group flag, and hashCode uses only the name, which
     * stays consistent with equals. The sync matching compares names without case and does not go
     * through equals.
     */
    private class MemberInfo
    {
        private String user;
        private boolean isGroup;

        private MemberInfo(String user, boolean isGroup)
        {
            this.user = user;
            this.isGroup = isGroup;
        }

        @Override
        public int hashCode()
        {
            return user.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof ProxyOperatorGroup.MemberInfo))
                return false;

            MemberInfo convert = (MemberInfo)obj;
            return (convert.user.equals(user)) && (convert.isGroup == (isGroup));
        }
    }
}
