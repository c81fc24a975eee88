/*
 * Serves confirmed service 20 requests that read grouped values out of the device's Properties,
 * answering each group with the values stored under keys built from its path. process decodes a
 * cp_number and an optional save flag, then either a list of groups, a read identifier naming a
 * saved group list, or a group type that is decoded and ignored. buildResponses resolves each
 * property through lookupAndGetResult, and sendResult encodes the groups together with a par_stamp
 * read by readParstamp. Saved group lists live in savedRequests under keys from a static counter,
 * so a later request can repeat the same read by identifier. Decoding failures become rejects and
 * lookup failures become error replies.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ptConsumer_20 implements IPTServiceConsumer {
    private static final CJTrace trace = new CJTrace(ptConsumer_20.class);

    BACnetServer server = null;
    Properties device_properties;
    /**
     * Maps a read identifier to the group list saved under it; when an identifier comes round
     * again, put replaces the older list.
     */
    Map<Integer, List<request_format>> savedRequests = new TreeMap<Integer, List<request_format>>();

    /**
     * Names one property either by number or, while pid stays -1, by name. toString yields the
     * "<12>" or "<name>" suffix that is appended to a group path to form the Properties key, and
     * value receives the looked-up encoding.
     */
    public static class PropertyRef {
        int pid = -1;
        String name = "";
        ASNBuffer value;

        public PropertyRef(String name) {
            this.name = name;
        }

        public PropertyRef(int pid) {
            this.pid = pid;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (pid != -1)
                sb.append("<").append(pid).append(">");
            else
                sb.append("<").append(name).append(">");
            return sb.toString();
        }

        public void setValue(ASNBuffer buf) {
            value = buf;
        }
    }

    /**
     * Binary group path. process puts cp_number first and the decoded path numbers after it, so
     * [5, 3, 7] prints as "<5><3><7>".
     */
    public static class GroupPath {
        List<Integer> path;

        public GroupPath() {
            path = new ArrayList<Integer>();
        }

        public GroupPath(List path) {
            this.path = path;
        }

        public void add(Integer item) {
            path.add(item);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (path == null)
                return "";
            for (int item : path) {
                sb.append("<").append(item).append(">");
            }
            return sb.toString();
        }
    }

    /**
     * One requested group, in one of two forms: a binary path (path set), or a cp_number plus an
     * explicit path string (path null). isBinaryPathUsed and getPathStr choose by whether path is
     * null; e.g. cp_number 5 with exp_path "abc" gives "<5><abc>".
     */
    public static class request_format {
        GroupPath path;
        String exp_path = "";
        int cp_number = 1;
        List<PropertyRef> properties;

        public request_format(int cp_number, String exp_path, List properties) {
            this.cp_number = cp_number;
            this.exp_path = exp_path;
            this.properties = properties;
        }

        public request_format(GroupPath path, List properties) {
            this.path = path;
            this.properties = properties;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (path != null)
                sb.append(path);
            else
                sb.append("<").append(cp_number).append("><").append(exp_path).append(">");
            sb.append("<").append(properties).append(">");
            return sb.toString();
        }

        public String getPathStr() {
            if (path == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<").append(cp_number).append("><").append(exp_path).append(">");
                return sb.toString();
            } else
                return path.toString();
        }

        public boolean isBinaryPathUsed() {
            return path != null ? true : false;
        }
    }

    /**
     * Result for one group, carrying the same path form as its request and the property refs whose
     * values have been filled in.
     */
    public static class response_format {
        GroupPath group_path;
        String exp_path = "";
        List<PropertyRef> values;

        public response_format(GroupPath path, List values) {
            this.group_path = path;
            this.values = values;
        }

        public response_format(String exp_path, List values) {
            this.exp_path = exp_path;
            this.values = values;
        }

        public boolean isBinaryPathUsed() {
            return group_path != null ? true : false;
        }
    }


    public ptConsumer_20(BACnetProtocol protocol, Properties devProps) {

        server = protocol.getServer();
        device_properties = devProps;
    }

    //This is used to build unique save identifiers for the saved requests
    private static int global_read_request = 0;

    /**
     * Increments first and then takes the remainder, so successive keys run 1, 2, …, 998, 0, 1, …,
     * and a key repeats after 999 calls.
     */
    private synchronized int getReadKey() {
        global_read_request = ++global_read_request % 999;
        return global_read_request;
    }

    private int saveRequests(List<request_format> requests) {
        int readKey = getReadKey();
        savedRequests.put(readKey, requests);
        return readKey;
    }

    /**
     * An unknown identifier yields an empty list. That leads sendResult to answer with an
     * inconsistent-parameters error.
     */
    private List<request_format> getSavedRequests(int readKey) {
        if (savedRequests.containsKey(readKey)) {
            return savedRequests.get(readKey);
        } else
            return Collections.EMPTY_LIST;
    }

    @Override
    public void process(BACnetPacket p) {
        if (trace.detail) trace.info("Process PT_20");

        List<request_format> requests = new ArrayList<request_format>(1);
        boolean save_request = false;
        int read_request_identifier = -1;

        FileObject fobj = null;
        int cp_number = 0;
        System.out.println("Request Packet Size: " + p.getAsnBuffer().getBufferSize());
        try {
            // Context 0 (cp_number) is required and context 1 (save flag) is optional. After them,
            // at most one of contexts 2, 3 or 4 is handled; with none, the request list stays
            // empty.
            cp_number = p.decodeUnsigned(0);

            if (p.isContext(1)) {
                save_request = p.decodeBoolean(1);
            }

            if (p.isContext(2)) {
                p.decodeOpen(2);
                while (!p.isClose(2) && p.hasMore()) {

                    // Each group must begin with tag 0, 1 or 2. A group that has only a property
                    // list gets a path holding just cp_number.
                    if (!p.isContext(0) && !p.isContext(1) && !p.isContext(2)) {
                        sendReject(server, p, BACnetRejectException.REJECT_INVALID_TAG.getValue());
                        return;
                    }
                    GroupPath pgroup_path = new GroupPath();
                    String pgroup_path_str = "";
                    List properties = new ArrayList();

                    pgroup_path.add(cp_number);

                    //This is a binary group path
                    if (p.isContext(0)) {
                        p.decodeOpen(0);
                        while (!p.isClose(0) && p.hasMore()) {
                            pgroup_path.add(p.decodeUnsigned(-1));
                        }
                        p.decodeClose(0);
                    }//this is an explicit path
                    else if (p.isContext(1)) {
                        pgroup_path_str = p.decodeCharacterString(1);
                    }

                    if (p.isContext(2)) {
                        p.decodeOpen(2);
                        while (!p.isClose(2) && p.hasMore()) {
                            // Unsigned-tagged entries are property numbers; anything else is
                            // decoded as a character-string name.
                            if (p.isTagType((byte) BACnet.DATATYPE_UNS)) {
                                int pid = p.decodeUnsigned(-1);
                                properties.add(new PropertyRef(pid));
                            } else {
                                String name = p.decodeCharacterString(-1);
                                properties.add(new PropertyRef(name));
                            }
                        }
                        p.decodeClose(2);
                    }

                    // A non-empty explicit path selects the explicit form, with cp_number taken
                    // from the path's first element. Otherwise the binary path is used, even when
                    // tag 0 was absent.
                    if (pgroup_path_str.isEmpty()) {
                        requests.add(new request_format(pgroup_path, properties));
                    }
                    else
                        requests.add(new request_format(pgroup_path.path.get(0), pgroup_path_str, properties));
                }
                p.decodeClose(2);
            }
            //3 Implies apdu has the read request identifier and the saved requests for it are reused
            else if (p.isContext(3)) {
                read_request_identifier = p.decodeUnsigned(3);
            } else if (p.isContext(4)) {
                // The group type is consumed but adds no requests, so the reply carries the
                // empty-result error.
                p.decodeEnumerated(4);
                System.out.println("Group Type Usage has not been implemented.  Response will be empty.");
            }
        } catch (CommException ex) {
            sendReject(server, p, BACnetRejectException.REJECT_INVALID_TAG.getValue());
            return;
        }

        // A supplied identifier wins over the save flag. Saving stores the same list objects, so
        // property lists that buildResponses fills in later remain in the saved entry; the new key
        // is then echoed in the reply.
        if (read_request_identifier != -1)
            requests = getSavedRequests(read_request_identifier);
        else if (save_request)
            read_request_identifier = saveRequests(requests);

        System.out.println(read_request_identifier + ": " + requests.size() + ": " + requests.toString());
        try {
            List<response_format> responses = buildResponses(requests);
            sendResult(server, p, cp_number, responses, read_request_identifier);
        } catch (CommException bx) {
            // A lookup failure anywhere in buildResponses drops the whole result, and an error
            // with the exception's reason is sent instead.
            sendError(server, p, bx.getReason());
        }
    }

    private List<response_format> buildResponses(List<request_format> requests) throws CommException {
        List<response_format> responses = new ArrayList<response_format>(1);
        //Gather properties for each path
        for (request_format req : requests) {

            //If property list is empty, load up with all properties for group path
            if (req.properties.isEmpty()) {
                // An empty property list is filled from the entry "<path>.pids"; e.g.
                // "<5><3><7>.pids" = "12, flow" gives pid 12 and name flow. A missing entry leaves
                // the list empty, which sendResult reports as an unknown property.
                String listofproperties = device_properties.getProperty(req.getPathStr() + ".pids", "");
                StringTokenizer toks = new StringTokenizer(listofproperties, ", ");
                while (toks.hasMoreTokens()) {
                    int propid = -1;
                    String name = "";
                    String property = toks.nextToken();
                    try {
                        // Tokens that parse as integers become numbered refs, and all others
                        // become named refs.
                        propid = Integer.parseInt(property);
                        req.properties.add(new PropertyRef(propid));
                    } catch (NumberFormatException nfx) {
                        name = property;
                        req.properties.add(new PropertyRef(name));
                    }
                }
            }
            //Let's look up the properties
            for (PropertyRef pref : req.properties) {
                //Look up the property value
                ASNBuffer buf = lookupAndGetResult(req.getPathStr(), pref);
                // Each value is stored on the ref itself, so the request's property list doubles
                // as the response's value list.
                pref.setValue(buf);
            }
            if (req.isBinaryPathUsed())
                responses.add(new response_format(req.path, req.properties));
            else
                responses.add(new response_format(req.exp_path, req.properties));

        }
        return responses;
    }

    /**
     * Looks up the path plus the ref's suffix; e.g. "<5><3><7>" with pid 12 gives key
     * "<5><3><7><12>". The encoding and any CommException come from ObjectHelper.
     */
    private ASNBuffer lookupAndGetResult(String path, PropertyRef pref) throws CommException {

        String fullPath = path + pref.toString();

        ASNBuffer buf = ObjectHelper.getPropertyValueFromProperties(device_properties, fullPath);

        return buf;
    }

    @Override
    public boolean useDeadList() {
        return false;
    }

    @Override
    public int getServiceNumber() {
        return 20;
    }

    private void sendReject(BACnetServer server, BACnetPacket p, int reason) {
        try {
            BACnetPacket response = p.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();
            response.writeByte((byte) reason);
            response.setPDUType((byte) BACnet.APCI_TYPE_REJECT);
            response.setInvokeID(p.getReceivedInvokeID());
            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_REJECT);
        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }

    private void sendError(BACnetServer server, BACnetPacket p, int reason) {
        try {
            BACnetPacket response = p.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();
            response.setServiceChoice(p.receivedServiceChoice);
            response.encodeUnsigned(0, 24);
            response.encodeUnsigned(1, getServiceNumber());
            response.encodeOpen(2);
            response.encodeError(0, reason);
            response.encodeClose(2);
            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);
        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nests the groups as context 2, then 0, then a list under 0. After that list come the
     * optional read identifier (context 1) and the par_stamp (context 2), before the outer 0 is
     * closed.
     */
    private void sendResult(BACnetServer server, BACnetPacket p, int cp_number, List<response_format> result, int read_request_identifier) {

        try {
            BACnetPacket response = p.createResponsePacket();
            response.resetWritePointers();

            response.setServiceChoice(p.receivedServiceChoice);
            response.encodeUnsigned(0, 24);
            response.encodeUnsigned(1, getServiceNumber());
            //Encompasses entire response in a constructed type.  Must not be included in any further context
            response.encodeOpen(2);

            //Header to handle multiple property groups in the root list
            if( result.isEmpty()) {
                // With no groups at all, a single inconsistent-parameters error takes the place of
                // the group list.
                int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS);
                response.encodeError(1, reason);
            }
            else {
                response.encodeOpen(0);
                response.encodeOpen(0);

                for (response_format resp : result) {

                    if (resp.isBinaryPathUsed()) {
                        response.encodeOpen(0);
                        // Starts at index 1 so that the cp_number placed first by process is not
                        // repeated; [5, 3, 7] is sent as 3, 7.
                        for (int i = 1; i < resp.group_path.path.size(); i++)
                            response.encodeUnsigned(-1, resp.group_path.path.get(i));

                        response.encodeClose(0);
                    } else
                        response.encodeCharacterString(1, resp.exp_path, (byte) BACnet.ANSI_X34);

                    // A group with no properties gets an unknown-property error in place of its
                    // value list.
                    if (resp.values == null || resp.values.isEmpty() ) {
                        int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
                        response.encodeError(2, reason);
                    }
                    else {

                        response.encodeOpen(1);

                        for (PropertyRef valpair : resp.values) {
                            response.encodeOpen(0);
                            if (valpair.pid != -1)
                                response.encodeUnsigned(-1, valpair.pid);
                            else
                                response.encodeCharacterString(-1, valpair.name, (byte) BACnet.ANSI_X34);
                            response.encodeClose(0);

                            // An empty looked-up buffer is reported for that property alone as
                            // unknown, and the group's other properties are still sent.
                            if (valpair.value.isEmpty()) {
                                int reason = BACnetErrorException.buildReason(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
                                response.encodeError(2, reason);
                            } else {
                                response.encodeOpen(1);
                                // The looked-up buffer is copied in as already-encoded data and
                                // wrapped in context 1.
                                response.putBuffer(valpair.value);
                                response.encodeClose(1);
                            }
                        }
                        response.encodeClose(1);
                    }
                }
                response.encodeClose(0);

                // Present only when the request named or saved an identifier.
                if (read_request_identifier != -1)
                    response.encodeUnsigned(1, read_request_identifier);

                PropertyRef parStamp_pref = readParstamp(cp_number);
                ASNBuffer buf = parStamp_pref.value;
                // readParstamp resets the buffer after its trial decode, which is why the value is
                // decoded again here.
                long par_stamp = buf.decodeUnsignedAsLong(-1);
                response.getAsnBuffer().encodeUnsignedAsLong(2, par_stamp);
                response.encodeClose(0);
            }
            response.encodeClose(2);

            System.out.println("Response Size: " + response.getAsnBuffer().getBufferSize() + " Number of PGs: " + result.size());
            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);

        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the key "<cp><program><par_stamp>", e.g. "<5><program><par_stamp>". The trial decode
     * checks that the value decodes as an unsigned. If the lookup or that decode throws
     * CommException, a buffer holding an encoded 0 is used instead.
     */
    private PropertyRef readParstamp(int cp_number) {
        String path = "<" + cp_number + ">";
        PropertyRef parstamp_pref = new PropertyRef("par_stamp");
        path = path + "<program>";
        ASNBuffer buf = null;
        try {
            buf = lookupAndGetResult(path, parstamp_pref);
            buf.decodeUnsignedAsLong(-1);
            buf.reset();
        } catch (CommException e) {
            System.out.println("par_stamp not found in properties file of device.  Add " + path + parstamp_pref.toString() + " to resolve.");
            buf = new ASNBuffer(10);
            try {
                buf.encodeUnsigned(-1, 0);
            } catch (CommException e1) {
                e1.printStackTrace();
            }
        }
        parstamp_pref.setValue(buf);
        return parstamp_pref;
    }

}
