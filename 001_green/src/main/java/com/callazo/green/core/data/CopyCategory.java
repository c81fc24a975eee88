/*
 * Defines a fixed set of named copy categories as singleton constants and resolves them from
 * strings or from a node's attributes. String lookups search the enums array through the inherited
 * findConstant. getNodeCopyCategory derives a node's category, falling back to its parent's or to
 * a default. isDisplayNameCategory and augmentDependendCategories relate base categories to their
 * display counterparts.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

import java.util.List;

public class CopyCategory extends Constant {
    public static final CopyCategory READONLY           = new CopyCategory("readonly");
    public static final CopyCategory ALL_OTHER          = new CopyCategory("all_other");
    public static final CopyCategory ALL_OTHER_DISP     = new CopyCategory("all_other_disp");
    public static final CopyCategory POINT_NAMES        = new CopyCategory("point_names");
    public static final CopyCategory UNITS              = new CopyCategory("units");
    public static final CopyCategory OFFSET             = new CopyCategory("offset");
    public static final CopyCategory LOCKED             = new CopyCategory("locked");
    public static final CopyCategory EXP_NUM            = new CopyCategory("exp_num");
    public static final CopyCategory IOTYPE             = new CopyCategory("iotype");
    public static final CopyCategory SENSOR             = new CopyCategory("sensor");
    public static final CopyCategory MIN_MAX            = new CopyCategory("min_max");
    public static final CopyCategory RESOLUTION         = new CopyCategory("resolution");
    public static final CopyCategory INTERVAL           = new CopyCategory("interval");
    public static final CopyCategory MAX_SAMPLES        = new CopyCategory("max_samples");
    public static final CopyCategory STOP_WHEN_FULL     = new CopyCategory("stop_when_full");
    public static final CopyCategory HISTORIAN          = new CopyCategory("historian");
    public static final CopyCategory NET_VIS            = new CopyCategory("net_vis");
    public static final CopyCategory EVENT_IS_ALARM_SOURCE=new CopyCategory("event_is_alarm_source");
    public static final CopyCategory EVENT_ENABLE       = new CopyCategory("event_enable");
    public static final CopyCategory EVENT_ACKED        = new CopyCategory("event_acked");
    public static final CopyCategory EVENT_CRITICAL     = new CopyCategory("event_critical");
    public static final CopyCategory EVENT_TMPL         = new CopyCategory("event_tmpl");
    public static final CopyCategory EVENT_CAT          = new CopyCategory("event_cat");
    public static final CopyCategory EVENT_TEXT         = new CopyCategory("event_text");
    public static final CopyCategory PRIORITY           = new CopyCategory("priority");
    public static final CopyCategory CONDITION          = new CopyCategory("condition");
    public static final CopyCategory DELAY              = new CopyCategory("delay");
    public static final CopyCategory NETPOINT           = new CopyCategory("netpoint");
    public static final CopyCategory NETPOINT_DISP      = new CopyCategory("netpoint_disp");
    public static final CopyCategory PID_ZONE           = new CopyCategory("pid_zone");
    public static final CopyCategory SETPOINT           = new CopyCategory("setpoint");
    public static final CopyCategory PARAMETER          = new CopyCategory("parameter");

    /**
     * Private, so the constants below are the only instances, which lets isDisplayNameCategory
     * compare them by identity.
     */
    private CopyCategory(String val) {
        super(val);
    }

    /**
     * Same lookup as findConstant(String); both search enums for the given string.
     */
    public static CopyCategory fromString(String val) throws CJDataValueException {
        return (CopyCategory)findConstant(enums,val);
    }

    /**
     * Returns the same array the lookups search, in declaration order.
     */
    public static CopyCategory[] getCopyCategorys() {
        return enums;
    }

    public static CopyCategory findConstant(String value) throws CJDataValueException{
        return (CopyCategory)findConstant(enums,value);
    }

    /**
     * An explicit COPY_CATEGORY attribute wins. Without one, a sub-access node takes whatever
     * non-null result this method gives for its parent, which may itself come from further up.
     * Failing that, a node that is downloaded but not uploaded, momentary or read-only gets
     * ALL_OTHER; otherwise the result is null. An explicit string is resolved with findConstant,
     * which declares CJDataValueException.
     */
    public static CopyCategory getNodeCopyCategory( CoreNode node ) throws CJDataValueException {
        String cat = node.getAttribute(CoreNode.COPY_CATEGORY);
        if (( cat == null ) && node.isSubAccess() ) {
            CopyCategory test = getNodeCopyCategory(node.getParent());
            if ( test != null )
                return test;
        }
        if ( (cat == null) && node.getIsDownloaded() && !node.getIsUploaded() && !node.getIsMomentary() && !node.getIsReadOnly() )
            return ALL_OTHER;
        if ( cat != null )
            return CopyCategory.findConstant(cat);
        else
            return null;
    }

    /**
     * A null argument matches no entry and gives false.
     */
    public static boolean isDisplayNameCategory(CopyCategory cat) {
        for (int i=0;i<enumDisp.length;i++) {
            if (cat == enumDisp[i])
                return true;
        }
        return false;
    }

    /**
     * Changes and returns the list it is given: a list holding ALL_OTHER also gets ALL_OTHER_DISP,
     * and one holding NETPOINT gets NETPOINT_DISP, each added once at the end. For example,
     * [NETPOINT] becomes [NETPOINT, NETPOINT_DISP]. The list must support add whenever either
     * addition is needed.
     */
    public static List augmentDependendCategories(List cats) {
        if (cats.contains(ALL_OTHER) && !cats.contains(ALL_OTHER_DISP)) {
            cats.add(ALL_OTHER_DISP);
        }
        if (cats.contains(NETPOINT) && !cats.contains(NETPOINT_DISP)) {
            cats.add(NETPOINT_DISP);
        }
        return cats;
    }

    /**
     * Must stay below the constant declarations, because static fields initialize in textual
     * order; placed above them, the array would be filled with nulls.
     */
    private static final CopyCategory[] enums = {
        READONLY, ALL_OTHER, ALL_OTHER_DISP, POINT_NAMES, UNITS, OFFSET, LOCKED, EXP_NUM, IOTYPE, SENSOR, MIN_MAX,
        RESOLUTION, INTERVAL, MAX_SAMPLES, STOP_WHEN_FULL, HISTORIAN, NET_VIS, EVENT_IS_ALARM_SOURCE, EVENT_ENABLE,
        EVENT_ACKED, EVENT_CRITICAL, EVENT_TMPL, EVENT_CAT, EVENT_TEXT, PRIORITY, CONDITION, DELAY, NETPOINT,
        NETPOINT_DISP, PID_ZONE, SETPOINT, PARAMETER
    };

    /**
     * The categories that isDisplayNameCategory accepts; the same ordering rule as for enums
     * applies.
     */
    private static final CopyCategory[] enumDisp = {
        ALL_OTHER_DISP, NETPOINT_DISP, POINT_NAMES
    };
}
