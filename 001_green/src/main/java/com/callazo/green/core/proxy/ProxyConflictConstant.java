/*
 * Fixed set of tags naming the problems and conflicts a paste can report, plus a severity grading
 * used for imports. Each tag is in the critical set, the error set or neither, and
 * getImportSeverityLevel turns that membership into one of three levels. The constructor is
 * private, so only the constants declared here exist.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.Constant;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"StaticVariableOfConcreteClass"})
public class ProxyConflictConstant extends Constant
{
	// Each string is passed to the Constant base class as this constant's tag.
	public final static ProxyConflictConstant REFERENCE_NAME = new ProxyConflictConstant("reference_name");
	public final static ProxyConflictConstant SITE_NUMBER = new ProxyConflictConstant("site_number");
	public final static ProxyConflictConstant NETWORK_NUMBER = new ProxyConflictConstant("network_number");
	public final static ProxyConflictConstant DEVICE_ID = new ProxyConflictConstant("device_id");
	public final static ProxyConflictConstant MAC_ADDRESS = new ProxyConflictConstant("mac_address");
	public final static ProxyConflictConstant INSTANCE_NUMBER = new ProxyConflictConstant("instance_number");
	public final static ProxyConflictConstant ALREADY_ATTACHED = new ProxyConflictConstant("already_attached");
	public final static ProxyConflictConstant ATTACHMENT_EQ_NOT_FOUND = new ProxyConflictConstant("attached_eq_not_found");
	public final static ProxyConflictConstant EQUIPMENT_PARAMETER = new ProxyConflictConstant("equipment_parameter");
	public final static ProxyConflictConstant CANNOT_ATTACH_EQUIPMENT = new ProxyConflictConstant("cannot_attach_equipment");
	public final static ProxyConflictConstant REPORT_PARAMETER = new ProxyConflictConstant("report_parameter");
	public final static ProxyConflictConstant SCHEDULE_GROUP = new ProxyConflictConstant("schedule_group");
	public final static ProxyConflictConstant REPORTING_ACTION = new ProxyConflictConstant("reporting_action");
	public final static ProxyConflictConstant EQ_MISSING_EXPECTED_CHILD = new ProxyConflictConstant("equipment_missing_expected_child");
	public final static ProxyConflictConstant SOURCE_TREE_NOT_FOUND = new ProxyConflictConstant("source_tree_not_found");
	public final static ProxyConflictConstant SOURCE_PARENT_RELOCATED = new ProxyConflictConstant("source_parent_relocated");
	public final static ProxyConflictConstant SOURCE_PARENT_NOT_FOUND = new ProxyConflictConstant("source_parent_not_found");
	public final static ProxyConflictConstant SOURCE_RULES_FAILED = new ProxyConflictConstant("source_rules_failed");
	public final static ProxyConflictConstant OPERATOR_OR_GROUP_NOT_FOUND = new ProxyConflictConstant("operator_or_group_not_found");
	public final static ProxyConflictConstant ROLE_NOT_FOUND = new ProxyConflictConstant("role_not_found");
	public final static ProxyConflictConstant PRIVILEGE_KEY_NOT_FOUND = new ProxyConflictConstant("privilege_key_not_found");
	public final static ProxyConflictConstant PREFERENCE_DOES_NOT_EXIST = new ProxyConflictConstant("preference_does_not_exist");
        public final static ProxyConflictConstant ADDED_MISSING_VIEW_CATEGORY = new ProxyConflictConstant("added_missing_view_category");
        public final static ProxyConflictConstant ADD_MISSING_VIEW_CATEGORY_FAILED = new ProxyConflictConstant("add_missing_view_category_failed");
	public final static ProxyConflictConstant VIEW_NOT_ATTACHED = new ProxyConflictConstant("view_not_attached");

	public final static ProxyConflictConstant SITE_GROUP_CACHE_INVALID = new ProxyConflictConstant("site_group_cache_invalid");
	public final static ProxyConflictConstant SYSTEM_NAT_DISABLED = new ProxyConflictConstant("system_nat_disabled");
	public final static ProxyConflictConstant DEVICE_NAT_DISABLED = new ProxyConflictConstant("device_nat_disabled");

        public final static ProxyConflictConstant HS_DISABLED = new ProxyConflictConstant("hs_disabled");
        public final static ProxyConflictConstant HS_SERVLINK_NOT_ALLOWED = new ProxyConflictConstant("hs_servlink_not_allowed");
        public final static ProxyConflictConstant HS_NAVLINK_NOT_ALLOWED = new ProxyConflictConstant("hs_navlink_not_allowed");

      public final static ProxyConflictConstant MISSING_COMPONENT = new ProxyConflictConstant("missing_component");

      // Severity levels, where a lower number means more severe: critical is 0, non-critical error
      // is 1 and warning is 2.
      public static int IMPORT_CRITICAL_ERROR = 0;
      public static int IMPORT_NON_CRITICAL_ERROR = 1;
      public static int IMPORT_WARNING = 2;

      // Critical is tested before error, so a tag in both sets grades as critical. Any tag in
      // neither set, such as HS_DISABLED or MISSING_COMPONENT, grades as a warning (2), while
      // SCHEDULE_GROUP grades 1 and REFERENCE_NAME grades 0. A null conflict is in neither set and
      // also gives a warning.
      public static int getImportSeverityLevel(ProxyConflictConstant conflict)
      {
          if (importCritical.contains(conflict))
              return IMPORT_CRITICAL_ERROR;
          if (importError.contains(conflict))
              return IMPORT_NON_CRITICAL_ERROR;
          return IMPORT_WARNING;       
      }

	// Filled by the static block below; static initialisers run in textual order, so the constants
	// above already exist when they are added.
	public static final Set<ProxyConflictConstant> importCritical = new HashSet<ProxyConflictConstant>();
	public static final Set<ProxyConflictConstant> importError = new HashSet<ProxyConflictConstant>();
	static
	{
		// Critical tags cover identity clashes such as reference names, site, network and instance
		// numbers, device IDs and MAC addresses. They also cover missing source trees, an invalid
		// site group cache and disabled NAT.
		importCritical.add(REFERENCE_NAME);
		importCritical.add(SITE_NUMBER);
		importCritical.add(NETWORK_NUMBER);
		importCritical.add(DEVICE_ID);
		importCritical.add(MAC_ADDRESS);
		importCritical.add(INSTANCE_NUMBER);
		importCritical.add(SOURCE_TREE_NOT_FOUND);
		importCritical.add(SITE_GROUP_CACHE_INVALID);
		importCritical.add(SYSTEM_NAT_DISABLED);
		importCritical.add(DEVICE_NAT_DISABLED);

		// Non-critical errors cover attachment, parameter, schedule group, reporting action,
		// missing source parent, view category and view attachment problems, plus equipment
		// missing an expected child; remaining tags such as role or privilege lookups fall through
		// to warnings.
		importError.add(ALREADY_ATTACHED);
		importError.add(ATTACHMENT_EQ_NOT_FOUND);
		importError.add(EQUIPMENT_PARAMETER);
		importError.add(REPORT_PARAMETER);
		importError.add(SCHEDULE_GROUP);
		importError.add(REPORTING_ACTION);
		importError.add(SOURCE_PARENT_NOT_FOUND);
		importError.add(ADD_MISSING_VIEW_CATEGORY_FAILED);
                importError.add(ADDED_MISSING_VIEW_CATEGORY);
		importError.add(VIEW_NOT_ATTACHED);
        importError.add(EQ_MISSING_EXPECTED_CHILD);
    }

	private ProxyConflictConstant(String tag)
	{
		super(tag);
	}
}
