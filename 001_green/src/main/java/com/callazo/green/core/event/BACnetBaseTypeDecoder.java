/*
 * Decodes BACnet notification parameters and event parameters from an ASNBuffer into a tree of
 * CoreNode children, one branch per event type. The two public methods pick the branch from the
 * event type. The private helpers decode the shared pieces: property states, property values,
 * status flags, bit strings, object property references and arbitrary application-tagged values.
 * All of them advance the same buffer, so each helper must be called exactly where its tags come
 * next; optional fields are probed with isContext before they are read. Most children get a sort
 * equal to their context tag number, and decode errors are logged and rethrown.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreUnsignedNode;

public class BACnetBaseTypeDecoder {
    /**
     * Shared tracer for the whole class; error messages are written only while its general flag is
     * set, and logging never swallows the exception being reported.
     */
    private final static CJTrace trace = new CJTrace(BACnetBaseTypeDecoder.class);

    // A context of -1 means the value is not wrapped in an opening/closing context tag.
    private static void decodePropertyStates(CoreNode parentNode, ASNBuffer buffer, int context)
            throws CommException {
        // When wrapped, the opening tag must be consumed before getContext can see the inner
        // choice tag.
        if (context != -1) buffer.decodeOpen(context);

        // The context number of the next tag is the CHOICE selector. It is stored on the parent
        // and also reused below as the tag number of the enumerated value itself.
        int choice = buffer.getContext();
        parentNode.setIntAttribute(CoreNode.VALUE, choice);
        String refString;

        // Maps the selector to a child name, for example choice 7 gives a child "reliability" with
        // sort 7. An unlisted selector such as 42 still decodes, as a child named "choice42".
        switch (choice) {
            case 0: refString = "boolean_value"; break;
            case 1: refString = "binary_value"; break;
            case 2: refString = "event_type"; break;
            case 3: refString = "polarity"; break;
            case 4: refString = "program_change"; break;
            case 5: refString = "program_state"; break;
            case 6: refString = "reason_for_halt"; break;
            case 7: refString = "reliability"; break;
            case 8: refString = "state"; break;
            case 9: refString = "system_status"; break;
            case 10: refString = "units"; break;
            default: refString = "choice"+choice; break;
        }

        // Type 409 is the same node type decodeAnyType creates for DATATYPE_ENUM, which is why the
        // cast to CoreEnumeratedNode below holds.
        CoreNode child = parentNode.createChild((short) 409, refString);
        child.setSort(choice);
        ((CoreEnumeratedNode)child).setValue(buffer.decodeEnumerated(choice));

        // The closing tag is only consumed when an opening tag was; with -1 the caller's loop
        // relies on the buffer sitting on the next element or on its own closing tag.
        if (context != -1) buffer.decodeClose(context);
    }

    /**
     * Fields must be read in tag order 0 to 3, because isContext looks only at the next tag. Tags
     * 0 and 2 are required, while 1 and 3 are optional.
     */
    private static void decodePropertyValue(CoreNode parentNode, ASNBuffer buffer, int context)
            throws CommException {
        if (context != -1) buffer.decodeOpen(context);

        CoreNode node;

        // The property identifier is decoded without a probe, so a buffer not positioned on
        // context tag 0 makes decodeEnumerated fail.
        node = parentNode.createChild((short) 409, "propertyidentifier");
        node.setSort(0);
        ((CoreEnumeratedNode)node).setValue(buffer.decodeEnumerated(0));

        // The optional array index creates a 402 node, the type decodeAnyType uses for unsigned
        // values. No node is created when the tag is absent.
        if (buffer.isContext(1)) {
            node = parentNode.createChild((short) 402, "propertyarrayindex");
            node.setSort(1);
            ((CoreUnsignedNode)node).setValue(buffer.decodeUnsigned(1));
        }

        // decodeAnyType consumes the opening and closing tag 2 itself and picks the node class
        // from the application tag found inside.
        decodeAnyType(parentNode, buffer, 2, "value");

        // Priority is probed only after the value has been consumed, so a buffer that skipped the
        // value would misplace it.
        if (buffer.isContext(3)) {
            node = parentNode.createChild((short) 402, "priority");
            node.setSort(3);
            ((CoreUnsignedNode)node).setValue(buffer.decodeUnsigned(3));
        }

        if (context != -1) buffer.decodeClose(context);
    }

    /**
     * The single node for the flags is sorted by the context it was read from. Each flag becomes
     * one boolean child, in the order in_alarm, fault, overridden, out_of_service.
     */
    private static void decodeStatusFlags(CoreNode parent, ASNBuffer buffer, int context)
            throws CommException {
        CoreNode node = parent.createChild((short) 408, "status_flags");
        node.setSort(context);

        // The bit string comes back as a string of characters. It is read by position, so it must
        // hold at least four characters.
        String bitString = buffer.decodeBitStringIntoString(context);
        CoreNode child;

        byte[] bits = bitString.getBytes();
        // Any character other than '0' counts as set, so "0100" yields only fault as true.
        boolean inAlarm = bits[0] != '0';
        child = node.createChild((short) 401, "in_alarm");
        child.setSort(0);
        ((CoreBooleanNode)child).setValue(inAlarm);

        boolean fault = bits[1] != '0';
        child = node.createChild((short) 401, "fault");
        child.setSort(1);
        ((CoreBooleanNode)child).setValue(fault);

        boolean overridden = bits[2] != '0';
        child = node.createChild((short) 401, "overridden");
        child.setSort(2);
        ((CoreBooleanNode)child).setValue(overridden);

        boolean outOfService = bits[3] != '0';
        child = node.createChild((short) 401, "out_of_service");
        child.setSort(3);
        ((CoreBooleanNode)child).setValue(outOfService);
    }
    
    /**
     * Decodes the notification parameters for one event type. Each case acts only if the next tag
     * is that event type's CHOICE tag number (0 to 6); otherwise nothing inside is consumed. An
     * event type not listed creates no child, but the outer tags are still processed.
     */
    public static void decodeNotificationParameters(CoreNode parentNode, ASNBuffer buffer, int context, int eventType)
            throws CommException {
        try {
        // Context -1 means the caller has no enclosing tag, so neither open nor close is done
        // here.
        if (context != -1) buffer.decodeOpen(context);

        CoreNode node1, node2;
        switch(eventType) {
            case BACnet.CHANGE_OF_BITSTRING : {
                // Tag 0 is both the CHOICE tag for this event type and the tag of its first field,
                // so the same probe is repeated after decodeOpen.
                if (buffer.isContext(0)) {
                    buffer.decodeOpen(0);
                    node1 = parentNode.createChild((short) 500, "change_of_bitString");
                    node1.setSort(0);

                    if (buffer.isContext(0)) {
                        node2 = node1.createChild((short) 408, "reference_bitstring");
                        node2.setSort(0);
                        // Each character of the referenced bit string becomes a boolean child of
                        // node2.
                        decodeGenericBitString(node2, buffer, 0);
                    }

                    if (buffer.isContext(1)) {
                        decodeStatusFlags(node1, buffer, 1);
                    }

                    // This closes the choice wrapper opened above and must match its tag number, 0
                    // here.
                    buffer.decodeClose(0);
                }
                break;
            }
            case BACnet.CHANGE_OF_STATE : {
                if (buffer.isContext(1)) {
                    buffer.decodeOpen(1);
                    node1 = parentNode.createChild((short) 500, "change_of_state");
                    node1.setSort(1);

                    if (buffer.isContext(0)) {
                        node2 = node1.createChild((short) 501, "new_state");
                        node2.setSort(0);
                        // new_state holds one property-states choice, wrapped in context 0, which
                        // decodePropertyStates opens and closes itself.
                        decodePropertyStates(node2, buffer, 0);
                    }

                    if (buffer.isContext(1)) {
                        decodeStatusFlags(node1, buffer, 1);
                    }

                    buffer.decodeClose(1);
                }
                break;
            }
            case BACnet.CHANGE_OF_VALUE : {
                if (buffer.isContext(2)) {
                    buffer.decodeOpen(2);
                    node1 = parentNode.createChild((short) 500, "change_of_value");
                    node1.setSort(2);

                    if (buffer.isContext(0)) {
                        node2 = node1.createChild((short) 501, "new_value");
                        node2.setSort(0);
                        // new_value is itself a CHOICE wrapped in tag 0, so its opening tag is
                        // consumed before peeking the inner selector.
                        buffer.decodeOpen(0);
                        // The selector is 0 for changed bits or 1 for a changed real value. It is
                        // kept as the VALUE attribute and as the sort of the child built below.
                        int choice = buffer.getContext();

                        node2.setIntAttribute(CoreNode.VALUE, choice);

                        CoreNode node3;
                        if (buffer.isContext(0)) {
                            node3 = node2.createChild((short) 408, "changed_bits");
                            node3.setSort(choice);
                            decodeGenericBitString(node3, buffer, 0);
                        }
                        else if (buffer.isContext(1)) {
                            node3 = node2.createChild((short) 404, "changed_value");
                            node3.setSort(choice);
                            ((CoreRealNode)node3).setValue(buffer.decodeReal(1));
                        }
                        // This closes the new_value wrapper; the change_of_value wrapper (tag 2)
                        // is closed only after the status flags.
                        buffer.decodeClose(0);
                    }

                    if (buffer.isContext(1)) {
                        decodeStatusFlags(node1, buffer, 1);
                    }

                    buffer.decodeClose(2);
                }
                break;
            }
            case BACnet.COMMAND_FAILURE : {
                if (buffer.isContext(3)) {
                    buffer.decodeOpen(3);
                    node1 = parentNode.createChild((short) 500, "command_failure");
                    node1.setSort(3);

                    if (buffer.isContext(0)) {
                        // command_value and feedback_value may hold any application type, so
                        // decodeAnyType chooses the node class from the encoded tag.
                        decodeAnyType(node1, buffer, 0, "command_value");
                    }

                    if (buffer.isContext(1)) {
                        decodeStatusFlags(node1, buffer, 1);
                    }

                    if (buffer.isContext(2)) {
                        decodeAnyType(node1, buffer, 2, "feedback_value");
                    }

                    buffer.decodeClose(3);
                }
                break;
            }
            case BACnet.FLOATING_LIMIT : {
                if (buffer.isContext(4)) {
                    buffer.decodeOpen(4);
                    node1 = parentNode.createChild((short) 500, "floating_limit");
                    // This node is sorted by the event type value, not by the literal tag 4 used
                    // for decodeOpen.
                    node1.setSort(eventType);

                    if (buffer.isContext(0)) {
                        // Each real-valued field creates a 404 node, the type decodeAnyType uses
                        // for DATATYPE_REAL, which is why the CoreRealNode cast holds.
                        node2 = node1.createChild((short) 404, "reference_value");
                        node2.setSort(0);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(0));
                    }

                    if (buffer.isContext(1)) {
                        decodeStatusFlags(node1, buffer, 1);
                    }

                    if (buffer.isContext(2)) {
                        node2 = node1.createChild((short) 404, "setpoint_value");
                        node2.setSort(2);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(2));
                    }

                    if (buffer.isContext(3)) {
                        node2 = node1.createChild((short) 404, "error_limit");
                        node2.setSort(3);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(3));
                    }

                    buffer.decodeClose(4);
                }
                break;
            }
            case BACnet.OUT_OF_RANGE : {
                if (buffer.isContext(5)) {
                    buffer.decodeOpen(5);
                    node1 = parentNode.createChild((short) 500, "out_of_range");
                    // As with floating_limit, the sort is the event type value rather than the
                    // literal tag 5.
                    node1.setSort(eventType);

                    if (buffer.isContext(0)) {
                        node2 = node1.createChild((short) 404, "exceeding_value");
                        node2.setSort(0);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(0));
                    }

                    if (buffer.isContext(1)) {
                        decodeStatusFlags(node1, buffer, 1);
                    }

                    if (buffer.isContext(2)) {
                        node2 = node1.createChild((short) 404, "deadband");
                        node2.setSort(2);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(2));
                    }

                    if (buffer.isContext(3)) {
                        node2 = node1.createChild((short) 404, "exceeded_limit");
                        node2.setSort(3);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(3));
                    }

                    buffer.decodeClose(5);
                }

                break;
            }
            case BACnet.COMPLEX_EVENT_TYPE : {
                if (buffer.isContext(6)) {
                    // The node is created before decodeOpen, so it exists even when the list turns
                    // out to be empty.
                    node1 = parentNode.createChild((short) 500, "complex_event_type");
                    node1.setSort(eventType);
                    CoreNode node;

                    buffer.decodeOpen(6);
                    int number = 0;
                    // Reads property values until closing tag 6. Two entries give children
                    // PropertyValue_0 and PropertyValue_1 with sorts 0 and 1; an empty list leaves
                    // complex_event_type without children.
                    while (!buffer.isClose(6)) {
                        String refName = "PropertyValue_" + number;
                        node = node1.createChild((short) 500, refName);
                        node.setSort(number);
                        // Passing -1 makes decodePropertyValue expect its fields directly, without
                        // an enclosing tag per entry.
                        decodePropertyValue(node, buffer, -1);
                        number++;
                    }

                    buffer.decodeClose(6);
                }
                break;
            }
        }

        // Closes the caller-supplied wrapper only after the whole choice has been consumed.
        if (context != -1) buffer.decodeClose(context);
        } catch (CommException ex) {
            if (trace.general) trace.error("ASNBuffer decode error");
            throw ex;
        }
    }

    /**
     * Decodes one application-tagged value of any type, wrapped in the given context tag, into a
     * child named refName. The node class is chosen from the tag type, for example DATATYPE_REAL
     * gives a 404 node whose value is set from the decoded string.
     */
    private static void decodeAnyType(CoreNode parent, ASNBuffer buffer, int context, String refName)
            throws CommException {
        buffer.decodeOpen(context);
        // -1 asks for an application-tagged value rather than a context-tagged one. The value is
        // read as a string first, and the tag type is queried only afterwards.
        String value = buffer.decodeAnyIntoString(-1);
        int tagType = buffer.getTagType();
        CoreNode node = null;

        try {
        switch(tagType) {
            // A null value sets no value string; skipEncoding is called on the buffer instead.
            case BACnet.DATATYPE_NULL: node = parent.createChild((short) 400, refName); buffer.skipEncoding(); break;
            case BACnet.DATATYPE_BOOL: node = parent.createChild((short) 401, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_UNS: node = parent.createChild((short) 402, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_INT: node = parent.createChild((short) 403, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_REAL: node = parent.createChild((short) 404, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_DOUBLE: node = parent.createChild((short) 405, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_OCTSTR: node = parent.createChild((short) 406, refName); node.setValueString(value); break;

            case BACnet.DATATYPE_CHRSTR: node = parent.createChild((short) 407, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_BITSTR: node = parent.createChild((short) 408, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_ENUM: node = parent.createChild((short) 409, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_DATE: node = parent.createChild((short) 410, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_TIME: node = parent.createChild((short) 411, refName); node.setValueString(value); break;
            case BACnet.DATATYPE_OBJID: node = parent.createChild((short) 412, refName); node.setValueString(value); break;

            // Unknown tag types leave node null, so no sort is set, but the closing tag is still
            // consumed below.
            default:
                if (trace.general) trace.error("Application tag unrecognized no core node created");
                break;
        }
    } catch (CommException ex) {
        if (trace.general) trace.error("ASNBuffer decode error");
        throw ex;
    }

        // The sort is set only when a node exists; the closing tag is consumed in every case,
        // keeping the buffer aligned for the caller.
        if (context != -1 && node != null) node.setSort(context);
        buffer.decodeClose(context);
    }

    /**
     * Expands a bit string into boolean children bit0, bit1 and so on, sorted by position. "101"
     * gives bit0 true, bit1 false and bit2 true, and an empty string gives no children.
     */
    private static void decodeGenericBitString(CoreNode parent, ASNBuffer buffer, int context)
            throws CommException {
        CoreNode child;
        String bitString = buffer.decodeBitStringIntoString(context);

        byte[] bits = bitString.getBytes();
        boolean value = false;

        for (int i=0; i<bits.length; i++) {
            // As in decodeStatusFlags, any character other than '0' is treated as a set bit.
            value = bits[i] != '0';
            child = parent.createChild((short) 401, "bit"+i);
            child.setSort(i);
            ((CoreBooleanNode)child).setValue(value);
        }
    }

    /**
     * Decodes the event parameters for one event type, using the same CHOICE tag numbers as
     * decodeNotificationParameters. Unlike there, most inner fields are read without a probe, so
     * they are required and must appear in tag order. An unmatched tag or type leaves the buffer
     * unchanged apart from the outer wrapper.
     */
    public static void decodeEventParameter(CoreNode parentNode, ASNBuffer buffer, int context, int eventType)
            throws CommException, CJDataValueException {
        try {
            if (context != -1) buffer.decodeOpen(context);

            CoreNode node1, node2;
            switch(eventType) {
                case BACnet.CHANGE_OF_BITSTRING : {
                    if (buffer.isContext(0)) {
                        buffer.decodeOpen(0);
                        node1 = parentNode.createChild((short) 500, "change_of_bitString");
                        node1.setSort(0);

                        // time_delay is decoded without isContext, so a missing tag 0 raises a
                        // CommException.
                        node2 = node1.createChild((short) 402, "time_delay");
                        ((CoreUnsignedNode)node2).setValue(buffer.decodeUnsigned(0));
                        node2.setSort(0);

                        // The bitmask node gets its bit children first, and its sort is set
                        // afterwards.
                        CoreNode node3 = node1.createChild((short) 408, "bitmask");
                        decodeGenericBitString(node3, buffer, 1);
                        node3.setSort(1);

                        buffer.decodeOpen(2);
                        CoreNode node4 = node1.createChild((short) 500, "list_of_bitstring_values");
                        node4.setSort(2);
                        // Each list entry is an application-tagged bit string (context -1) decoded
                        // into its own node. The loop ends at closing tag 2; the entries get no
                        // sort.
                        while (!buffer.isClose(2)) {
                            CoreNode node5 = node4.createChild((short) 408, "bitstring");
                            decodeGenericBitString(node5, buffer, -1);
                        }
                        buffer.decodeClose(2);

                        buffer.decodeClose(0);
                    }
                    break;
                }
                case BACnet.CHANGE_OF_STATE : {
                    if (buffer.isContext(1)) {
                        buffer.decodeOpen(1);
                        node1 = parentNode.createChild((short) 500, "change_of_state");

                        // This node keeps its required time_delay field, while change_of_state
                        // itself gets no sort in this branch.
                        node2 = node1.createChild((short) 402, "time_delay");
                        ((CoreUnsignedNode)node2).setValue(buffer.decodeUnsigned(0));
                        node2.setSort(0);

                        CoreNode node3 = node1.createChild((short) 501, "list_of_values");
                        node3.setSort(1);

                        buffer.decodeOpen(1);
                        // Every property-states entry is added under the same list_of_values node,
                        // and each call overwrites that node's VALUE attribute. After a list whose
                        // last entry has choice 3, VALUE is 3.
                        while (!buffer.isClose(1)) {
                            decodePropertyStates(node3, buffer, -1);
                        }
                        // The first close ends the list wrapped in tag 1; the second ends the
                        // change_of_state choice, which also uses tag 1.
                        buffer.decodeClose(1);

                        buffer.decodeClose(1);
                    }
                    break;
                }
                case BACnet.CHANGE_OF_VALUE : {
                    if (buffer.isContext(2)) {
                        buffer.decodeOpen(2);
                        node1 = parentNode.createChild((short) 500, "change_of_value");
                        node1.setSort(2);

                        node2 = node1.createChild((short) 402, "time_delay");
                        ((CoreUnsignedNode)node2).setValue(buffer.decodeUnsigned(0));
                        node2.setSort(0);

                        CoreNode node3 = node1.createChild((short) 501, "cov_criteria");
                        node3.setSort(1);

                        // cov_criteria is a CHOICE wrapped in tag 1. Its selector is peeked after
                        // the opening tag, just as new_value is in the notification decoder.
                        buffer.decodeOpen(1);

                        int choice = buffer.getContext();
                        node3.setIntAttribute(CoreNode.VALUE, choice);
                        CoreNode node;

                        // Selector 0 yields a bitmask of boolean children; selector 1 yields a
                        // real value. Any other selector creates no child but still closes tag 1.
                        if (buffer.isContext(0)) {
                            node = node3.createChild((short) 408, "bitmask");
                            node.setSort(0);
                            decodeGenericBitString(node, buffer, 0);
                        }
                        else if (buffer.isContext(1)) {
                            node = node3.createChild((short) 404, "referenced_property_index");
                            node.setSort(1);
                            ((CoreRealNode)node).setValue(buffer.decodeReal(1));
                        }

                        // Closes are nested innermost first: the criteria choice (1), then the
                        // change_of_value choice (2).
                        buffer.decodeClose(1);
                        buffer.decodeClose(2);
                    }
                    break;
                }
                case BACnet.COMMAND_FAILURE : {
                    if (buffer.isContext(3)) {
                        buffer.decodeOpen(3);
                        node1 = parentNode.createChild((short) 500, "command_failure");
                        node1.setSort(3);

                        node2 = node1.createChild((short) 402, "time_delay");
                        node2.setSort(0);
                        ((CoreUnsignedNode)node2).setValue(buffer.decodeUnsigned(0));

                        CoreNode node3 = node1.createChild((short) 500, "feedback_property_reference");
                        node3.setSort(1);

                        // The feedback reference is wrapped in tag 1, and the helper consumes both
                        // its opening and closing tags.
                        decodeObjectPropertyReference(node3, buffer, 1);

                        buffer.decodeClose(3);
                    }
                    break;
                }
                case BACnet.FLOATING_LIMIT : {
                    if (buffer.isContext(4)) {
                        buffer.decodeOpen(4);
                        // Every floating_limit field is read unconditionally in tag order 0 to 4:
                        // the delay, the setpoint reference, then three reals.
                        CoreNode sequenceNode = parentNode.createChild((short) 500, "floating_limit");
                        sequenceNode.setSort(4);

                        node2 = sequenceNode.createChild((short) 402, "time_delay");
                        node2.setSort(0);
                        ((CoreUnsignedNode)node2).setValue(buffer.decodeUnsigned(0));

                        node2 = sequenceNode.createChild((short) 500, "setpoint_reference");
                        node2.setSort(1);

                        // The setpoint reference must be fully decoded before the low_diff_limit
                        // real at tag 2 is reached.
                        decodeObjectPropertyReference(node2, buffer, 1);

                        node2 = sequenceNode.createChild((short) 404, "low_diff_limit");
                        node2.setSort(2);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(2));

                        node2 = sequenceNode.createChild((short) 404, "high_diff_limit");
                        node2.setSort(3);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(3));

                        node2 = sequenceNode.createChild((short) 404, "deadband");
                        node2.setSort(4);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(4));

                        buffer.decodeClose(4);
                    }
                    break;
                }
                case BACnet.OUT_OF_RANGE : {
                    if (buffer.isContext(5)) {
                        buffer.decodeOpen(5);
                        // Every out_of_range field is required and is read in tag order 0 to 3.
                        CoreNode sequenceNode = parentNode.createChild((short) 500, "out_of_range");
                        sequenceNode.setSort(5);

                        node2 = sequenceNode.createChild((short) 402, "time_delay");
                        node2.setSort(0);
                        ((CoreUnsignedNode)node2).setValue(buffer.decodeUnsigned(0));

                        node2 = sequenceNode.createChild((short) 404, "low_limit");
                        node2.setSort(1);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(1));

                        node2 = sequenceNode.createChild((short) 404, "high_limit");
                        node2.setSort(2);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(2));

                        node2 = sequenceNode.createChild((short) 404, "deadband");
                        node2.setSort(3);
                        ((CoreRealNode)node2).setValue(buffer.decodeReal(3));

                        buffer.decodeClose(5);
                    }
                    break;
                }
            }

            // The outer wrapper is closed only on success; on an exception the buffer is left
            // wherever decoding stopped.
            if (context != -1) buffer.decodeClose(context);
        } catch (CommException ex) {
            // Both exception types are logged with their cause and rethrown unchanged, so callers
            // see the original failure.
            if (trace.general) trace.error("ASNBuffer decode error", ex);
            throw ex;
        } catch (CJDataValueException e) {
            if (trace.general) trace.error("Conversion from ASN to node failed", e);
            throw e;
        }
    }

    /**
     * Decodes an object property reference. The object id at tag 0 and the property id at tag 1
     * are required, while the array index at tag 2 and the device id at tag 3 are optional. These
     * fields must arrive in that order.
     */
    private static void decodeObjectPropertyReference(CoreNode parentNode, ASNBuffer buffer, int context)
            throws CommException, CJDataValueException {
        if (context != -1) buffer.decodeOpen(context);

        // Type 412 matches the node type decodeAnyType uses for DATATYPE_OBJID, so the
        // CoreObjIdNode cast holds.
        CoreNode node = parentNode.createChild((short) 412, "objectidentifier");
        node.setSort(0);
        ((CoreObjIdNode)node).setValue(buffer.decodeObjectId(0));

        node = parentNode.createChild((short) 409, "propertyidentifier");
        node.setSort(1);
        ((CoreEnumeratedNode)node).setValue(buffer.decodeEnumerated(1));

        // Absent optional tags simply create no child. The probes run in order, so a device id is
        // still found when no array index precedes it.
        if (buffer.isContext(2)) {
            node = parentNode.createChild((short) 402, "propertyarrayindex");
            node.setSort(2);
            ((CoreUnsignedNode)node).setValue(buffer.decodeUnsigned(2));
        }

        if (buffer.isContext(3)) {
            node = parentNode.createChild((short) 412, "deviceidentifier");
            node.setSort(3);
            ((CoreObjIdNode)node).setValue(buffer.decodeObjectId(3));
        }

        // With -1 the caller owns the surrounding tags; otherwise the reference's closing tag is
        // consumed here.
        if (context != -1) buffer.decodeClose(context);
    }
}
