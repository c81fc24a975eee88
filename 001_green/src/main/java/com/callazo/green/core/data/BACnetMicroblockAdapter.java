/*
 * Wraps one CoreNode microblock and answers, on demand, what kind of point it is, whether it is
 * enabled, and what its names, I/O, lock state, limits, value, BACnet ids, alarm and trend links
 * are. The only state is the node, the isSub flag and the type code fixed at construction, so
 * every answer reflects whatever the node tree holds at call time. Enablement runs from
 * isEnabledPoint through the always-disabled and always-enabled checks into the floating motor,
 * network or I/O number rules. Most getters turn a missing child into null or false, but
 * getSensorActuatorType, getPolarity and the lock time getters let exceptions through.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Every query reads the wrapped node afresh, so one adapter can be kept while the node's children
 * change.
 */
public class BACnetMicroblockAdapter implements MicroblockAdapter
    {
        /**
         * Shared by all instances and used only to log lookups that failed before falling back to
         * null or false.
         */
        private static final CJTrace trace = new CJTrace(BACnetMicroblockAdapter.class);

        /**
         * Regular expression for matching disabled address values.
         */
        public static Pattern ADDRESS_DISABLED = Pattern.compile("(CCN:/*(LINK)?/*)|([^:]*:[/ ]*)|[ ]*");

        /**
         * The microblock every query reads; it is set once in a constructor and never replaced.
         */
        private CoreNode mbNode;
        /**
         * When true, reference and display names are prefixed with the parent's name and " / ".
         */
        private boolean isSub;
        /**
         * Either NORMAL or FLOATING_MOTOR_SUB; the other constructors leave it NORMAL.
         */
        private short type;

        /**
         * Synonym for making a NORMAL subpoint (the 1st ctor)
         */
        public static final short NORMAL               = 0x0000;
        /**
         * Type code that makes isPoint and isPhysicalPoint return true and makes getType,
         * getDisplayName and getSysLangDisplayName use their floating motor forms.
         */
        public static final short FLOATING_MOTOR_SUB   = 0x0001;

        /**
         * Delegated to by the single-argument constructor.
         */
        public BACnetMicroblockAdapter(CoreNode mb, boolean isSub) {
            this.mbNode = mb;
            this.isSub = isSub;
            this.type = NORMAL;
        }

        /**
         * Lets the caller pass FLOATING_MOTOR_SUB; any other value behaves like NORMAL in every
         * check here.
         */
        public BACnetMicroblockAdapter(CoreNode mb, boolean isSub, short type) {
            this.mbNode = mb;
            this.isSub = isSub;
            this.type = type;
        }

        /**
         * Treats the node as a subpoint exactly when its parent is in category 64; the parent is
         * dereferenced directly, so mb must have one.
         */
        public BACnetMicroblockAdapter(CoreNode mb)
            {
            this(mb, mb.getParent().isInCategory(64));
            }

        /**
         * Node type 615 is checked first, so such a node is never a point even if it is in
         * category 64.
         */
        public Boolean isPoint() {
            if (mbNode.getNodeType() == 615) {
                return Boolean.FALSE;
            } else if (mbNode.isInCategory(64) || type == FLOATING_MOTOR_SUB) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        /**
         * A node in category 64 only counts through this first test if it also has an
         * expander_number child; otherwise it falls through to the type list.
         */
        public Boolean isPhysicalPoint()
            {
            // Microblocks with an expander number are physical points
            if(mbNode.isInCategory(64) && mbNode.hasChild("expander_number"))
                return Boolean.TRUE;

            // Floating Motor subpoints are physical points
            if(type == FLOATING_MOTOR_SUB)
                            return Boolean.TRUE;

            // Types 256, 269, 270 and 272 are physical here even though isAlwaysDisabledPoint
            // reports them as never enabled.
            switch(mbNode.getNodeType())
                {
                case 241:
                case 242:
                case 243:
                case 244:
                case 256:
                case 269:
                case 270:
                case 272:
                    return Boolean.TRUE;

                default:
                    return Boolean.FALSE;
                }
            }

        /**
         * Type 506 counts as a network point here but not in isCcnPoint; the other six types match
         * that method's list.
         */
        public Boolean isNetworkPoint()
            {
            if(mbNode.getNodeType() == 506
                || mbNode.getNodeType() == 609
                || mbNode.getNodeType() == 610
                || mbNode.getNodeType() == 611
                || mbNode.getNodeType() == 612
                || mbNode.getNodeType() == 615
                || mbNode.getNodeType() == 619)
                {
                return Boolean.TRUE;
                }
            else
                return Boolean.FALSE;
            }

        /**
         * Check if this point is always enabled. This method assumes that <code>isAlwaysDisabledPoint</code> has already been called
         * and that it returned false.
         * @param nodeType The node type.
         * @return true if this point is always enabled, false otherwise
         */
        private boolean isAlwaysEnabledPoint(short nodeType)
            {
            // Read before any test, so this throws when the node has no parent, even for node type
            // 245.
            short parentType = mbNode.getParent().getNodeType();

            // A node of type 245 is enabled by its own type; the others need a parent of one of
            // the listed types.
            if(nodeType == 245)
                return true;

            switch(parentType)
                {
                case 245:
                case 256:
                case 269:
                case 270:
                case 272:
                    return true;

                default:
                    return false;
                }
            }

        /**
         * Check if this point is always disabled.
         * @param nodeType The node type.
         * @return true if this point is always disabled, false otherwise
         */
        private boolean isAlwaysDisabledPoint(short nodeType)
            {
            // Consulted first by isEnabledPoint, so these four types win over the parent-based
            // rules in isAlwaysEnabledPoint.
            switch(nodeType)
                {
                case 256:
                case 269:
                case 270:
                case 272:
                    return true;

                default:
                    return false;
                }
            }

        /**
         * Enabled when either the open or the close child has a non-zero output_number; for
         * example open 0 and close 3 gives true.
         */
        private boolean isFloatingMotorEnabled()
            {
            try
                {
                // A missing open or close child, or a missing output_number, lands in the
                // CoreNotFoundException handler and reports disabled.
                CoreNode openFMOutput = mbNode.getChild("open").getChild("output_number");
                CoreNode closeFMOutput = mbNode.getChild("close").getChild("output_number");

                // The casts assume both output_number nodes are CoreUnsignedNode instances.
                if(((CoreUnsignedNode)openFMOutput).getValue() != 0 || ((CoreUnsignedNode)closeFMOutput).getValue() != 0)
                    return true;
                return false;
                }
            catch(CoreNotFoundException e)
                {
                return false;
                }
            catch(CJDataValueException e)
                {
                return false;
                }
            }

        /**
         * Starts from true, so a node without com_enabled, or whose address cannot be found,
         * counts as enabled.
         */
        private boolean isNetworkPointEnabled()
            {
            boolean enabled = true;

            // First attempt to see if enablement is by com_enabled
            if (mbNode.hasChild("com_enabled"))
                {
                CoreNode comEnabledNode = mbNode.getExpectedChild("com_enabled");
                // A false com_enabled ends the check at once; the address is only read when
                // communication is on.
                enabled = comEnabledNode.getBooleanAttribute(CoreNode.VALUE);

                // COMM is enabled, so just to be sure we check address value as well
                if(enabled)
                    {
                    String address = null;
                    // Found through getAddressNode, so a ccn_path child is used ahead of address
                    // and primary/address.
                    CoreNode addressNode = getAddressNode();
                    if (addressNode != null)
                        {
                        address = addressNode.getValueString();
                        // Null check protects against NPEs.
                        enabled = (address != null) && !ADDRESS_DISABLED.matcher(address).matches();
                        // If the address was disabled, we now need to check if
                        // there is a secondary address that could enable the point.
                        if(!enabled && mbNode.hasChild("secondary"))
                            {
                            CoreNode secondary = mbNode.getExpectedChild("secondary");
                            // Cleared so that a secondary node with no address child leaves
                            // enabled false instead of reusing the primary text.
                            address = null; // reset to null.
                            if(secondary.hasChild("address"))
                                {
                                // Only consulted when the primary address matched
                                // ADDRESS_DISABLED; a usable secondary address turns the point
                                // back on.
                                address = secondary.getExpectedChild("address").getValueString();
                                // Null check protects against NPEs
                                enabled = (address != null) && !ADDRESS_DISABLED.matcher(address).matches();
                                }
                            }
                        }
                    }
                }
            return enabled;
            }

        /**
         * The order matters: always-disabled types are excluded before the always-enabled parent
         * check, then type 241, then network points, and only then the I/O number.
         */
        public boolean isEnabledPoint()
            {
            // Read once and passed to both "always" helpers so they test the same type.
            short nodeType = mbNode.getNodeType();

            // First lets see if we can determine enable status by the "always" checks
            if(isAlwaysDisabledPoint(nodeType))
                return false;
            else if(isAlwaysEnabledPoint(nodeType))
                return true;
            else
                {
                // Now we need to determine via "per point" type enablements.

                // Floating Motor points are enabled if either output is set
                if(nodeType == 241)
                    return isFloatingMotorEnabled();

                // Network points are enabled/disabled through communications enablement and address
                if(isNetworkPoint())
                    return isNetworkPointEnabled();
                else
                    {
                    // Go find the IO node and determine the enabled state by its value
                    try
                        {
                        // Comes from findNodeContainingIOValues, so for types 242, 243 and 244 the
                        // number is read from the output or input child.
                        CoreNode numNode = getIONode();
                        // A point with neither input_number nor output_number is treated as
                        // enabled.
                        if(numNode == null) return true;

                        // Assumes the number node is a CoreUnsignedNode; an input or output number
                        // of 0 means the point is not wired, so it is disabled.
                        int val = ((CoreUnsignedNode)numNode).getValue();

                        return val != 0;
                        }
                    catch(CJDataValueException e)
                        {
                        // A number that cannot be read leaves the point enabled rather than
                        // disabled.
                        return true;
                        }
                    }
                }
            }


    /**
     * Unlike isNetworkPoint, type 506 is not included; getAddressNode uses this to decide whether
     * ccn_path applies.
     */
    public boolean isCcnPoint() {
            if(mbNode.getNodeType() == 609
                    || mbNode.getNodeType() == 610
                    || mbNode.getNodeType() == 611
                    || mbNode.getNodeType() == 612
                    || mbNode.getNodeType() == 615
            		|| mbNode.getNodeType() == 619 )
            {
                // Unboxed into the primitive boolean return type.
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

    /**
     * Membership in category 320 alone decides the answer; the node type is not looked at.
     */
    public Boolean isBacnetPoint() {
        if(mbNode.isInCategory(320))
            return Boolean.TRUE;
            else
               return Boolean.FALSE;
    }


        /**
         * A type 506 node only counts as a totalizer when it has an avsaddress child, and
         * getValueNode then reads current_value instead of present_value.
         */
        public Boolean isTotalizer() {
            if(mbNode.getNodeType() == 506
                    && mbNode.hasChild("avsaddress")) {
            return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        /**
         * Fixed answer for this adapter; isCMnet is its fixed counterpart.
         */
        public boolean isBacnet() {
            return true;
        }

    public boolean isCMnet() {
            return false;
        }

        public CoreNode getNode() {
            return mbNode;
        }

        /**
         * Looks in the I/O values node, so for types 243 and 244 the expander_number is read under
         * input and for 242 under output.
         */
        public String getExpander() {
            CoreNode ioNode = findNodeContainingIOValues();
            try {
                // Returns null before calling getChild, so the catch below only covers a child
                // that vanishes between the two calls.
                if (!ioNode.hasChild("expander_number")) return null;
                CoreNode expNode = ioNode.getChild("expander_number");
                return expNode.getValueString();
            } catch (CoreNotFoundException e) {
                return null;
            }
        }

        /**
         * Uses the display form of the units child, not its stored value.
         */
        public String getUnits() {
            CoreNode unitsNode = getUnitsNode();
            return unitsNode == null ? null : unitsNode.getDisplayValueString();
        }

        public CoreNode getUnitsNode() {
            if (mbNode.hasChild("units")) {
                try {
                    return mbNode.getChild("units");
                } catch (CoreNotFoundException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * For a subpoint the result is "parentRef / childRef"; otherwise the node's own reference
         * name.
         */
        public String getReferenceName() {
            if (isSub)
                return mbNode.getParent().getReferenceName() + " / " + mbNode.getReferenceName();
            else
                return mbNode.getReferenceName();
        }

        /**
         * The floating motor case is tested before isSub and pairs the parent's display name with
         * the child's reference name, not its display name.
         */
        public String getDisplayName() {
            if (type == FLOATING_MOTOR_SUB) {
                return mbNode.getParent().getDisplayName() + " / " + mbNode.getReferenceName();
            } else if (isSub) {
                return mbNode.getParent().getDisplayName() + " / " + mbNode.getDisplayName();
            } else {
                return mbNode.getDisplayName();
            }
        }

        /**
         * Same three cases as getDisplayName, but resolved in the system locale from
         * LanguageManager; the floating motor part after " / " stays the locale-free reference
         * name.
         */
        public String getSysLangDisplayName() {
            Locale sysLocale = LanguageManager.getSystemLocale();
            if (type == FLOATING_MOTOR_SUB) {
                return mbNode.getParent().getDisplayName(sysLocale) + " / " + mbNode.getReferenceName();
            } else if (isSub) {
                return mbNode.getParent().getDisplayName(sysLocale) + " / " + mbNode.getDisplayName(sysLocale);
            } else {
                return mbNode.getDisplayName(sysLocale);
            }
        }

        public String getDisplayPath() {
            return mbNode.getDisplayPath();
        }

        /**
         * Picks the first that exists: ccn_path (only for types in isCcnPoint), then a direct
         * address child, then primary/address; null when none exist.
         */
        public CoreNode getAddressNode() {

            if (isCcnPoint() && mbNode.hasChild("ccn_path")) {
                return mbNode.getExpectedChild("ccn_path");

            }
            if(mbNode.hasChild("address")) {
                return mbNode.getExpectedChild("address");

            }
            if(mbNode.hasChild("primary")) {
                CoreNode primary = mbNode.getExpectedChild("primary");
                if( primary.hasChild("address")) {
                    return primary.getExpectedChild("address");
                }
            }

            return null;

        }

    /**
     * The returned node may be input_number or output_number, and callers read it as an unsigned
     * number; null when neither exists.
     */
    public CoreNode getIONode() {
        CoreNode ioNode = findNodeContainingIOValues();

        CoreNode numberNode = null;
        try {
            if (ioNode.hasChild("input_number")) {   // must check for this first; because a point can have a input_number AND an output_number
                numberNode = ioNode.getChild("input_number");
            } else if (ioNode.hasChild("output_number")) {
                numberNode = ioNode.getChild("output_number");
            }
        } catch (CoreNotFoundException e) {
            // do nothing -- numberNode will be null
        }
        return numberNode;
    }

    /**
     * Some microblocks store their IO values a level deeper in the microblock. This method finds the node containing
     * the IO values and centralizes that logic. If this method cannot get the IO values node it will fall back to
     * the microblock. It may be more appropriate to return the array of all children who can have IO values, rather
     * than falling back to the microblock.
     * @return the IO values node, or the microblock node the IO values node cannot be found.
     */
    private CoreNode findNodeContainingIOValues() {
        // Starts as the microblock itself, which is also the fallback when the expected child is
        // missing.
        CoreNode ioNode = mbNode;

        // what type of node is this?
        short nodeType = mbNode.getNodeType();

        try {
            // For some point types the input_number / output_number
            // are under input/output nodes, instead of directly
            // under the microblock.

            switch (nodeType) {
                // Types 243 and 244 keep input_number, input_type and expander_number under an
                // input child, type 242 under an output child.
                case 243:
                case 244:
                    ioNode = mbNode.getChild("input");
                    break;
                case 242:
                    ioNode = mbNode.getChild("output");
                    break;
                default:
                    break; // IO values are directly under the microblock
            }
        }
            catch (CoreNotFoundException e)
        {
                // do nothing -- ioNode stays the microblock
        }

        return ioNode;
    }

        /**
         * Returns the display text of input_type, or of output_type when there is no input_type,
         * read from the same node as getIONode.
         */
        public String getIOType() {
            CoreNode ioTypeNode = null;

            CoreNode ioNode = findNodeContainingIOValues();
            try
                {
                if(ioNode.hasChild("input_type")) {           // must check for this first; because a point can have a input_type AND an output_type
                    ioTypeNode = ioNode.getChild("input_type");
                    }
                else if(ioNode.hasChild("output_type")) {
                    ioTypeNode = ioNode.getChild("output_type");
                    }
                }
            catch(CoreNotFoundException e)
                {
                // do nothing -- ioTypeNode will be null
                }

            // return I/O type as string.
            if(ioTypeNode!=null) {
                return ioTypeNode.getDisplayValueString();
                }
            else
               {
            return null; //no I/O type
                }

        }

        /**
         * Three-state result: true or false for a known lock state, null when the lock has
         * expired, the data is invalid, or a needed child is missing.
         */
        public Boolean getLocked() {
            try {
                // Some point types have their own locking scheme.
                if(mbNode.getNodeType() == 245)
                    {
                    // Type 245 is locked if any of its three lock flags is set; see isLStatLocked.
                    return isLStatLocked(mbNode);
                    }
                else if(mbNode.getNodeType() == 270)
                    {
                    // Type 270 is locked if any flag under flow_tab/lock_flags is set; see
                    // isBafLocked.
                    return isBafLocked(mbNode);
                    }

                // If a point has 'locked', we will simply get it!
                if(mbNode.hasChild("locked"))
                    return mbNode.getChild("locked").getBooleanAttribute(CoreNode.VALUE);
                else if(mbNode.hasChild("stat_flags"))
                    {
                    // A lock_type of "0" takes the state from par_flags/enabled; any other value
                    // is a timed lock checked against the end date and time.
                    if("0".equalsIgnoreCase(mbNode.getChild("lock_type").getValueString()))
                        return mbNode.getChild("par_flags").getChild("enabled").getBooleanAttribute(CoreNode.VALUE);

                    // The current date and time are taken in the site's time zone, so expiry
                    // follows the site clock rather than the server's.
                    CoreSiteNode site = (CoreSiteNode) mbNode.findMySite();
                    TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
                    Calendar calTime = Calendar.getInstance(tz);
                    CJDateContent currentDate = CJDateContent.fromCalendar(calTime);
                    CJTimeContent currentTime = CJTimeContent.fromCalendar(calTime);

                    // ok! Let's just check if a locked value time and date has expired.
                    try
                        {
                        // The casts assume end_date and end_time are CoreDateNode and CoreTimeNode
                        // children.
                        CJDateContent endDate = ((CoreDateNode)mbNode.getChild("end_date")).getDbValue();
                        CJTimeContent endTime = ((CoreTimeNode)mbNode.getChild("end_time")).getDbValue();

                        // The lock is still active if the end date is after today, or if it is today
                        // and the end time is after the current time

                        if(currentDate.isBefore(endDate))
                            return true;
                        else if(currentDate.equals(endDate) && currentTime.isBefore(endTime))
                            return true;
                        else return null; // end date/time has expired

                        }
                    catch(CJDataValueException e)
                        {
                        // An unreadable end date or time gives null, the same as an expired lock.
                        return null; // invalid!
                        }
                    }
                else
                    {
                    // The locked state is under the input node for these types.
                    if((mbNode.getNodeType() == 244) || (mbNode.getNodeType() == 243)){
                        // Types 243 and 244 keep their locked flag under the input child.
                        return mbNode.getChild("input").getChild("locked").getBooleanAttribute(CoreNode.VALUE);
                        }
                    else
                        //Return a null instead of the exception if no lock_flags node found.
        					if(mbNode.hasChild("lock_flags"))
        					    return mbNode.getChild("lock_flags").hasChildByAttribute(CoreNode.VALUE,"true");
        					 else
        					    return null;
                    }
                }
            catch (CoreNotFoundException e)
                {
                // Any missing child along the chosen path, such as lock_type or par_flags, gives
                // null.
                return null;
                }
        }

        /**
         * Requires all three children; the || stops at the first flag that is true.
         */
        private boolean isLStatLocked(CoreNode node)
            {
            return node.getExpectedChild("locked").getBooleanAttribute(CoreNode.VALUE) ||
                    node.getExpectedChild("lock_setpt_adj").getBooleanAttribute(CoreNode.VALUE) ||
                    node.getExpectedChild("lock_tlo_time_rem").getBooleanAttribute(CoreNode.VALUE);
            }

        private boolean isBafLocked(CoreNode node)
            {
            // Only the four named flags are checked; any other child of lock_flags is ignored.
            CoreNode lockFlags = node.getExpectedChild("flow_tab").getExpectedChild("lock_flags");
            return  lockFlags.getExpectedChild("fan").getBooleanAttribute(CoreNode.VALUE)        ||
                    lockFlags.getExpectedChild("auxheat").getBooleanAttribute(CoreNode.VALUE)    ||
                    lockFlags.getExpectedChild("flowsetp").getBooleanAttribute(CoreNode.VALUE)   ||
                    lockFlags.getExpectedChild("damper").getBooleanAttribute(CoreNode.VALUE);
            }

        /**
         * Order: type 245's own rule, then locked_value, then par_flags/lock_state; null when none
         * apply.
         */
        public String getLockedValue() {
            try {
                if(mbNode.getNodeType() == 245)
                    return getLStatLockedValue(mbNode);

                if(mbNode.hasChild("locked_value"))
                    return mbNode.getChild("locked_value").getDisplayValueString();

                if(mbNode.hasChild("par_flags"))
                    return mbNode.getChild("par_flags").getChild("lock_state").getDisplayValueString();

                return null;
                }
            catch (CoreNotFoundException e)
                {
                return null;
                }
        }

        /**
         * Returns the raw locked_value text, not its display form, and only while locked is true.
         */
        private String getLStatLockedValue(CoreNode node)
            {
            if(node.getExpectedChild("locked").getBooleanAttribute(CoreNode.VALUE))
                return node.getExpectedChild("locked_value").getValueString();
            else
                return null;
            }

        /**
         * Returns the display form of lock_type, while getLocked compares its raw text to "0".
         */
        public String getLockType() {
            try {
                if(!mbNode.hasChild("lock_type"))
                    return null;

                return mbNode.getChild("lock_type").getDisplayValueString();
                }
            catch (CoreNotFoundException e)
                {
                return null;
                }
        }

        /**
         * Only a lock_type other than 0 has an end time; end_time and end_date must then exist,
         * otherwise the lookup exception reaches the caller.
         */
        public Date getLockExpirationTime() throws Exception
            {
            if(mbNode.hasChild("lock_type") &&
                    mbNode.getChild("lock_type").getIntAttribute(CoreNode.VALUE) != 0)
                {
                CoreTimeNode endTime = (CoreTimeNode)mbNode.getChild("end_time");
                CJTimeContent time = endTime.getValue();

                CoreDateNode endDate = (CoreDateNode)mbNode.getChild("end_date");
                CJDateContent date = endDate.getValue();

                // Calendar months are zero-based.
                Calendar endDateTimeCal = new GregorianCalendar(date.year,date.month - 1,date.day,time.hour,time.minute,time.second);
                // The GregorianCalendar is built in the JVM default time zone, not the site zone
                // used by getLocked; a stored month of 3 becomes Calendar index 2, which is March.
                return endDateTimeCal.getTime();
                }
            else
                return null;
            }

        /**
         * Same rules as getLockExpirationTime but reads begin_time and begin_date.
         */
        public Date getLockStartTime() throws Exception
            {
            if(mbNode.hasChild("lock_type") &&
                    mbNode.getChild("lock_type").getIntAttribute(CoreNode.VALUE) != 0)
                {
                CoreTimeNode startTime = (CoreTimeNode)mbNode.getChild("begin_time");
                CJTimeContent time = startTime.getValue();

                CoreDateNode startDate = (CoreDateNode)mbNode.getChild("begin_date");
                CJDateContent date = startDate.getValue();

                // Calendar months are zero-based.
                Calendar startDateTimeCal = new GregorianCalendar(date.year,date.month - 1,date.day,time.hour,time.minute,time.second);
                return startDateTimeCal.getTime();
                }
            else return null;
            }

        /**
         * Raw value text of calibration_offset, or null when it is absent.
         */
        public String getOffset() {
            try {
                if(!mbNode.hasChild("calibration_offset"))
                    return null;

                CoreNode oNode = mbNode.getChild("calibration_offset");

                return oNode.getValueString();
                }
            catch (CoreNotFoundException e)
                {
                return null;
                }
            }

        /**
         * Prefers sensor_type over actuator_type and turns the stored key into a display name by
         * finding the definition child whose key equals the value.
         */
        public String getSensorActuatorType() throws CoreNotFoundException
            {
            if(mbNode.hasChild("sensor_type"))
                {
                CoreNode oNode = mbNode.getChild("sensor_type");
                CoreNode defNode = oNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                // A key with no match in the definition is not handled here.
                return defNode.getChildByAttribute(CoreNode.KEY, oNode.getValueString()).getDisplayName();
                }
            else if(mbNode.hasChild("actuator_type"))
                {
                CoreNode oNode = mbNode.getChild("actuator_type");
                CoreNode defNode = oNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                return defNode.getChildByAttribute(CoreNode.KEY, oNode.getValueString()).getDisplayName();
                }
            else
                return null;
            }

        /**
         * min_pres_value, max_pres_value and resolution are returned as raw value text, null when
         * absent.
         */
        public String getMinimum() {
            try {
                if(!mbNode.hasChild("min_pres_value"))
                    return null;

                CoreNode oNode = mbNode.getChild("min_pres_value");

                return oNode.getValueString();
                }
            catch (CoreNotFoundException e)
                {
                return null;
                }
            }

        public String getMaximum() {
            if(mbNode.hasChild("max_pres_value"))
                {
                try
                    {
                    CoreNode oNode = mbNode.getChild("max_pres_value");

                    return oNode.getValueString();
                    }
                catch (CoreNotFoundException e)
                    {
                    return null;
                    }
                }
            else
                return null;
            }

        public String getResolution() {
            if(mbNode.hasChild("resolution"))
                {
                try
                    {
                    CoreNode oNode = mbNode.getChild("resolution");

                    return oNode.getValueString();
                    }
                catch (CoreNotFoundException e)
                    {
                    return null;
                    }
                }
            else
                return null;
            }

        /**
         * Resolves the stored polarity key to the display name of the matching definition child,
         * like getSensorActuatorType.
         */
        public String getPolarity() throws CoreNotFoundException
            {
            if(mbNode.hasChild("polarity"))
                {
                CoreNode pNode = mbNode.getChild("polarity");
                CoreNode defNode = pNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                return defNode.getChildByAttribute(CoreNode.KEY, pNode.getValueString()).getDisplayName();
                }
            else
                return null;
            }

        /**
         * Order: current_value for totalizers, then present_value, then ccn_disp_text for type
         * 619; null otherwise or when the child is missing.
         */
        public CoreNode getValueNode() {
            try {
                // Identity against Boolean.TRUE works because isTotalizer returns only the Boolean
                // constants.
                if (isTotalizer() == Boolean.TRUE)
                    return mbNode.getChild("current_value");
                else if (mbNode.hasChild("present_value"))
                    return mbNode.getChild("present_value");
                else if (mbNode.getNodeType() == 619) {
                    return mbNode.getChild("ccn_disp_text");
                }
                else
                     return null;
                }
            catch (CoreNotFoundException e)
                {
                return null;
                }
            }

        public Short getValueNodeType() {
            CoreNode valueNode = getValueNode();
            // Null when there is no value node.
            return (valueNode != null) ? (new Short(valueNode.getNodeType())) : null;
        }

        /**
         * Floating motor subpoints report type 241's name; others read short_point_name from the
         * definition's grandparent, falling back to the node type name.
         */
        public String getType() {
            if (type == FLOATING_MOTOR_SUB) {
                return NodeType.toString((short) 241);
            }
            String val;
            try {
                CoreNode mbdef = mbNode.getCoreNodeAttribute(CoreNode.DEFINITION).getParent().getParent();

                val = mbdef.getChild("short_point_name").getValueString();
            }
            catch (CoreNotFoundException e) {
                val = NodeType.toString(mbNode.getNodeType());
            }
            return val;
        }

        /**
         * Only nodes in category 16384 carry an object id; it is read from the child of type 412
         * and formatted by BACnet.intToDisplayString.
         */
        public String getObjectId() {
            if (mbNode.isInCategory(16384)) {
                try {
                    CoreObjIdNode objIdNode = (CoreObjIdNode)mbNode.getChildByType((short) 412);
                    return BACnet.intToDisplayString(objIdNode.getValue());
                } catch (CoreNotFoundException e) {
                    // Lookup and value errors are logged and fall through to null.
                    trace.error("Error finding object id for node " + mbNode, e);
                } catch (CJDataValueException e) {
                    trace.error("Error finding object id for node " + mbNode, e);
                }
            }
            return null;
        }

        public String getDeviceId() {
            try {
                // Assumes findMyDevice returns a CoreHWDevice; a missing device gives null.
                CoreHWDevice device = (CoreHWDevice)mbNode.findMyDevice();
                return device.getDeviceId(true);
            } catch (CoreNotFoundException e) {
                return null;
            }
        }

        public String getObjectName() {
            if (mbNode.hasChild("object_name")) {
                try {
                    return mbNode.getChild("object_name").getValueString();
                } catch (CoreNotFoundException e) {
                    return null;
                }
            }

            return null;
        }

        /**
         * Outside category 1024, or when the EventAdapter says the node cannot raise alarms, the
         * answer is false without asking for the enabled flag.
         */
        public boolean isAlarmEnabled() {
            try {
                if (!mbNode.isInCategory(1024))
                    return false;

                EventAdapter adapter = EventAdapter.createAdapter(mbNode);
                if(!adapter.isPotentialAlarmSource())
                    return false;

                 return adapter.isAlarmEnabled();
            } catch (CJException e) {
                trace.error("Can't determine if alarm is enabled for microblock " + mbNode, e);
                // Any CJException from building or querying the adapter counts as not enabled.
                return false;
            }
        }

        /**
         * False when network_visible is absent or unreadable; read errors are logged.
         */
        public boolean isNetworkVisible() {
            boolean retVal = false;
            if (mbNode.hasChild("network_visible")) {
                try {
                    retVal = ((CoreBooleanNode)mbNode.getChild("network_visible")).getValue();
                } catch (CJDataValueException e) {
                    trace.error("Cannot get boolean value from network_visible node under microblock " + mbNode, e);
                } catch (CoreNotFoundException e) {
                    trace.error("Cannot find network_visible node under microblock " + mbNode, e);
                }
            }
            return retVal;
        }

        /**
         * @return true if and only if this node is of an input type
         */
        public boolean isInput() {
            // Only node types 211, 214 and 217 count as inputs.
            boolean retVal = false;
            if (mbNode.getNodeType() == 211 || mbNode.getNodeType() == 214 ||
                mbNode.getNodeType() == 217) {
                retVal = true;
            }
            return retVal;
        }

        /**
         * @return true if and only if this node is of an output type
         */
        public boolean isOutput() {
            // Only node types 212, 215 and 218 count as outputs.
            boolean retVal = false;
            if (mbNode.getNodeType() == 212 || mbNode.getNodeType() == 215 ||
                mbNode.getNodeType() == 218) {
                retVal = true;
            }
            return retVal;
        }

        /**
         * For types 213, 216 and 219, "vp" or "clock" must appear after the first character of the
         * microblock type, or "vp" likewise in the action set; for example "avp" matches but "vpx"
         * does not.
         */
        public boolean isParameter() {
            boolean retVal = false;
            String actionSetType;
            String mbType = getMicroblockType();
            // A missing definition becomes "", so the tests below return false rather than
            // throwing.
            if (mbType == null) mbType = "";
            switch (mbNode.getNodeType()) {
                case 213:
                case 216:
                case 219:
                    // When the type has neither marker the action set decides, and the break skips
                    // the unconditional true below.
                    if (!((mbType.indexOf("vp") > 0) || (mbType.indexOf("clock") > 0))) {
                        actionSetType = mbNode.getAttribute(CoreNode.ACTION_SET);
                        if (actionSetType != null && actionSetType.indexOf("vp") > 0) {
                            retVal = true;
                        }
                        break;
                    }
                    retVal = true;
                    break;
                case 106:
                    // Type 106 must start with "m$par", so index 0 is needed here, unlike the "vp"
                    // test above.
                    if (mbType.indexOf("m$par") == 0) {
                        retVal = true;
                    }
                    break;
                default:
                    retVal = false;
            }
            return retVal;
        }

        /**
         * Same pattern as isParameter with "vs" and "m$stat"; type 268 is always a status point.
         */
        public boolean isStatus() {
            boolean retVal = false;
            String actionSetType;
            String mbType = getMicroblockType();
            if (mbType == null) mbType = "";
            switch (mbNode.getNodeType()) {
                case 213:
                case 216:
                case 219:
                    // "vs" must appear after the first character, so a type starting with "vs"
                    // falls back to the action set.
                    if (mbType.indexOf("vs") > 0) {
                        retVal = true;
                    } else {
                        actionSetType = mbNode.getAttribute(CoreNode.ACTION_SET);
                        if (actionSetType != null && actionSetType.indexOf("vs") > 0) {
                            retVal = true;
                        }
                    }
                    break;
                case 106:
                    if (mbType.indexOf("m$stat") == 0) {
                        retVal = true;
                    }
                    break;
                case 268:
                    retVal = true;
                    break;
                default:
                    retVal = false;
            }
            return retVal;
        }

        /**
         * Returns the reference name of the definition's grandparent; a missing definition is
         * logged and gives null.
         */
        public String getMicroblockType() {
            String retVal = null;
            try {
                retVal = mbNode.getCoreNodeAttribute(CoreNode.DEFINITION).getParent().getParent().getReferenceName();
            } catch (CoreNotFoundException e) {
                trace.error("cannot find definition for " + mbNode.getPath(), e);
            }
            return retVal;
        }

        /**
         * Evaluates status_flags/in_alarm only when status_flags exists; an evaluation error is
         * logged and gives null.
         */
        public CoreNode getAlarmStatusNode() {

            if (mbNode.hasChild("status_flags")) {
                try {
                    return mbNode.evalToNode("status_flags/in_alarm");
                } catch (CoreExpressionException e) {
                    trace.error("Can't find alarm status node for microblock " + mbNode, e);
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Return the node that indicates the fault status of this microblock.
         *
         * @return the fault status node or null if none found
         */
        public CoreNode getFaultStatusNode() {

           // Same as getAlarmStatusNode but evaluates status_flags/in_fault.
           if (mbNode.hasChild("status_flags")) {
                try {
                    return mbNode.evalToNode("status_flags/in_fault");
                } catch (CoreExpressionException e) {
                    trace.error("Can't find fault status node for microblock " + mbNode, e);
                    return null;
                }
            } else {
                return null;
           }
        }

    /**
     * Uses the microblock when it is itself a trend node, otherwise a child of type 230, otherwise
     * null.
     */
    public TrendAdapter getTrendAdapter() {

            try {
                if (TrendAdapter.isTrendNode(mbNode)) {
                    return TrendAdapter.getMyAdapter(mbNode);
                } else if (mbNode.hasChildrenOfType((short) 230)) {
                    // Takes the child that getChildByType returns; with several type 230 children
                    // only that one is used.
                    CoreNode trendNode = mbNode.getChildByType((short) 230);
                    return TrendAdapter.getMyAdapter(trendNode);
                } else {
                    return null;
                }
            } catch (CJException e) {
            trace.error("Can't create trend adapter for microblock " + mbNode, e);
            return null;
            }
        }

        /**
         * This adapter has no channel or gain, so both getters return null.
         */
        public String getChannel() {
            return null;
        }

        public String getGain() {
            return null;
        }

        /**
         * True for nodes with children in category 64 and for type 241, whose open and close
         * outputs can be wrapped as FLOATING_MOTOR_SUB adapters.
         */
        public boolean hasNestedAdapters() {
            return mbNode.hasChildrenOfCategory(64) ||
                   mbNode.getNodeType() == 241;
        }

    }
