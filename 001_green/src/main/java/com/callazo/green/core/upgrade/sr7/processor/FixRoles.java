/*
 * Upgrades security roles. The given node's children are role nodes, each holding a
 * "privilegelist" child of privilege nodes identified by their KEY attribute. First, the new
 * alarm-messages-and-actions privilege is granted, with targets chosen from the
 * enablesecuritydomains setting. Then each role has select privileges removed, duplicate keys
 * pruned and reference names reset from a key-to-name table. These three per-role passes run in
 * that order, so the name table only sees keys that survived removal and deduplication.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FixRoles implements Processor {
    private static final CJTrace trace = new CJTrace(FixRoles.class);

    public void execute(CoreNode node) {
        // Check security policy and add new privilege (delegate manage alarms) according to it
        try {

            // Any CJException raised while resolving this setting aborts the upgrade, before any
            // role is touched, with the security-policy message below.
            boolean domainsEnabled = ((CoreBooleanNode) node.evalToNode("/trees/config/system/uisettings/enablesecuritydomains")).getValue();

            if(domainsEnabled) {
              addNewPrivToAdministratorLocal(node);

            }
            else {
              addNewPrivToExistingRoles(node);
            }

        } catch (CJException e) {
            throw new UpgradeFailedException("Failed to upgrade privilege sets. Reason: Unable to determine system security policy.", e);
        }

        // All existing roles get these changes
        Iterator it = node.getChildren().iterator();
        // This runs after the grant, so newly created privilege nodes also go through
        // deduplication and renaming; a role that already held the new key keeps only its first
        // node with that key.
        while (it.hasNext()) {
            CoreNode role = (CoreNode) it.next();
            removeSelectPrivs(role);
            removeRedundantPrivs(role);
            fixPrivReferenceNames(role);
        }
    }

    /**
     * With domains enabled, only the role named "administrator_local" gets the privilege, and only
     * when its "domain_role" child's value string is "true". A missing role or a false flag adds
     * nothing, but the advisory message at the end is reported in every case.
     */
    private void addNewPrivToAdministratorLocal(CoreNode node){
        //Add this privilege to the "Administrator (local)" role if it is a domain role

            if(node.hasChild("administrator_local")) {
                CoreNode adminLocal = node.getExpectedChild("administrator_local");
                CoreNode boolNode = adminLocal.getExpectedChild("domain_role");
                if(boolNode.getValueString().equals("true")) {
                    try {

                        // The new node has node type 401 and the name
                        // "edit_alarm_messages_and_actions", which is also entry 114 of
                        // privNamesByKey. fixPrivReferenceNames later resets the name to whatever
                        // its KEY maps to, or deletes the node if the key has no entry.
                        CoreNode newPriv = adminLocal.getChild("privilegelist").createChild((short) 401, "edit_alarm_messages_and_actions");
                        newPriv.setValueString("true");
                        newPriv.setIntAttribute(CoreNode.KEY, PrivilegeSet.EDIT_ALARM_MESSAGES_AND_ACTIONS);
                    } catch (CoreNotFoundException e) {
                        throw new UpgradeFailedException("Failed to upgrade privilege set " + adminLocal.getDisplayName(), e);
                    }
                }
            }
            UpgradeContext context = UpgradeUtility.getUpgradeContext();
            context.getReporter().reportMessage("To edit alarm messages and actions operators should be granted new privilege 'Manage Alarm Messages and Actions'", Color.BLUE);

    }

    /**
     * Without domains, each role that already holds both FUNC_MAINTAIN_CATEGORIES and
     * FUNC_MAINTAIN_ALARM_TEMPLATES gains the privilege. A role lacking either one is left as it
     * is, and nothing is reported.
     */
    private void addNewPrivToExistingRoles(CoreNode node){
        // Add the privilege in question to each role that can maintain categories and alarm templates

        List roles = node.getChildren();
        Iterator it = roles.iterator();
        while (it.hasNext()) {
            CoreNode role = (CoreNode) it.next();

            PrivilegeSet privSet = new PrivilegeSet(role);
            if (privSet.hasPriv(PrivilegeSet.FUNC_MAINTAIN_CATEGORIES) && privSet.hasPriv(PrivilegeSet.FUNC_MAINTAIN_ALARM_TEMPLATES))
            {
                try
                {
                    CoreNode newPriv = role.getChild("privilegelist").createChild((short) 401, "edit_alarm_messages_and_actions");
                    newPriv.setValueString("true");
                    newPriv.setIntAttribute(CoreNode.KEY, PrivilegeSet.EDIT_ALARM_MESSAGES_AND_ACTIONS);
                } catch (CoreNotFoundException e)
                {
                    throw new UpgradeFailedException("Failed to upgrade privilege set " + role.getDisplayName(), e);
                }

            }
        }
    }


    /**
     * Static and never reset, so the heading is reported once while this class stays loaded, not
     * once per execute call or per role.
     */
    private static boolean firstWarning = true;

    private void removeSelectPrivs(CoreNode role) {
        // Privileges 201 (Maintain Security), 105 (edit administrator only) and 5 (view administrator only)
        // are removed from every role. Removal of 201 is reported for every role except the administrator role.
        String refName = role.getReferenceName();
        Iterator privIter = role.getExpectedChild("privilegelist").getChildren().iterator();
        while (privIter.hasNext()) {
            CoreNode privNode = (CoreNode) privIter.next();
            int privKey = privNode.getIntAttribute(CoreNode.KEY);
            if (privKey == PrivilegeSet.FUNC_MAINTAIN_SECURITY || privKey == PrivilegeSet.EDIT_ADMINISTRATOR_ONLY || privKey == PrivilegeSet.VIEW_ADMINISTRATOR_ONLY ) {
                // The heading is emitted just before the first reported role name, and each
                // affected role's display name follows, indented by four spaces. The
                // "administrator" role still loses the privilege, but silently.
                if (privKey == PrivilegeSet.FUNC_MAINTAIN_SECURITY && !refName.equals("administrator")) {
                    if ( firstWarning )
                    {
                        firstWarning = false;
                        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("The roles listed below had the Maintain Operators and Roles privilege removed.", Color.BLUE);
                    }

                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    "  + role.getDisplayName(), Color.BLUE );
                }
                // Deletion happens for all three keys, whether or not anything was reported.
                try {
                    privNode.delete();
                } catch (CoreDatabaseException e) {
                    throw new UpgradeFailedException("Unable to delete bad privilege from " + role.getDisplayName() + ".  Reason: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The first privilege node for each key, in child order, is kept and later ones are deleted;
     * TreeSet.add returns false for a key already present. For keys 204, 206, 204, the third node
     * is deleted.
     */
    private void removeRedundantPrivs(CoreNode role) {
        // Delete privileges whose key is already assigned in this role
        Set assignedKeys = new TreeSet();
        Iterator privIter = role.getExpectedChild("privilegelist").getChildren().iterator();
        while (privIter.hasNext()) {
            CoreNode privNode = (CoreNode) privIter.next();
            int privKey = privNode.getIntAttribute(CoreNode.KEY);
            boolean wasAdded = assignedKeys.add(new Integer(privKey));
            if (!wasAdded) {
                try {
                    privNode.delete();
                } catch (CoreDatabaseException e) {
                    throw new UpgradeFailedException("Unable to delete redundant privilege from " + role.getDisplayName() + ".  Reason: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Indexed directly by privilege key, so its length of 311 covers keys 0 to 310. Slots never
     * assigned below (0, 12-99, 115-199, 221-249 and 253-300) stay null and mark keys with no
     * name.
     */
    private static String[] privNamesByKey = new String[310 + 1];

    static {
        privNamesByKey[1] = "view_geo_tree";
        privNamesByKey[2] = "view_net_tree";
        privNamesByKey[3] = "view_config_tree";
        privNamesByKey[4] = "view_grp_tree";
        privNamesByKey[5] = "view_administrator_only";
        privNamesByKey[6] = "view_user_category_1";
        privNamesByKey[7] = "view_user_category_2";
        privNamesByKey[8] = "view_user_category_3";
        privNamesByKey[9] = "view_user_category_4";
        privNamesByKey[10] = "view_user_category_5";
        privNamesByKey[11] = "view_events";

        privNamesByKey[100] = "edit_setpoint_parameters";
        privNamesByKey[101] = "edit_tuning_and_logic_parameters";
        privNamesByKey[102] = "edit_manual_override_parameters";
        privNamesByKey[103] = "edit_point_and_calibration_parameters";
        privNamesByKey[104] = "edit_restricted";
        privNamesByKey[105] = "edit_administator_only";
        privNamesByKey[106] = "edit_category_assignment";
        privNamesByKey[107] = "edit_history_reset";
        privNamesByKey[108] = "edit_trend_setup";
        privNamesByKey[109] = "edit_calibration_parameters";
        privNamesByKey[110] = "edit_hardware_device_parameters";
        privNamesByKey[111] = "edit_critical_configuration";
        privNamesByKey[112] = "edit_area_name";
        privNamesByKey[113] = "edit_equipment_name";
        privNamesByKey[114] = "edit_alarm_messages_and_actions";


        privNamesByKey[200] = "func_maintain_system_params";
        privNamesByKey[201] = "func_maintain_security";
        privNamesByKey[202] = "func_maintain_schedules";
        privNamesByKey[203] = "func_maintain_schedule_groups";
        privNamesByKey[204] = "func_maintain_categories";
        privNamesByKey[205] = "func_maintain_trend_setup";
        privNamesByKey[206] = "func_maintain_alarm_templates";
        privNamesByKey[207] = "func_ack_noncritical_alarms";
        privNamesByKey[208] = "func_ack_critical_alarms";
        privNamesByKey[209] = "func_delete_noncritical_alarms";
        privNamesByKey[210] = "func_delete_critical_alarms";
        privNamesByKey[211] = "func_download_device";
        privNamesByKey[212] = "func_manual_commands";
        privNamesByKey[213] = "func_system_shutdown";
        privNamesByKey[214] = "func_engineer_system";
        privNamesByKey[215] = "func_maintain_graphs_and_reports";
        privNamesByKey[216] = "func_maintain_connections";
        privNamesByKey[217] = "func_remote_file_management";
        privNamesByKey[218] = "func_force_noncritical_alarms";
        privNamesByKey[219] = "func_force_critical_alarms";
        privNamesByKey[220] = "func_remote_data_access";


        privNamesByKey[250] = "func_manual_cmd_fileio";
        privNamesByKey[251] = "func_manual_cmd_adv_field";
        privNamesByKey[252] = "func_manual_cmd_unrestricted";

        privNamesByKey[301] = "edit_interop_privilege_1";
        privNamesByKey[302] = "edit_interop_privilege_2";
        privNamesByKey[303] = "edit_interop_privilege_3";
        privNamesByKey[304] = "edit_interop_privilege_4";
        privNamesByKey[305] = "edit_interop_privilege_5";
        privNamesByKey[306] = "edit_interop_privilege_6";
        privNamesByKey[307] = "edit_interop_privilege_7";
        privNamesByKey[308] = "edit_interop_privilege_8";
        privNamesByKey[309] = "edit_interop_privilege_9";
        privNamesByKey[310] = "edit_interop_privilege_10";
    }

    /**
     * Each privilege node ends up either renamed to its table name or deleted. Keys outside
     * 1..310, and keys whose slot is null, are deleted with a trace error. A mapped key whose node
     * has a different name is renamed. For example, key 206 named "alarm_templates" becomes
     * "func_maintain_alarm_templates", while key 150 (null slot) and key 400 (out of range) are
     * both deleted.
     */
    private void fixPrivReferenceNames(CoreNode role) {
        Iterator privIter = role.getExpectedChild("privilegelist").getChildren().iterator();
        while (privIter.hasNext()) {
            CoreNode privNode = (CoreNode) privIter.next();
            int privKey = privNode.getIntAttribute(CoreNode.KEY);
            try {
                // The range check must come before the array access, otherwise a negative key or
                // one above 310 would throw ArrayIndexOutOfBoundsException.
                if ( privKey < 1 || privKey >= privNamesByKey.length )
                {
                    if (trace.on) {
                        trace.error("Privilege node has key with invalid value: " + privKey + ".  Priv node being deleted");
                    }
                    privNode.delete();
                    continue;
                }

                String sourceRefName = privNamesByKey[privKey];
                if ( sourceRefName == null )
                {
                    if (trace.on) {
                        trace.error("Privilege node has key with invalid value: " + privKey + ".  Priv node being deleted");
                    }
                    privNode.delete();
                    continue;
                }

                // A node whose name already matches is not written.
                if ( !sourceRefName.equals(privNode.getReferenceName()) )
                    privNode.setReferenceName(sourceRefName);

            } catch (CoreDatabaseException e) {
                throw new UpgradeFailedException("Error deleting bad privilege node " + privNode, e);
            }

        }
    }
}
