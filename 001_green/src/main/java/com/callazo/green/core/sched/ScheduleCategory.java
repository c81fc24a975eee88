package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents data from a schedule category, an entry in the collection under #scheduleCategories
 */

public class ScheduleCategory {
    /**
     * Wraps one category node and caches its value type, sorted allowed values and sorted levels
     * at construction, so later changes to the node are not reflected.
     */
    private static final CJTrace trace = new CJTrace(ScheduleCategory.class);

    public static final Constant OCCUPANCY = new Constant("occupancy");
    public static final Constant INTEROP_OCCUPANCY = new Constant("interop_occupancy");

    private CoreNode baseNode;
    private List allowedValues;
    private List levels;
    private short allowedType;

    public CoreNode getBaseNode() {
        return baseNode;
    }

    public List getAllowedValues() {
        return allowedValues;
    }

    public List getLevels() {
        return levels;
    }

    public short getAllowedType() {
        return allowedType;
    }

    public long getDbid() {
        return baseNode.getDbid();
    }

    public String getDisplayName() {
        return baseNode.getDisplayName();
    }

    public String getSysLangDisplayName() {
        return baseNode.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
    }

    public String getReferenceName() {
        return baseNode.getReferenceName();
    }

    public String getKeyOrReferenceName() {
        String key = baseNode.getAttribute(CoreNode.KEY);
        if (key != null)
            return key;
        return getReferenceName();
    }

    public static CoreNode getScheduleCategoryBase(CoreDataSession session) throws CoreExpressionException {
        try {
            return session.getRoot().evalToNode("#scheduleCategories");
        } catch (CoreExpressionException ex) {
            ex.addInfo("Cannot find \"#scheduleCategories\"");
            throw ex;
        }
    }

   /**
    * Constructor
    *
    * @param baseNode may be a scheduleCategory node or a scheduleBase node
    * @throws CJException
    */
    public ScheduleCategory(CoreNode baseNode) throws CJException {
        this.baseNode = baseNode;

        // catch errors that might theoretically be thrown from deep within CoreNode/Query code
        try {
            // A missing valueType child or any query failure aborts construction with added
            // context.
            allowedType = (short) baseNode.getChild("valueType").getIntAttribute(CoreNode.VALUE, 0);
            allowedValues = CoreNode.sort(baseNode.evalToNodes("allowedValues/*"));
            levels = CoreNode.sort(baseNode.evalToNodes("levels/*"));
        } catch (CJException ex) {
            if (trace.general)
                trace.error("Cannot build ScheduleCategory: " + ex);
            ex.addInfo("Cannot build ScheduleCategory");
            throw ex;
        }
    }

   /**
    * Constructor
    *
    * @param session data session
    * @param scheduleCategory the reference name of a schedule category
    * @throws CJException
    */
    public ScheduleCategory(CoreDataSession session, String scheduleCategory) throws CJException {
        // Resolves the category by reference name under #scheduleCategories.
        this(getScheduleCategoryBase(session).getChild(scheduleCategory));
    }

    public static List getAllCategories(CoreDataSession session) {
        try {
            // Type 500 nodes are the category entries; a missing base yields an empty list rather
            // than an error.
            return getScheduleCategoryBase(session).getChildrenByType((short) 500);
        }
        catch(CoreExpressionException ex) {
            if (trace.general)
                trace.info("getAllCategories found no categories");
            return new ArrayList();
        }
    }

    /**
     * Nodes that fail to build are logged and skipped, so the result may be shorter than the node
     * list.
     */
    public static List getAllCategoryObjects(CoreDataSession session) {
        List categoryObjects = new ArrayList();
        List nodes = getAllCategories(session);
        CoreNode node = null;
        Iterator iter = nodes.iterator();
        while(iter.hasNext()) {
            try {
                node = (CoreNode) iter.next();
                ScheduleCategory category = new ScheduleCategory(node);
                categoryObjects.add(category);
            }
            catch(CJException e) {
                if (trace.general)
                    trace.error("We failed to create a categoryObject for this node: "+node);
            }
        }
        return categoryObjects;
    }

    public boolean isAllowedValue(String val) {
        return getAllowedValueNode(val) != null;
    }

    /**
     * Matches against value strings ignoring case; the first match wins. A null val throws.
     */
    public CoreNode getAllowedValueNode(String val) {
        Iterator iter = getAllowedValues().iterator();
        while (iter.hasNext()) {
            CoreNode node = (CoreNode) iter.next();
            String s = node.getValueString();
            if (val.equalsIgnoreCase(s))
                return node;
        }
        return null;
    }

    /**
     * Matches reference names ignoring case; a null val returns null.
     */
    public CoreNode getAllowedValueRefNode(String val) {
        if (val != null) {
            Iterator iter = getAllowedValues().iterator();
            while (iter.hasNext()) {
                CoreNode node = (CoreNode) iter.next();
                String s = node.getReferenceName();
                if (val.equalsIgnoreCase(s))
                    return node;
            }
        }

        return null;
    }

    public CoreNode getDefaultValueRef() throws CoreIntegrityException {
        return baseNode.getExpectedChild("defaultvalue");
    }

    public CoreNode getDefaultValueNode() throws CoreNotFoundException {
        // Follows the defaultvalue reference to its target node.
        return getDefaultValueRef().getCoreNodeAttribute(CoreNode.TARGET);
    }

    /*
    * returns null on errors or lack of default schedule
    */
    public List getDefaultScheduleForLevel(CoreNode level) {
        List scheduleList;
        try {
            scheduleList = CoreNode.sort(level.evalToNodes("defaultSchedule/*"));
        }
        catch (CoreExpressionException ex) {
            return null;
        }
        return scheduleList;
    }

    /**
     * True if any level's bits overlap the given mask.
     */
    public boolean anyLevelHasTypeFlag(int type) {
        Iterator iter = getLevels().iterator();
        while (iter.hasNext()) {
            CoreNode level = (CoreNode) iter.next();
            try {
                if ((((CoreBitStringNode) level.getChild("bits")).getIntegerValue() & type) != 0)
                    return true;
            } catch (CoreNotFoundException e) {
                String msg = "Unexpected exception :";
                if (trace.general)
                    trace.error(msg, e);
                throw new CJRuntimeException(msg + e.getMessage());
            }
        }
        return false;
    }

   /**
    * Get name of schedule level
    *
    * @param level Position of level
    * @return Name of level, or "&lt;Unknown&gt;" if unknown
    */
    public String getLevelName(int level) {
        return getLevelName(level, false);
    }

   /**
    * Get system language name of schedule level (ScheduleLevel) that has the specified level offset
    *
    * @param level Position of level
    * @return System language name of level
    */
    public String getLevelSysLangName(int level) {
        return getLevelName(level, true);
    }


   /**
    * Get name (or system language name) of schedule level (ScheduleLevel) that has the specified level offset
    *
    * @param level Position of level
    * @param useSysLang
    *             if true, returns system language name
    *             if false, returns current language name
    *
    * @return Name of level
    */
    private String getLevelName(int level, boolean useSysLang) {
        // Out-of-range positions return "<Unknown>" rather than throwing.
        if (level >= 0 && level < levels.size()) {
            CoreNode node = (CoreNode) levels.get(level);
            if (useSysLang)
                return node.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
            return node.getDisplayName();
        }
        return "<Unknown>";
    }

   /**
    * Set flag to true or false for <type> in bits of all levels of this schedule category
    *
    * @param type Flag as shown in CoreScheduleNode.ALL_TYPES
    * @param value value to set flag to
    */
    public void setBitStringForAllLevels(NumericConstant type, boolean value) {
        List allTypesList = Arrays.asList(CoreScheduleNode.ALL_TYPES);
        // The bit position is the type's index in ALL_TYPES; a type not in that list gives -1.
        int index = allTypesList.indexOf(type);

        Iterator it = levels.iterator();
        while (it.hasNext()) {
            CoreNode level = (CoreNode) it.next();
            try {
                CoreBitStringNode bits = (CoreBitStringNode) level.getChild("bits");
                bits.setBit(index, value);
            } catch (CoreNotFoundException e) {
                String msg = "Unexpected exception :";
                if (trace.general)
                    trace.error(msg, e);
                // A level without a bits child is treated as corrupt data and becomes an unchecked
                // exception.
                throw new CJRuntimeException(msg + e.getMessage());
            }
        }
    }
}
