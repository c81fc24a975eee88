/*
 * Implements the property model of a BACnet multistate object. encodeProperty answers reads,
 * decodeProperty applies writes, and decodePropertyRestore first tries decodeProperty and then
 * sets the properties that writes reject. The present value, the lock flag and the locked value
 * are shared by these paths: while locked, getPresentValue reports the locked value.
 * loadProperties reads configuration keys of the form "<short name>.<instance>.<key>" and decides
 * whether state text and intrinsic alarms are supported, so it must run before start or before any
 * read or write. When alarms are on, an MSAlarmHelper gets the first chance at every read, write
 * and text lookup. Registered listeners are told of present-value changes through OnChange.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class MSObject implements BACnetObjectEx, ISaveRestoreObject, IChangeListenerProvider, IObjectLifecycle
{
    /**
     * BACnet instance number; getObjid combines it with the subclass's object type.
     */
    private int instance;
    private String objectName = "";
    private String desc = "";
    /**
     * Helper built from the short name and instance; save, restore and the supported-property
     * check used by decodeProperty go through it.
     */
    private ObjectHelper oh;

    /**
     * Local status flags in BACnet order (in-alarm, fault, overridden, out-of-service);
     * getStatusFlags reports them only while intrinsic alarms are off.
     */
    private boolean[] status_flags = {false, false, false, false};
    private EventStateValues event_state = EventStateValues.NORMAL;
    private boolean out_of_service = false;

    /**
     * Value set by present-value writes; reported only while not locked.
     */
    private int present_value = 0;

    private int locked_value = 0;
    /**
     * While true, getPresentValue returns locked_value instead of present_value.
     */
    private boolean locked = false;

    /**
     * Starts at 3 and is reset to the state-text count whenever a text list exists and is read or
     * written.
     */
    private int number_of_states = 3;
    /**
     * Stays null until loadProperties parses configured text or a write sizes or fills the list.
     */
    private List<String> state_text = null;

    private boolean supports_state_text = false;
    private boolean supports_intrinsic_alarms = false;

    /**
     * Set only by loadProperties together with supports_intrinsic_alarms; each use is guarded by
     * that flag.
     */
    private AlarmHelper intrinsic = null;

    public MSObject(int instance)
    {
        this.instance = instance;
        // getShortName is called while the object is still being built, so subclass overrides must
        // not depend on their own fields.
        oh = new ObjectHelper(this, getShortName(), instance);
    }

    public void setObjectName(String name)
    { objectName = name; }

    public void setDescription(String val)
    { desc = val; }

    public abstract int getObjectType();

    public boolean getLocked()
    { return locked; }

    public Integer getLockedValue()
    { return locked_value; }

    /**
     * Subclasses may override this; the encode, text and change-notification paths all call it.
     */
    public Integer getPresentValue()
    {
        if (locked)
            return locked_value;
        return present_value;
    }

    public boolean[] getStatusFlags()
    {
        // With intrinsic alarms enabled, the alarm helper's flags replace the local status_flags
        // entirely.
        if (supports_intrinsic_alarms)
            return intrinsic.getStatusFlags();
        return status_flags;
    }

    @Override
    public int getObjid() {
        return BACnet.makeObjid(this.getObjectType(), instance);
    }

    @Override
    public String getName() {
        return objectName;
    }

    @Override
    public short[] getAllPropids() {
        // Uses the overridable getters, so a subclass that replaces the required list changes this
        // result too.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    // object-identifier, object-name, object-type, present-value, status-flags,
    // event-state, out-of-service, number-of-states
    private short[] requiredPropidArray = {
            BACnet.PropertyId.OBJECT_IDENTIFIER,
            BACnet.PropertyId.OBJECT_NAME,
            BACnet.PropertyId.OBJECT_TYPE,
            BACnet.PropertyId.PRESENT_VALUE,
            BACnet.PropertyId.STATUS_FLAGS,
            BACnet.PropertyId.EVENT_STATE,
            BACnet.PropertyId.OUT_OF_SERVICE,
            BACnet.PropertyId.NUMBER_OF_STATES};

    @Override
    public short[] getRequiredPropids() {
        return this.requiredPropidArray;
    }

    @Override
    public short[] getOptionalPropids() {
        // Built again on each call: state-text (BACnet property 110) comes first if supported,
        // then the alarm helper's properties, then description and the locked pair.
        short[] mylist = new short[0];
        if (supports_state_text)
            mylist = BACnet.concatArrays(mylist, new short[]{110});
        if (supports_intrinsic_alarms)
            mylist = BACnet.concatArrays(mylist, intrinsic.getOptionalPropids());
        mylist = BACnet.concatArrays(mylist, this.optionalPropidArray);
        return mylist;
    }

    // description, plus the proprietary locked / locked-value properties
    private short[] optionalPropidArray = {
            BACnet.PropertyId.DESCRIPTION,

            BACnet.PROPID_LOCKED,
            BACnet.PROPID_LOCKED_VALUE};

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        boolean processed = false;
        if (supports_intrinsic_alarms) {
            // The alarm helper answers first; only properties it does not claim reach the switch
            // below.
            processed = intrinsic.encodeProperty(p, propid, index);
            if (processed) {
                return;
            }
        }
        switch (propid) {
            case BACnet.PropertyId.DESCRIPTION:
                p.encodeCharacterString(-1, this.desc, (byte)BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.EVENT_STATE:
                // The event state is sent as the enum's ordinal.
                p.encodeEnumerated(-1, this.event_state.ordinal());
                break;
            case BACnet.PropertyId.NUMBER_OF_STATES:
                if (supports_state_text)
                    number_of_states = state_text == null ? number_of_states : state_text.size();
                p.encodeUnsigned(-1, number_of_states);
                break;
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, this.getObjid());
                break;
            case BACnet.PropertyId.OBJECT_NAME:
                p.encodeCharacterString(-1, this.objectName, (byte)BACnet.ANSI_X34);
                break;
            case BACnet.PropertyId.OBJECT_TYPE:
                p.encodeEnumerated(-1, this.getObjectType());
                break;
            case BACnet.PropertyId.OUT_OF_SERVICE:
                p.encodeBoolean(-1, this.out_of_service);
                break;
            case BACnet.PropertyId.PRESENT_VALUE:
                p.encodeUnsigned(-1, this.getPresentValue());
                break;
            case BACnet.PropertyId.STATE_TEXT:
                // Array rules: index 0 gives the length, -1 gives every entry, and n gives the
                // 1-based entry. With ["Off","On","Auto"], index 2 encodes "On" and index 4 throws
                // invalid-array-index.
                if (supports_state_text) {
                    if (index == 0)
                        p.encodeUnsigned(-1, state_text == null ? 0 : state_text.size());
                    else if (state_text == null)
                        p.encodeNull(-1);
                    else if (index == -1) {
                        for (String text : state_text) {
                            p.encodeCharacterString(-1, text, (byte)BACnet.ANSI_X34);
                        }
                    } else if (index > state_text.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                null, -1, getObjid(), propid, index, -1);
                    } else
                        p.encodeCharacterString(-1, state_text.get(index - 1), (byte)BACnet.ANSI_X34);
                } else
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                            null, -1, getObjid(), propid, index, -1);
                // state-text is an array, so indexed access is valid here
                return;
            case BACnet.PropertyId.STATUS_FLAGS:
                // Status flags go out as a BACnet bit string through the packet's ASN buffer.
                p.getAsnBuffer().encodeBitString(-1, this.getStatusFlags());
                break;

            case BACnet.PROPID_LOCKED:
                p.encodeBoolean(-1, this.locked);
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                p.encodeUnsigned(-1, this.locked_value);
                break;
            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        null, -1, getObjid(), propid, index, -1);
        }
        // Every scalar property ends here, so a request that carries an array index fails even
        // though the value has already been encoded into p.
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, getObjid(), propid, index, -1);
    }

    /**
     * Keeps the first val existing entries and fills any new slots with their 1-based position.
     * For example, ["Off","On"] resized to 4 becomes ["Off","On","3","4"], and resized to 1
     * becomes ["Off"]. It does nothing when state text is unsupported.
     */
    private void resizeStateText(int val) {
        if (supports_state_text) {
            List<String> newstate_text = new ArrayList<String>(val);
            for (int i = 0; i < val; i++) {
                if (state_text != null && state_text.size() > i) {
                    newstate_text.add(state_text.get(i));
                } else {
                    newstate_text.add("" + (i+1));
                }
            }
            // The old list is emptied before it is replaced, so any other holder of that list sees
            // it become empty.
            if (state_text != null)
                state_text.clear();
            state_text = newstate_text;
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        if (supports_intrinsic_alarms) {
            // As in encodeProperty, the alarm helper may consume the write before this class looks
            // at it.
            boolean processed = intrinsic.decodeProperty(p, propid, index, priority);
            if (processed) {
                return;
            }
        }
        switch (propid) {
            case BACnet.PropertyId.NUMBER_OF_STATES:
                number_of_states = p.decodeUnsigned(-1);
                // The count is stored even when state text is unsupported; the list is resized
                // only when it is supported.
                resizeStateText(number_of_states);
                break;
            case BACnet.PropertyId.OBJECT_NAME:
                objectName = p.decodeCharacterString(-1);
                break;
            case BACnet.PropertyId.STATE_TEXT:
                // Index 0 sets the array length, -1 replaces the whole list, and any other index
                // replaces one 1-based entry.
                if (index == 0) {
                    int val = p.decodeUnsigned(-1);
                    resizeStateText(val);
                } else if (index == -1) {
                    if (!supports_state_text)
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                                null, -1, getObjid(), propid, index, -1);
                    if (state_text == null)
                        state_text = new ArrayList<String>();
                    state_text.clear();
                    // Reads strings until the packet ends or the closing context tag 3 is reached;
                    // in a WriteProperty request, that tag closes the property value.
                    while (p.hasMore() && !p.isClose(3)) {
                        String text = p.decodeCharacterString(-1);
                        state_text.add(text);
                    }
                } else {
                    if (index > state_text.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                                null, -1, getObjid(), propid, index, -1);
                    }
                    String text = p.decodeCharacterString(-1);
                    state_text.set(index-1, text);
                }
                // Keeps number-of-states equal to the number of texts after every state-text
                // write.
                number_of_states = state_text.size();
                // state-text is an array, so indexed access is valid here
                return;

            case BACnet.PROPID_LOCKED:
                locked = p.decodeBoolean(-1);
                // Bit 2 is the overridden flag, so locking marks the object as overridden.
                // Listeners are notified even if the lock state did not change.
                status_flags[2] = locked;
                OnChange(85, getPresentValue(), getStatusFlags());
                break;
            case BACnet.PROPID_LOCKED_VALUE:
                locked_value = p.decodeUnsigned(-1);
                // The locked value affects the reported present value only while locked, so
                // listeners are told only then.
                if (locked)
                    OnChange(85, getPresentValue(), getStatusFlags());
                break;

            case BACnet.PropertyId.PRESENT_VALUE:
                // The priority argument is ignored here; subclasses that keep a priority array
                // override this case.
                present_value = p.decodeUnsigned(-1);
                OnChange(85, getPresentValue(), getStatusFlags());
                break;
            default:
                // Properties the helper reports as supported but that are not handled above are
                // read-only, so they get write-access-denied; all others are unknown.
                if (oh.propertySupported(propid))
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                            null, -1, getObjid(), propid, index, -1);
                else
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                            null, -1, getObjid(), propid, index, -1);
        }
        // Same scalar-only rule as in encodeProperty; state-text returned earlier to skip it.
        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        // No property of this object is a list, so add-list-element and remove-list-element are
        // always refused.
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, getObjid(), propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        String value = "";
        // A null or empty answer from the alarm helper falls through to this object's own cases.
        if (supports_intrinsic_alarms)
            value = intrinsic.tsProperty(propid, index);
        if (value != null && !value.isEmpty()) return value;
        switch (propid) {
            case BACnet.PropertyId.DESCRIPTION:
                return this.desc;
            case BACnet.PropertyId.EVENT_STATE:
                return BACnetDebug.tsEventState(this.event_state.ordinal());
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(this.getObjid());
            case BACnet.PropertyId.OBJECT_NAME:
                return this.objectName;
            case BACnet.PropertyId.OBJECT_TYPE:
                return BACnetDebug.tsObjType(this.getObjectType());
            case BACnet.PropertyId.OUT_OF_SERVICE:
                return Boolean.toString(this.out_of_service);
            case BACnet.PropertyId.PRESENT_VALUE:
                return ""+getPresentValue();
            case BACnet.PropertyId.STATUS_FLAGS:
                return ""+getStatusFlags();

            case BACnet.PROPID_LOCKED:
                return ""+locked;
            case BACnet.PROPID_LOCKED_VALUE:
                return ""+locked_value;
        }
        // Properties without a case above, including number-of-states and state-text, end up here.
        return "(unknown property)";
    }

    public abstract String getShortName();

    @Override
    public void loadProperties(Properties p) {
        // For example, short name "MSO" and instance 5 give the key "MSO.5.name"; a missing key
        // leaves the name empty.
        this.objectName = p.getProperty(getShortName() + "." + this.instance + "." + "name", "");
        String property_value = p.getProperty(getShortName() + "." + this.instance + "." + "state-text_str", "");
        // A non-empty "state-text_str" value both enables state text and supplies the texts.
        if (property_value != null && !property_value.isEmpty()) {
            supports_state_text = true;
            state_text = parseStateText(property_value);
        } else
            supports_state_text = false;
        if (!supports_state_text) {
            // The plain "state-text" key only switches support on and loads no texts, so the list
            // keeps its earlier value.
            String pvalue = p.getProperty(getShortName() + "." + this.instance + "." + "state-text", "");
            if (pvalue == null || pvalue.isEmpty()) {
                supports_state_text = false;
            } else {
                supports_state_text = true;
            }
        }

        property_value = p.getProperty(getShortName() + "." + this.instance + "." + "supports_alarms", "");
        // Any non-empty value enables intrinsic alarms and creates a new alarm helper.
        if (property_value != null && !property_value.isEmpty()) {
            supports_intrinsic_alarms = true;
            intrinsic = new MSAlarmHelper(this);
        } else
            supports_intrinsic_alarms = false;
    }

    private List<String> parseStateText(String value) {
        // Input containing a colon yields an empty immutable list.
        if (value.contains(":")) return Collections.emptyList();

        // Braces, double quotes, commas and spaces all separate tokens, so {"Off","On","Auto"}
        // becomes [Off, On, Auto] and a text containing a space becomes two entries.
        StringTokenizer toks = new StringTokenizer(value, "{}\", ");
        List<String> newstate_text = new ArrayList<String>(toks.countTokens());
        while (toks.hasMoreTokens()) {
            String tok = toks.nextToken();
            newstate_text.add(tok);
        }
        return newstate_text;
    }

    /**
     * Only present value and status flags can be monitored; any other property throws CJException.
     */
    public Object getProperty(int property) throws CJException {
        switch (property) {
            case BACnet.PropertyId.PRESENT_VALUE:
                return getPresentValue();
            case BACnet.PropertyId.STATUS_FLAGS:
                return getStatusFlags();
            default:
                throw new CJException("Monitoring is not support for property: "
                        + BACnetDebug.tsPropid(property) + " (" + property + ")");
        }
    }

    @Override
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        try {
            // Replays the value as an ordinary write with no array index and no priority.
            // Properties that writes reject end up in the catch block instead.
            decodeProperty(pkt, pid, -1, -1);
        } catch(CommException e) {
            if (supports_intrinsic_alarms) {
                boolean processed = intrinsic.decodePropertyRestore(pkt, pid);
                if (processed) {
                    return;
                }
            }
            switch(pid) {
                // Identity and the priority array are not restored from saved data.
                case BACnet.PropertyId.OBJECT_IDENTIFIER:
                case BACnet.PropertyId.OBJECT_TYPE:
                case BACnet.PropertyId.PRIORITY_ARRAY:
                    break;
                case BACnet.PropertyId.DESCRIPTION:
                    this.desc = pkt.decodeCharacterString(-1);
                    break;
                case BACnet.PropertyId.OUT_OF_SERVICE:
                    this.out_of_service = pkt.decodeBoolean(-1);
                    break;
                case BACnet.PropertyId.EVENT_STATE:
                    int val = pkt.decodeEnumerated(-1);
                    // The saved number is used as an ordinal, so it must lie within the enum's
                    // range.
                    this.event_state = EventStateValues.values()[val];
                    break;
                case BACnet.PropertyId.STATUS_FLAGS:
                    // Replaces the whole local flag array with the decoded bits.
                    this.status_flags = pkt.getAsnBuffer().decodeBitStringAsBoolArray(-1);
                    break;
                default:
                    System.out.println("Property " + pid + " is not restored at this time.");
                    break;
            }
        }
    }

    /**
     * Ordered listener list; registerListener keeps it free of duplicates.
     */
    private List<IObjectChangeListener> listeners = new ArrayList<IObjectChangeListener>();

    @Override
    public void registerListener(IObjectChangeListener listener)
    {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Notifies every registered listener, not only the new one, so the newcomer gets the
            // current value at once.
            OnChange(85, getPresentValue(), getStatusFlags());
        }
    }

    @Override
    public void unregisterListener(IObjectChangeListener listener)
    {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * Calls listeners in order on the caller's thread. A listener must not register or unregister
     * from inside onChange, because changing the list during the loop throws
     * ConcurrentModificationException.
     */
    protected void OnChange(int propid, Object value, boolean[] sf)
    {
        for (IObjectChangeListener l : listeners)
        {
            l.onChange(propid, value, sf);
        }
    }

    @Override
    public void start(BACnetServer server) {
        // Only the alarm helper needs the server, so start and stop do nothing while alarms are
        // off.
        if (supports_intrinsic_alarms)
            intrinsic.start(server);
    }

    @Override
    public void stop() {
        if (supports_intrinsic_alarms)
            intrinsic.stop();
    }
}
