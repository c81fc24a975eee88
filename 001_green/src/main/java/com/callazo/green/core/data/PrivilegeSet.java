/*
 * Holds a role's privileges as a bit set indexed by the numeric constants below, plus a default
 * answer for numbers the bits do not cover. A set is built from a role node's privilege list by
 * loadData, from a single privilege, or from a default flag. It can be widened with
 * augmentPrivilegeSet, and hasPriv then answers queries. Static helpers map between constant names
 * and numbers by reflection over the public fields. Display names come from the configuration tree
 * through a short-lived data session, and toString looks one up for each set bit.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreProduct;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Defines a set of privileges and provides query methods to enable determination of
 * whether a specific privilege is included.
 *
 */
public class PrivilegeSet {

    /**
     * Used only by loadData, to report a role node whose privilege list cannot be found.
     */
    private static final CJTrace trace = new CJTrace(PrivilegeSet.class);

    // Privilege Values.
    public static final int INHERIT = 0;

    /**
     * The "property" name must match the name of the associate field in the
     * "PrivilegeList" portion of the tree (String.toUpperCase() used in code).
     */
    public static final int VIEW_FIRST_PRIV=1;
    /**
     * VIEW_FIRST_PRIV and VIEW_GEO_TREE share the value 1, so a reverse lookup of 1 by
     * getMemberNameFromNumber may return either name.
     */
    public static final int VIEW_GEO_TREE=1;
    public static final int VIEW_NET_TREE=2;
    public static final int VIEW_CONFIG_TREE=3;
    public static final int VIEW_GRP_TREE=4;
    /**
     * loadData sets this for administrator roles, along with the config, geo and net tree views.
     */
    public static final int VIEW_ADMINISTRATOR_ONLY=5;
    public static final int VIEW_USER_CATEGORY_1=6;
    public static final int VIEW_USER_CATEGORY_2=7;
    public static final int VIEW_USER_CATEGORY_3=8;
    public static final int VIEW_USER_CATEGORY_4=9;
    public static final int VIEW_USER_CATEGORY_5=10;
    public static final int VIEW_EVENTS=11;
    public static final int VIEW_LOGIC=12;

    /**
     * EDIT privileges start at 100
     */
    public static final int EDIT_FIRST_PRIV=100;
    /**
     * EDIT privileges run from 100 to 115.
     */
    public static final int EDIT_SETPOINT_PARAMETERS=100;
    public static final int EDIT_TUNING_AND_LOGIC_PARAMETERS=101;
    public static final int EDIT_MANUAL_OVERRIDE_PARAMETERS=102;
    public static final int EDIT_POINT_SETUP_PARAMETERS=103;
    public static final int EDIT_RESTRICTED=104;

    public static final int EDIT_ADMINISTRATOR_ONLY=105;
    public static final int EDIT_CATEGORY_ASSIMENT=106;
    public static final int EDIT_HISTORY_RESET=107;
    public static final int EDIT_TREND_SETUP=108;
    public static final int EDIT_CALIBRATION_PARAMETERS=109;
    public static final int EDIT_HARDWARE_DEVICE_PARAMETERS=110;
    public static final int EDIT_CRITICAL_CONFIGURATION=111;
    public static final int EDIT_AREA_NAME=112;
    public static final int EDIT_EQUIPMENT_NAME=113;
    public static final int EDIT_ALARM_MESSAGES_AND_ACTIONS=114;
    public static final int EDIT_ALARM_CONFIGURATION=115;

    /**
     * FUNC (function) privileges start at 200
     */
    public static final int FUNC_FIRST_PRIV = 200;

    public static final int FUNC_MAINTAIN_SYSTEM_PARAMS=200;
    public static final int FUNC_MAINTAIN_SECURITY=201;
    public static final int FUNC_MAINTAIN_SCHEDULES=202;
    public static final int FUNC_MAINTAIN_SCHEDULE_GROUPS=203;
    public static final int FUNC_MAINTAIN_CATEGORIES=204;
    public static final int FUNC_MAINTAIN_TREND_SETUP=205;
    public static final int FUNC_MAINTAIN_ALARM_TEMPLATES =206;
    public static final int FUNC_ACKNOWLEDGE_NONCRITICAL_ALARMS=207;
    public static final int FUNC_ACKNOWLEDGE_CRITICAL_ALARMS=208;
    public static final int FUNC_DELETE_NONCRITICAL_ALARMS=209;
    public static final int FUNC_DELETE_CRITICAL_ALARMS=210;
    public static final int FUNC_DOWNLOAD_DEVICE=211;
    public static final int FUNC_MANUAL_COMMANDS=212;
    public static final int FUNC_SYSTEM_SHUTDOWN=213;
    public static final int FUNC_ENGINEER_SYSTEM=214;
    public static final int FUNC_MAINTAIN_GRAPHS_AND_REPORTS=215;
    public static final int FUNC_MAINTAIN_CONNECTIONS=216;
    public static final int FUNC_REMOTE_FILE_MANAGEMENT=217;
    public static final int FUNC_FORCE_NONCRITICAL_ALARMS=218;
    public static final int FUNC_FORCE_CRITICAL_ALARMS=219;
    public static final int FUNC_REMOTE_DATA_ACCESS=220;
    public static final int FUNC_AUDIT_LOG_REPORT=221;
    public static final int FUNC_COMMISSIONING_TOOLS=222;
    public static final int FUNC_DO_NOT_AUDIT_SOAP_CHANGES=223;
    
    /**
     * The manual command privileges sit at 250 to 252, apart from the other FUNC values in the 200
     * block.
     */
    public static final int FUNC_MANUAL_CMD_FILEIO=250;
    public static final int FUNC_MANUAL_CMD_ADV_FIELD=251;
    public static final int FUNC_MANUAL_CMD_UNRESTRICTED=252;

    /**
     * Interop edit privileges occupy 301 to 311, and no constant uses 300.
     */
    public static final int EDIT_INTEROP_PRIVILEGE_1=301;
    public static final int EDIT_INTEROP_PRIVILEGE_2=302;
    public static final int EDIT_INTEROP_PRIVILEGE_3=303;
    public static final int EDIT_INTEROP_PRIVILEGE_4=304;
    public static final int EDIT_INTEROP_PRIVILEGE_5=305;
    public static final int EDIT_INTEROP_PRIVILEGE_6=306;
    public static final int EDIT_INTEROP_PRIVILEGE_7=307;
    public static final int EDIT_INTEROP_PRIVILEGE_8=308;
    public static final int EDIT_INTEROP_PRIVILEGE_9=309;
    public static final int EDIT_INTEROP_PRIVILEGE_10=310;
    public static final int EDIT_INTEROP_PRIVILEGE_11=311;


    /**
     * Privileges specific to the Graphics TableType.
     * Use 400+
     */
    public static final int EDIT_TABLETYPE_STATUS_DISPLAY=401;
    public static final int EDIT_TABLETYPE_MAINTENANCE=402;
    public static final int EDIT_TABLETYPE_USER_CONFIG=403;
    public static final int EDIT_TABLETYPE_SERVICE_CONFIG=404;
    public static final int EDIT_TABLETYPE_SETPOINT=405;
    public static final int EDIT_TABLETYPE_SCHEDULES=406;

    // <-- bump this up if we add new PRIVs!  Leave at 500+n for a few extra just in case.
    public static final int LAST_PRIVILEGE_MARKER=500;

    /**
     * This lies above LAST_PRIVILEGE_MARKER and so outside the initial capacity loadData
     * allocates; the BitSet grows to hold it if a role node uses this key.
     */
    public static final int XXX_PROGRAM=999;

    // non-Administrator PRIVS (control edit/view access to system levels)
    // ===================================================================
    /**
     * All Users can view data with this set of policies!
     */
    public static final int VIEW_ALWAYS=1000;
    /**
     * Indicates that this PRIV is always to be GRANTED to all users
     */
    public static final int EDIT_ALWAYS=1001;

    /**
     * hasPriv answers VIEW_ALWAYS, EDIT_ALWAYS and this value with true before the bit set is
     * consulted, whatever the role stores.
     */
    public static final int EDIT_USER_PREFERENCES=1002;

    /**
     * getNumberFromMemberName returns this when a name matches no field and is not an integer;
     * because it is negative, hasPriv answers it with defaultPriv.
     */
    public static final int UNKNOWN=-1;

    /**
     * Bit i is set when privilege number i is granted. It stays null until loadData, the
     * single-privilege constructor or augmentPrivilegeSet creates it.
     */
    private BitSet boolPrivs = null;
    /**
     * This is the answer for numbers the bit set does not cover, including negatives and anything
     * at or above its logical length.
     */
    private boolean defaultPriv = false;

    protected PrivilegeSet() {
    }

    /**
     * Creates a set with no bits, so hasPriv returns defVal for every number except the three
     * always-granted ones.
     */
    protected PrivilegeSet(boolean defVal) {
        this();
        defaultPriv = defVal;
    }

    public PrivilegeSet(CoreNode def) {
        this();
        loadData(def);
    }

    /**
     * Grants exactly one privilege; the size argument is only an initial capacity, so privilege
     * 201 yields a set whose length() is 202.
     */
    protected PrivilegeSet(int privilege) {
        this();
        boolPrivs = new BitSet(privilege+1);
        boolPrivs.set(privilege, true);
    }

    /**
     * Determine whether the privilege set includes the indicated privilege
     *
     * @param boolPriv privilege number (see constants)
     * @return     true if the privilege is to be included, false otherwise
     */
    public boolean hasPriv(int boolPriv) {
        // These three are granted by every set, even one with defaultPriv false and no bits.
        if (boolPriv == VIEW_ALWAYS || boolPriv == EDIT_ALWAYS || boolPriv == EDIT_USER_PREFERENCES) {
            return true;
        }
        else if (boolPrivs != null
            && boolPriv >= 0 && boolPriv < boolPrivs.length()) {
            // BitSet.length() is one past the highest set bit. With bits 3 and 105 set, 104
            // returns false from the bits, while 200 falls through to defaultPriv.
            return boolPrivs.get(boolPriv);
        }
        else {
            return defaultPriv;
        }
    }

    /**
     * Rebuilds the set from the node's privilegeList child. Each child of type 401 contributes its
     * KEY attribute as a bit index, and the bit is set only when the child's boolean value is
     * true.
     */
    private void loadData(CoreNode def) {
        defaultPriv = false;
        boolPrivs = null;

        try {
            List boolSet = def.getChild("privilegeList").getChildrenByType((short) 401);
            if (boolSet.size() >= 0) {
                // The marker only sizes the initial storage; keys above it still set their bits as
                // the BitSet grows.
                boolPrivs = new BitSet(LAST_PRIVILEGE_MARKER);
                for (Iterator e = boolSet.iterator(); e.hasNext();) {
                    CoreNode listNode = (CoreNode) e.next();
                    int i = listNode.getIntAttribute(CoreNode.KEY);
                    try {
                        // A false value leaves the bit clear, which gives the same answer as an
                        // absent entry because defaultPriv is false here.
                        if (listNode.asBoolean().getValue()) {
                            boolPrivs.set(i);
                        }
                    } catch (CJDataValueException cve) {
                        // entries without a usable value are skipped
                    }
                }

                // The administrator role always gets security maintenance, administrator-only view
                // and edit, and the config, geo and net tree views, whatever the list says. The
                // installer role gets the same on products without multiple privilege sets.
                if ("administrator".equals(def.getReferenceName()) ||
                    (!CoreProduct.doesMultiplePrivilegeSets() && "installer".equals(def.getReferenceName()))) {
                    boolPrivs.set(FUNC_MAINTAIN_SECURITY);
                    boolPrivs.set(VIEW_ADMINISTRATOR_ONLY);
                    boolPrivs.set(EDIT_ADMINISTRATOR_ONLY);
                    boolPrivs.set(VIEW_CONFIG_TREE);
                    boolPrivs.set(VIEW_GEO_TREE);
                    boolPrivs.set(VIEW_NET_TREE);
                }
            }

        } catch (CoreNotFoundException cde) {
            // The set keeps whatever bits were read before the exception; if the privilege list
            // lookup itself fails, boolPrivs stays null and only the always-granted privileges
            // answer true.
            if (trace.general) trace.error("Role definition is of wrong format");
        }
    }

    /**
     * Merges another set into this one as a bit-wise union and clears defaultPriv, so numbers
     * beyond the merged bits now answer false rather than the former default. If the other set has
     * no bits, only defaultPriv changes.
     */
    protected void augmentPrivilegeSet(PrivilegeSet set) {
        defaultPriv = false;
        if (set.boolPrivs == null) {
        } else {
            if (boolPrivs == null) {
                // An empty set gives or() a target, and it grows to match the other set.
                boolPrivs = new BitSet(1);  // just to eliminate NPEs
            }
            boolPrivs.or(set.boolPrivs);
        }
    }

    /**
     * Resolves a name case-insensitively against the public constants, so "edit_restricted" gives
     * 104. Otherwise a numeric string such as "250" is parsed, and any other string gives UNKNOWN.
     */
    public static int getNumberFromMemberName(String name) {
        Class thisClass = PrivilegeSet.class;
        try {
            Field priv = thisClass.getField(name.toUpperCase());
            return priv.getInt(null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        try {
            // just in case we want to specify a default...
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return UNKNOWN;
        }
    }

    /**
     * Returns the first public field whose int value equals priv, or "UNKNOWN". Because getFields
     * returns fields in no defined order, a shared value such as 1 can map to either name.
     */
    public static String getMemberNameFromNumber(int priv) {
        Field[] fields = PrivilegeSet.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                if (fields[i].getInt(null) == priv) {
                    return fields[i].getName();
                }
            } catch (Exception e) {
            }
        }
        return "UNKNOWN";
    }

    /**
     * Finds the record in the configuration tree's PrivilegeList whose KEY matches the number as a
     * string and returns its display name. Any CJException gives "UNKNOWN_" plus the number, for
     * example UNKNOWN_201.
     */
    public static String getPrivilegeDisplayName(int priv) {
        // get a participating session...
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode roleList = session.getRoot().evalToNode("/trees/config/privileges/PrivilegeList");
            CoreNode record = roleList.getChildByAttribute(CoreNode.KEY, CJIO.numToString(priv));
            return record.getDisplayName();
        } catch (CJException ex) {
            return "UNKNOWN_" + priv;
        } finally {
            // The session is closed on both the success and the failure path; it is null only when
            // open itself failed.
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        // Each set bit opens its own data session through getPrivilegeDisplayName, and the names
        // are separated by CRLF. A null or all-clear set prints the fixed message instead.
        if (boolPrivs != null && boolPrivs.length() > 0) {
            for (int i = 0; i < boolPrivs.length(); i++) {
                if (boolPrivs.get(i)) {
                    buf.append(getPrivilegeDisplayName(i));
                    buf.append("\r\n");
                }
            }
        } else {
            buf.append("Set has no privileges enabled.");
        }
        return buf.toString();
    }
}
