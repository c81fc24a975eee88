package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Upgrade task that rebuilds each operator's preferences, report directory and role references,
 * then rebuilds every role from the core role definition with its privileges carried over.
 */
public class UpgradeOperators implements UpgradeTask
{
    private static final CJTrace trace = new CJTrace(UpgradeOperators.class);

    private static final String PAR_LIST = "parameter_list";
    private static final String OLD = "_old";

    /**
     * Runs in two phases, operators then roles; a failure in the operator phase logs once and
     * returns, so the roles phase is then skipped entirely.
     */
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        UpgradeProgressReporter reporter = ctx.getReporter();

        reporter.reportMessage("Upgrading operators...");

        try
        {
            CoreNode opListNode = locationNode.getChild("operatorlist");
            List operators = opListNode.getChildren();

            for (Iterator it = operators.iterator(); it.hasNext();)
            {
                CoreNode operator = (CoreNode) it.next();

                // Preferences go first; upgradePreference throws if an operator lacks a
                // "preferences" or "uisettings" child, which aborts the whole operator phase.
                upgradePreference(operator);
                fixUpReportPreferences(operator);

                //  Mark the operator as an oper so the sweeper will know to sweep it.
                operator.setAttribute(CoreNode.PRE_DELETE, "oper");

                CoreNode rolesNode = operator.getChild("roles");
                rolesNode.setAttribute(CoreNode.DEFINITION, "/defs/core/rolelist");

                //  We don't need any localized display names attributes. The value
                //  will have been set for an individual extension
                for (Iterator attrIt = rolesNode.getAttributes().iterator(); attrIt.hasNext();)
                {
                    NodeAttribute attribute = (NodeAttribute) attrIt.next();
                    // Only extended instances of DISPLAY_NAME are cleared; the base display name
                    // attribute itself is left on the roles node.
                    if (attribute.isExtendedInstance() && attribute.getBaseAttribute()== CoreNode.DISPLAY_NAME)
                        rolesNode.clearAttribute(attribute);
                }

                //  For each role, create a new child targeting the associated role definition,
                //  then drop the old one.
                List roles = rolesNode.getChildren();
                // New role children are created on rolesNode while iterating its earlier child
                // list; the loop depends on that list not picking up the new children.
                for (Iterator iter = roles.iterator(); iter.hasNext();)
                {
                    CoreNode opRole = (CoreNode) iter.next();

                    CoreNode roleDefNode = null;

                    try
                    {
                        roleDefNode = opRole.getCoreNodeAttribute(CoreNode.DEFINITION);
                    }
                    catch (CoreNotFoundException e)
                    {
                        if (trace.general)
                            trace.info("Found abandoned reference to non-existing role for operator " + operator.getReferenceName());
                    }

                    // A role whose definition cannot be resolved is still deleted below, so the
                    // operator simply loses that role instead of keeping a dangling reference.
                    if (roleDefNode != null)
                    {
                        CoreNode myRole = rolesNode.createNewChild();
                        myRole.setAttribute(CoreNode.TARGET, roleDefNode.getFullPath());
                    }

                    opRole.delete();
                }
            }
        }
        catch (CJException e)
        {
            String msg = "FATAL ERROR: Cannot upgrade operators. ";
            if (trace.general)
                trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
            return;
        }

        //  Now the roles:
        try
        {
            // Roles are rebuilt by cloning the core role template under a "_temp" name, filling
            // it, deleting the old role, then taking over the old reference name.
            CoreNode rolesNode = locationNode.evalToNode("$cfg/roles");

            CoreNode cloneSource = locationNode.getSession().getExpectedNode("/defs/core/roles/role");

            // Makes the explanatory header print once, before the first role listed as losing
            // privilege 201.
            boolean firstWarning = true;

            List myRoles = rolesNode.getChildren();
            for (Iterator it = myRoles.iterator(); it.hasNext();)
            {
                CoreNode role = (CoreNode) it.next();

                String refName = role.getReferenceName();
                //
                //  Clone the new role...
                //
                CoreNode newRole = cloneSource.clone(rolesNode, refName + "_temp");

                //  For the __new__ privileges, these all start out checked, except for the
                //  user management privilege, which is only checked for administrator, then below:
                CoreNode privListNode = newRole.getChild("privilegelist");
                addNewPrivilege(privListNode, "view_geo_tree", PrivilegeSet.VIEW_GEO_TREE);
                addNewPrivilege(privListNode, "view_net_tree", PrivilegeSet.VIEW_NET_TREE);
                addNewPrivilege(privListNode, "view_grp_tree", PrivilegeSet.VIEW_GRP_TREE);
                addNewPrivilege(privListNode, "view_events", PrivilegeSet.VIEW_EVENTS);

                //  For each privilege in the old role, clone it into the new one.
                List rolePrivList = role.getChildren();
                for (Iterator privIter = rolePrivList.iterator(); privIter.hasNext();)
                {
                    CoreNode privNode = (CoreNode) privIter.next();
                    // Each old privilege is matched by its integer KEY, not by its name.
                    int privKey = privNode.getIntAttribute(CoreNode.KEY);

                    //  Privileges 201, 105 and 5 are not carried over.
                    if (privKey == PrivilegeSet.FUNC_MAINTAIN_SECURITY || privKey == PrivilegeSet.EDIT_ADMINISTRATOR_ONLY || privKey == PrivilegeSet.VIEW_ADMINISTRATOR_ONLY)
                    {
                        // Administrator also loses 201 but is not reported; fixUpAdministratorRole
                        // re-adds its privileges by name instead.
                        if (privKey == PrivilegeSet.FUNC_MAINTAIN_SECURITY &&
                            !refName.equals("administrator"))
                        {
                            if (firstWarning)
                            {
                                firstWarning = false;
                                ctx.getReporter().reportMessage("The roles listed below had the " +
                                                                "Maintain Operators and Roles privilege removed.", Color.BLUE);
                            }
                            ctx.getReporter().reportMessage("    " + role.getDisplayName(), Color.BLUE);
                        }
                        continue;
                    }

                    //  Watch for renamed privileges.
                    if (privKey == PrivilegeSet.FUNC_ACKNOWLEDGE_NONCRITICAL_ALARMS)
                    {
                        addNewPrivilege(privListNode, "func_ack_noncritical_alarms", PrivilegeSet.FUNC_ACKNOWLEDGE_NONCRITICAL_ALARMS);
                        addNewPrivilege(privListNode, "func_force_noncritical_alarms", PrivilegeSet.FUNC_FORCE_NONCRITICAL_ALARMS);
                        continue;
                    }
                    else if (privKey == PrivilegeSet.FUNC_ACKNOWLEDGE_CRITICAL_ALARMS)
                    {
                        addNewPrivilege(privListNode, "func_ack_critical_alarms", PrivilegeSet.FUNC_ACKNOWLEDGE_CRITICAL_ALARMS);
                        addNewPrivilege(privListNode, "func_force_critical_alarms", PrivilegeSet.FUNC_FORCE_CRITICAL_ALARMS);
                        continue;
                    }

                    //  Everything else just clones
                    privNode.clone(privListNode);
                    privNode.delete();
                }

                //  Copy all the localized display names, too.
                List dispNames = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);

                for (Iterator nameIter = dispNames.iterator(); nameIter.hasNext();)
                {
                    NodeAttribute name = (NodeAttribute) nameIter.next();
                    if (role.hasAttribute(name))
                        newRole.setAttribute(name, role.getAttribute(name));
                }

                // Runs after all carried-over privileges exist, because it checks for the ack and
                // delete pairs by name.
                upgradeAlarmPrivileges(privListNode);

                if (refName.equals("administrator"))
                    fixUpAdministratorRole(privListNode);

                // Old role must be deleted before the rename so that refName is free for the new
                // node.
                role.delete();   // Get rid of the old "fix-me" node...
                newRole.setReferenceName(refName);  // And make the new one permanent

                // "default" is renamed to "standard" after it first takes its old name.
                if (refName.equals("default"))
                    newRole.setReferenceName("standard");
            }
        }
        catch (CJException e)
        {
            String msg = "FATAL ERROR:Cannot upgrade roles. ";
            if(trace.general)
                trace.error(msg, e);
            ctx.getSession().logError(ErrorNumber.UNKNOWN, msg, e);
            return;
        }
    }

    /**
     * Resets the view and edit privileges on an existing reports directory to the template's, and
     * re-creates each type 35 report as a type 4 report that keeps the old parameter list.
     */
    private void fixUpReportPreferences(CoreNode operator)
        throws CoreDatabaseException, CJDataValueException, CoreIllegalOperationException
    {
        CoreNode cloneSrc = operator.getSession().getExpectedNode("/defs/core/operatorlist/operator/reports");
        if (operator.hasChild("reports"))
        {
            //  First off, if reports _does_ exist, we need to alter it
            try
            {
                CoreNode dirNode = operator.getChild("reports");
                dirNode.setAttribute(CoreNode.PRIV_VIEW, cloneSrc.getAttribute(CoreNode.PRIV_VIEW));
                dirNode.setAttribute(CoreNode.PRIV_EDIT, cloneSrc.getAttribute(CoreNode.PRIV_EDIT));

                List reports = dirNode.getChildrenByType((short) 35);
                for (Iterator reportIter=reports.iterator(); reportIter.hasNext();)
                {
                    CoreNode report = (CoreNode)reportIter.next();
                    String myRefName = report.getReferenceName();
                    // Renaming first frees myRefName so the replacement report can be created
                    // under the same name.
                    report.setReferenceName(myRefName + OLD);

                    //  Steal the parameter_list node
                    CoreNode listNode = report.getChild(PAR_LIST);

                    //  Create it as a new report, then swipe the list.
                    CoreNode newReport = dirNode.createChild((short) 4, myRefName);
                    // The parameter list is moved, not copied, so it survives the delete of the
                    // old report.
                    listNode.setParent(newReport);

                    report.delete();
                }
            }
            catch (CoreNotFoundException e)
            {
                //  If we can't find the reports node, that's okay, too.
            }
        }
        else
            //  If reports didn't exist, we'll just clone it in.
            cloneSrc.clone(operator);
    }

    /**
     * A force privilege is added only when both ack and delete already exist; it is skipped when
     * 207/208 already added it.
     */
    private void upgradeAlarmPrivileges(CoreNode privListNode)
    {
        //  Add the force privileges for critical and non-critical alarms,
        //  but only if the ack and delete privileges were already there.
        if (privListNode.hasChild("func_ack_noncritical_alarms") &&
            privListNode.hasChild("func_delete_noncritical_alarms") &&
            !privListNode.hasChild("func_force_noncritical_alarms"))
            addNewPrivilege(privListNode, "func_force_noncritical_alarms", PrivilegeSet.FUNC_FORCE_NONCRITICAL_ALARMS);
        if (privListNode.hasChild("func_ack_critical_alarms") &&
            privListNode.hasChild("func_delete_critical_alarms") &&
            !privListNode.hasChild("func_force_critical_alarms"))
            addNewPrivilege(privListNode, "func_force_critical_alarms", PrivilegeSet.FUNC_FORCE_CRITICAL_ALARMS);
    }

    /**
     * Grants a fixed list of privileges to the administrator role by name and key, on top of what
     * was carried over.
     */
    private void fixUpAdministratorRole(CoreNode privListNode)
    {
        //  Administrator gets everything, but only what we ask for by name

        addNewPrivilege(privListNode, "func_manual_cmd_fileio", PrivilegeSet.FUNC_MANUAL_CMD_FILEIO);
        addNewPrivilege(privListNode, "func_manual_cmd_adv_field", PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD);
        addNewPrivilege(privListNode, "func_remote_file_management", PrivilegeSet.FUNC_REMOTE_FILE_MANAGEMENT);
        addNewPrivilege(privListNode, "func_remote_data_access", PrivilegeSet.FUNC_REMOTE_DATA_ACCESS);

        addNewPrivilege(privListNode, "view_user_category_1", PrivilegeSet.VIEW_USER_CATEGORY_1);
        addNewPrivilege(privListNode, "view_user_category_2", PrivilegeSet.VIEW_USER_CATEGORY_2);
        addNewPrivilege(privListNode, "view_user_category_3", PrivilegeSet.VIEW_USER_CATEGORY_3);
        addNewPrivilege(privListNode, "view_user_category_4", PrivilegeSet.VIEW_USER_CATEGORY_4);
        addNewPrivilege(privListNode, "view_user_category_5", PrivilegeSet.VIEW_USER_CATEGORY_5);

        addNewPrivilege(privListNode, "edit_area_name", PrivilegeSet.EDIT_AREA_NAME);
        addNewPrivilege(privListNode, "edit_equipment_name", PrivilegeSet.EDIT_EQUIPMENT_NAME);
    }

    /**
     * Creates a type 401 privilege child with the given name and key, always set to "true".
     */
    private void addNewPrivilege(CoreNode parent, String refName, int privKey)
    {
        CoreNode newPriv = parent.createChild((short) 401, refName);
        newPriv.setValueString("true");
        newPriv.setIntAttribute(CoreNode.KEY, privKey);
    }

    /**
     * The old node is renamed first so the clone of the template "preferences" doesn't collide
     * with it.
     */
    private void upgradePreference(CoreNode operator) throws CJException
    {
        //  Mark the old node so that we can use it, but it won't be found in a clone
        CoreNode oldPrefs = operator.getChild("preferences");
        oldPrefs.setReferenceName("preferences_old");

        CoreNode prefsCloneSrc = operator.evalToNode("/defs/core/operatorList/operator/preferences");
        CoreNode newPrefs = prefsCloneSrc.clone(operator);
        CoreNode uiSettings = operator.getChild("uisettings");

        //  Now we try to copy everything we can
        copyOldPreferenceValues(oldPrefs, newPrefs);
        // uisettings is copied second, so any name present in both sources ends up with the
        // uisettings value.
        copyOldPreferenceValues(uiSettings, newPrefs);

        oldPrefs.delete();
        uiSettings.delete();
    }

    /**
     * Only names that already exist in the new preferences are copied; old entries without a match
     * are dropped.
     */
    private void copyOldPreferenceValues(CoreNode oldPrefs, CoreNode newPrefs) throws CoreNotFoundException
    {
        //  To copy the preferences, we iterate the list of old preferences, and look in the new list.
        //  If they're there, the new preference gets the value of the old.
        for (Iterator it = oldPrefs.getChildren().iterator(); it.hasNext();)
        {
            CoreNode oldPref = (CoreNode)it.next();

            if (newPrefs.hasChild(oldPref.getReferenceName()))
            {
                CoreNode newPref = newPrefs.getChild(oldPref.getReferenceName());
                newPref.setValueString(oldPref.getValueString());
            }
        }
    }
}
