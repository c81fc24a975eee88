/*
 * Handles private-transfer request 21, which overwrites property values stored in the device's
 * Properties table and answers with the properties that could not be written. process first
 * decodes the whole packet into request_format groups, each holding a path (binary GroupPath or
 * string) and raw PropertyRef values, and sends a reject if decoding fails. It then checks each
 * property against the table with passesErrorCheck. Passing ones are written through
 * setPropertyResult, which also refreshes the par_stamp entry for the cp number, and failures are
 * collected per group. sendResult encodes those failures plus the current par_stamp into a complex
 * ack.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ptConsumer_21 implements IPTServiceConsumer
{
    private static final CJTrace trace = new CJTrace(ptConsumer_21.class);
    /**
     * Used only to send the reply packets; taken from the protocol at construction.
     */
    BACnetServer server = null;
    /**
     * Property table read by the checks and written by writeProperty; keys are built from <...>
     * segments such as <5><program><par_stamp>, and writes go straight into the table passed to
     * the constructor.
     */
    Properties device_properties;

    /**
     * One property to overwrite: either a numeric pid or, when pid stays -1, a name; toString
     * gives the key segment used in the property table, e.g. pid 85 gives "<85>" and name
     * par_stamp gives "<par_stamp>".
     */
    public static class PropertyRef
    {
        int pid = -1;
        String name = "";
        ASNBuffer value;                                        // just store the value unparsed (except for tagged wrapper)
        /**
         * Set only when the property fails passesErrorCheck; a non-null error is what places the
         * ref in the reply.
         */
        BACnetErrorException error = null;

        public PropertyRef(String name)                         // named property
        {
            this.name = name;
        }

        public PropertyRef(int pid)                             // built-in property
        {
            this.pid = pid;
        }

        public boolean hasError()
        {
            return error != null;
        }

        public BACnetErrorException getError()
        {
            return error;
        }

        public void setError(BACnetErrorException e)
        {
            error = e;
        }

        /**
         * A pid of -1 is the marker for a named reference, so a ref built with pid -1 is treated
         * as named.
         */
        public boolean isBinary()
        {
            return pid != -1;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            if (isBinary())
                sb.append("<").append(pid).append(">");
            else
                sb.append("<").append(name).append(">");

            return sb.toString();
        }

        public void setValue(ASNBuffer buf)
        {
            this.value = buf;
        }

        public ASNBuffer getValue()
        {
            return this.value;
        }

    }

    /**
     * Numeric path of a property group; during decoding the cp number is added first, so [5, 1, 2]
     * prints as <5><1><2> and that string is the table key prefix.
     */
    public static class GroupPath
    {
        List<Integer> path;

        public GroupPath()
        {
            path = new ArrayList<Integer>();
        }

        public GroupPath(List path)
        {
            this.path = path;
        }

        public void add(Integer item)
        {
            path.add(item);
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // A null list, possible through the List constructor, yields an empty prefix rather
            // than an exception.
            if (path == null)
                return "";

            for (int item : path)
                sb.append("<").append(item).append(">");

            return sb.toString();
        }
    }

    /**
     * One decoded group: either a binary GroupPath (cp number included) or a string exp_path
     * paired with cp_number, plus its property refs in packet order.
     */
    public static class request_format
    {
        GroupPath path;                                          // 'path' version
        String exp_path = "";
        int cp_number = 1;
        List<PropertyRef> properties;

        public request_format(int cp_number, String exp_path, List properties)
        {
            this.exp_path = exp_path;
            this.cp_number = cp_number;
            this.properties = properties;
        }

        public request_format(GroupPath path, List properties)
        {
            this.path = path;
            this.properties = properties;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            if (path != null)
                sb.append(path);
            else
                sb.append(exp_path);
            sb.append("<").append(properties).append(">");
            return sb.toString();
        }

        /**
         * For cp 5 and exp_path "zone" this gives "<5><zone>"; a binary path [5, 1, 2] gives
         * "<5><1><2>".
         */
        public String getPathStr()
        {
            if (path == null)                                               // if string path requested...
                return "<" + cp_number + ">" + "<" + exp_path + ">";        // add cp num
            return path.toString();                                         // else assume already begins with cp
        }

        public boolean isBinaryPathUsed()
        {
            return (path != null);
        }
    }

    /**
     * Reply entry for one group; values holds only the refs that failed, so an empty list means
     * the group was written without error and sendResult skips it.
     */
    public static class response_format
    {
        GroupPath group_path;
        String exp_path = "";
        List<PropertyRef> values;

        public response_format(GroupPath path, List values)
        {
            this.group_path = path;
            this.values = values;
        }

        public response_format(String exp_path, List values)
        {
            this.exp_path = exp_path;
            this.values = values;
        }

        public boolean isBinaryPathUsed()
        {
            return (group_path != null);
        }

    }

    public ptConsumer_21(BACnetProtocol protocol, Properties devProps)
    {
        this.server = protocol.getServer();
        this.device_properties = devProps;
    }

    /**
     * Decodes everything before touching the table, so a malformed packet is rejected without
     * writing any property; a CommException during the later check-and-write loop leaves earlier
     * writes of the same packet in place and sends an error instead of a result.
     */
    public void process(BACnetPacket packet)
    {
        if (trace.detail)
            trace.info("Process PT_21");

        List<request_format> requests = new ArrayList<request_format>(1);                   // will hold all groups of property values
        List<PropertyRef> properties;

        FileObject fobj = null;
        int cp_number = 0;
        try {
            // The cp number comes from context tag 0 and prefixes every group path and the
            // par_stamp key.
            cp_number=packet.decodeUnsigned(0);
            
            packet.decodeOpen(1);
            // Each pass decodes one group until closing tag 1; hasMore keeps the loop from running
            // past the end of a packet that lacks the closing tag.
            while (!packet.isClose(1) && packet.hasMore())
            {

                GroupPath pgroup_path = new GroupPath();
                String pgroup_path_str = "";

                properties = new ArrayList<PropertyRef>();
                
                // The cp number is placed first so the binary path string matches the <cp><...>
                // key layout.
                pgroup_path.add(cp_number);

                // binary group path
                if (packet.isContext(0))
                {
                    // Binary path: a list of unsigned values between opening and closing tag 0.
                    packet.decodeOpen(0);
                    while (!packet.isClose(0) && packet.hasMore())
                        pgroup_path.add(packet.decodeUnsigned(-1));

                    packet.decodeClose(0);
                }

                else if (packet.isContext(1))    // string group path
                {
                    pgroup_path_str = packet.decodeCharacterString(1);
                }

                decodePropertyRefValuePairs(packet,properties);

                // An empty string path means the binary form was used, or neither tag appeared,
                // which leaves a path holding just the cp number.
                if (pgroup_path_str.isEmpty())
                    requests.add(new request_format(pgroup_path, properties));
                else
                    requests.add(new request_format(cp_number, pgroup_path_str, properties));
            }
            
            packet.decodeClose(1);
        }
        catch (CommException ex)                                            // invalid parsing
        {
            // Any CommException while decoding is answered with an invalid-tag reject.
            sendReject(server, packet, BACnetRejectException.REJECT_INVALID_TAG.getValue());
            return;
        }

        System.out.println(requests.toString());


        List<response_format> responses = new ArrayList<response_format>(1);

        try
        {
            for (request_format req : requests)
            {
                // Collects only failing refs; passing ones are written immediately.
                List<PropertyRef> error_props = new ArrayList<PropertyRef>();
                for (PropertyRef pref : req.properties)
                {
                    // The check and the write use the same key prefix, so a property is written
                    // only where a value was found.
                    if (passesErrorCheck(req.getPathStr(), pref))
                        setPropertyResult(cp_number,req.getPathStr(), pref);
                    else
                        error_props.add(pref);
                }

                if (req.isBinaryPathUsed())
                    responses.add(new response_format(req.path, error_props));
                else
                    responses.add(new response_format(req.exp_path, error_props));
            }

        }
        catch (CommException bx)
        {
            // The exception's reason becomes the error code in the reply, and the remaining groups
            // are not processed.
            sendError(server,packet, bx.getReason());
            return;
        }

        // cp_number is the one decoded at the start, so the reply reports that cp's par_stamp.
        sendResult(server, packet, cp_number , responses);
    }

    /**
     * Reads the context-2 list of ref/value pairs: each ref sits in tag 0 as an application
     * unsigned (tag type 2) pid or a character-string name, and each value is copied out of tag 1
     * without decoding.
     */
    private void decodePropertyRefValuePairs(BACnetPacket packet, List<PropertyRef> properties)
            throws CommException
    {
        packet.decodeOpen(2);                                                   // it's like a seq of seq (imagined)
        while (!packet.isClose(2) && packet.hasMore())
        {
            packet.decodeOpen(0);                                               // the REF to be overwritten
            PropertyRef propref;
            if (packet.isTagType((byte) 2))
            {
                int pid = packet.decodeUnsigned(-1);
                propref = new PropertyRef(pid);
            }
            else
            {
                String name = packet.decodeCharacterString(-1);
                propref = new PropertyRef(name);
            }
            packet.decodeClose(0);
            packet.decodeOpen(1);                                               // the VALUES to be overwritten

            ASNBuffer buf = new ASNBuffer(10);
            // The copy stops at the first closing tag 1 or at packet end, keeping the value's
            // encoding intact for writeProperty.
            while (packet.hasMore() && !packet.isClose(1))
            {
                byte b = packet.readByte();
                buf.writeByte(b);
            }

            propref.setValue(buf);
            properties.add(propref);

            packet.decodeClose(1);
        }
        packet.decodeClose(2);
    }

    /**
     * The key is the group prefix plus the ref segment, e.g. "<5><1><2>" + "<85>" =
     * "<5><1><2><85>"; turning the stored entry into a buffer is left to ObjectHelper.
     */
    private ASNBuffer lookupAndGetResult(String path, PropertyRef pref)
            throws CommException
    {
        String fullPath = path + pref.toString();

        ASNBuffer buf = null;
        buf = ObjectHelper.getPropertyValueFromProperties(device_properties, fullPath);
        return buf;
    }

    /**
     * A group is known only if the table has a "<prefix>.pids" entry, e.g. "<5><1><2>.pids", and a
     * property is writable only if a value already exists at its key; either failure stores an
     * error on the ref and returns false.
     */
    private boolean passesErrorCheck(String path, PropertyRef pref)
            throws CommException
    {
        String propertyGroupList = device_properties.getProperty(path+".pids");
        if (propertyGroupList == null)
        {
            BACnetErrorException ee =
                new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ErrorCode.createErrorCode((short)999,"Unknown Property Group",999),      // TODO: create new?
                    "property group definition not found in simulator.");
            pref.setError(ee);
        }
        else
        {
            ASNBuffer buffer = lookupAndGetResult(path, pref);

            if (buffer.isEmpty())
            {
                BACnetErrorException ee =
                    new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        "property not found in simulator.");
                pref.setError(ee);
            }
        }

        if (pref.hasError())
            return false;
        else
            return true;

    }

    /**
     * Reads <cp><program><par_stamp> and checks that it decodes as an unsigned long; if the lookup
     * or decode throws, it prints the key to add and falls back to an encoded 0, so callers still
     * get a value.
     */
    private PropertyRef readParstamp(int cp_number)
    {
        String path = "<"+cp_number+">";
        PropertyRef parstamp_pref = new PropertyRef("par_stamp");
        path +=  "<"+"program>";

        ASNBuffer buf;
        try
        {
            buf = lookupAndGetResult(path, parstamp_pref);
            buf.decodeUnsignedAsLong(-1);                       // validate the stored value
            // Rewinds after the validating decode, since sendResult decodes this same buffer
            // again.
            buf.reset();
        }
        catch (CommException e)
        {
            System.out.println("par_stamp not found in properties file of device.  Add " + path  + parstamp_pref.toString() + " to resolve.");
            buf = new ASNBuffer(10);
            try
            {
                buf.encodeUnsigned(-1,0);
            }
            catch (CommException e1)
            {
                e1.printStackTrace();
            }
        }
        parstamp_pref.setValue(buf);
        return parstamp_pref;
    }

    /**
     * Reuses the ref from readParstamp only for its name; its value is replaced by the current
     * time in milliseconds, so each write gives a new stamp.
     */
    private PropertyRef bumpParstamp(int cp_number)
    {
        PropertyRef parstamp_pref = readParstamp(cp_number);

        long parstamp = System.currentTimeMillis();
        ASNBuffer pbuf = new ASNBuffer(10);
        try
        {
            pbuf.encodeUnsignedAsLong(-1, parstamp);
        }
        catch (CommException e)
        {
            e.printStackTrace();
        }
        parstamp_pref.setValue(pbuf);

        return parstamp_pref;
    }

    /**
     * Stores the raw value bytes as the text BACnetDebug.tsByteArray produces, under the same
     * <prefix><ref> key the check looked up, replacing the old entry.
     */
    private void writeProperty(String path, PropertyRef pref)
        throws CommException
    {
        String fullPath = path + pref.toString();
        StringBuilder tmp = new StringBuilder();
        tmp.append(BACnetDebug.tsByteArray(pref.getValue().getData(), -1).trim());      // convert to string and trim surrounding whitespace

        device_properties.setProperty(fullPath,tmp.toString());
    }

    /**
     * The value is written before the stamp, so a throw on the value write leaves the stamp
     * unchanged; each successful property write stores its own stamp, and the last one remains.
     */
    private void setPropertyResult( int cp_number,String path, PropertyRef pref) throws CommException {
        // write in new value
        writeProperty(path,pref);
        PropertyRef parstamp_pref = bumpParstamp(cp_number);
        
        writeProperty("<"+cp_number+">"+ "<program>",parstamp_pref);
    }

    public boolean useDeadList()
    {
        return false;
    }

    public int getServiceNumber()
    {
        return 21;
    }

    /**
     * Builds an abort PDU whose only body byte is the reason, with the server bit set and the
     * request's invoke id.
     */
    private void sendAbort(BACnetServer server, BACnetPacket packet, int reason)
    {
        try
        {
            BACnetPacket response = packet.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();

            response.writeByte((byte) reason);

            response.setPDUType((byte) BACnet.APCI_TYPE_ABORT);
            response.setServerBit(true);
            response.setInvokeID(packet.getReceivedInvokeID());

            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_ABORT);
        }
        catch (CommException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same shape as the abort but with a reject PDU type and no server bit.
     */
    private void sendReject(BACnetServer server, BACnetPacket packet, int reason)
    {
        try
        {
            BACnetPacket response = packet.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();

            response.writeByte((byte) reason);

            response.setPDUType((byte) BACnet.APCI_TYPE_REJECT);
            response.setInvokeID(packet.getReceivedInvokeID());

            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_REJECT);
        }
        catch (CommException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Answers inside a complex ack rather than an error PDU: the same 24 and service number header
     * as sendResult, with the reason encoded under context 1 inside tag 2.
     */
    private void sendError(BACnetServer server, BACnetPacket packet, int reason)
    {
        try
        {
            BACnetPacket response = packet.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();

            response.setServiceChoice(packet.receivedServiceChoice);
            response.encodeUnsigned(0, 24);
            
            response.encodeUnsigned(1, getServiceNumber());
            
            response.encodeOpen(2);
            response.encodeError(1, reason);
            response.encodeClose(2);
            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);
        }
        catch (CommException ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Layout inside tag 2: an optional tag 0 wrapping each failing group's path and a tag-1 list
     * of ref/error pairs, then the par_stamp under context 2.
     */
    private void sendResult(BACnetServer server, BACnetPacket packet, int cp_number, List<response_format> result)
    {
        try
        {
            BACnetPacket response = packet.createResponsePacket();

            response.resetWritePointers();

            response.setServiceChoice(packet.receivedServiceChoice);

            response.encodeUnsigned(0, 24);
            
            response.encodeUnsigned(1, getServiceNumber());
            
            response.encodeOpen(2);

            // open only if there's an error in there
            if (anyResponsesHaveError(result))
                response.encodeOpen(0);


            for (response_format resp : result)
            {               
                // empty reponse = no errors
                if (resp.values == null || resp.values.isEmpty())
                    continue;

                // write out group path (or string value)
                if (resp.isBinaryPathUsed())
                {
                    // The leading cp number added during decoding is dropped from the path; the
                    // list is the same one held by the request, so the request's path loses it
                    // too.
                    response.encodeOpen(0);
                    resp.group_path.path.remove(0);
                    for (int item : resp.group_path.path)
                        response.encodeUnsigned(-1,item);
                    response.encodeClose(0);
                }
                else
                    response.encodeCharacterString(1, resp.exp_path, (byte) BACnet.ANSI_X34);

                // write out property errors
                response.encodeOpen(1);
                for (PropertyRef valpair : resp.values)
                {
                    if (valpair.hasError())                                // sanity check -  no blanks in response
                    {
                        response.encodeOpen(0);                         // the REF to be overwritten
                        // pid -1 marks a named ref, mirroring how it was decoded.
                        if (valpair.pid == -1)
                            response.encodeCharacterString(-1, valpair.name, (byte) BACnet.ANSI_X34);
                        else
                            response.encodeUnsigned(-1,valpair.pid);
                        response.encodeClose(0);
                        // Each error code follows its ref under context 2.
                        response.encodeError(2,valpair.getError().getReason());
                    }
                }
                response.encodeClose(1);
            }

            // close error output
            if (anyResponsesHaveError(result))
                response.encodeClose(0);

            // current par stamp for the changed CP property
            PropertyRef parStamp = readParstamp(cp_number);
            ASNBuffer buf = parStamp.getValue();
            // readParstamp always returns a decodable value (the stored one or 0), so this reads
            // the stamp left by the last successful write, if any.
            long par_stamp = buf.decodeUnsignedAsLong(-1);
            (((ASNBuffer) response.getBuffer())).encodeUnsignedAsLong(2, par_stamp);      // note: this goes just before the final close
            
             response.encodeClose(2);
            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);

        }
        catch (CommException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True as soon as one response has a non-empty values list; the lists built by process hold
     * only failed refs, so that means at least one error.
     */
    private boolean anyResponsesHaveError(List<response_format> result)
    {
        for (response_format ref : result)
            if (ref.values == null || ref.values.isEmpty())
            {}
            else
                return true;

        return false;
    }
}
