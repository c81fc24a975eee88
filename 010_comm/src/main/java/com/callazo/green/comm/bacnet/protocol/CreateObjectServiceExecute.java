/*
 * Serves BACnet CreateObject requests, and only for file objects. execute decodes either a bare
 * object type or a full object identifier, rejects other types, and picks the next free instance
 * when none is given. It then decodes the optional initial property list into strings keyed by
 * property id and checks that the file name stays below filePath. Finally it builds and starts a
 * FileObject, adds it to the device, and replies with the new object id. setFilePath should be
 * called before execute, because both the name check and the FileObject use filePath.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class creates a file object.
 * The client could create any type of object but only
 * a file object is supported.
 */

public class CreateObjectServiceExecute implements IBACnetServiceExecutor
{
    private final static CJTrace trace = new CJTrace(CreateObjectServiceExecute.class);
    private String filePath = "";

    public void setFilePath(String path)
    {
        filePath = path;
    }

    @Override
    public void execute(BACnetServer server, BACnetPacket inp)
        throws CommException
    {
        BACnetPacket p = (BACnetPacket) inp.clone();

        int objtype = -1;
        int instance = -1;
        int objid = -1;
        // Context 0 carries only an object type; context 1 carries a full identifier, from which
        // both type and instance are split.
        p.decodeOpen(0);
        if (p.isContext(0))
        {
            objtype = p.decodeEnumerated(0);
        }
        else if (p.isContext(1))
        {
            // object identifier
            int useobjid = p.decodeObjectId(1);
            objtype = BACnet.getObjidType(useobjid);
            instance = BACnet.getObjidInstance(useobjid);
        }
        else
        {
            throw new BACnetRejectException(
                BACnetRejectException.REJECT_INVALID_TAG,
                "Expecting context 0 or 1 for create object service");
        }
        p.decodeClose(0);

        IBACnetObject object = null;

        // create the object
        // only ever support creating a file object
        if (!isCreateObjectSupported(objtype))
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED,
                "create object not supported for this object type",
                -1, -1, -1, -1, -1);

        // get next available instance number if instance not specifed
        if (instance == -1)
            instance = getNextInstance(server.getDevice(), objtype);

        // properties
        Map<Short, String> propValues = new HashMap<Short, String>();
        // Each list entry has a property id in context 0, an optional index in context 1, a value
        // in context 2 and an optional unsigned in context 3. The index and the context 3 value
        // are decoded only to move past them.
        if (p.isContext(1))
        {
            p.decodeOpen(1);
            while (!p.isClose(1))
            {
                String value = "";
                int propid = p.decodeEnumerated(0);
                if (p.isContext(1))
                {
                    // just ignore the index
                    p.decodeUnsigned(1);
                }
                // handle constructed values, e.g. the date and time of the modification date
                if (p.isContext(2) && p.isTagType((byte) BACnet.DATATYPE_OPEN))
                {
                    p.decodeOpen(2);
                    value = "";
                    while (!p.isClose(2))
                    {
                        // modification date (property 71) is a date followed by a time
                        if (propid == BACnet.PROPID_MODIFICATION_DATE)
                        {
                            byte[] date = p.decodeDate(-1);
                            byte[] time = p.decodeTime(-1);
                            // create a timestamp from dat and time
                            CJTimeStamp ts = new CJTimeStamp();
                            ts.fromASN(date, time);
                            value = Long.toString(ts.getDate().getTime());
                            continue;
                        }
                        // Other constructed values are joined end to end as one string.
                        value = value + p.decodeAnyIntoString(-1);
                    }
                    p.decodeClose(2);
                }
                else
                    value = p.decodeAnyIntoString(2);
                if (p.isContext(3))
                    p.decodeUnsigned(3);
                // If a property id repeats, the later value overwrites the earlier one.
                propValues.put((short) propid, value);
            }
            p.decodeClose(1);
        }

        if (objtype == BACnet.OBJTYPE_FILE)
        {
            // create new FileObject
            String fileName = propValues.get((short) BACnet.PROPID_OBJECT_NAME);
            // When no object name is sent, the check is skipped and createFileObject falls back to
            // its default name.
            if (fileName != null && !isInsideFilePath(fileName))
                throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED,
                    "file name not allowed for create object",
                    -1, -1, -1, -1, -1);
            IBACnetObject newObject = createFileObject(instance, propValues);
            server.getDevice().addLocalObject(newObject);
            objid = newObject.getObjid();
        }
        sendResult(server, p, objid);
    }

    // determine next available instance for this object type
    private int getNextInstance(BACnetDevice device, int objType)
    {
        // Returns one more than the highest instance of the given type, for example instances 1
        // and 4 give 5, and a type with no objects gives 1.
        List objTable = device.getLocalObjectTable();
        int maxInstance = 0;
        for (int i = 0; i < objTable.size(); i++)
        {
            String objidstr = (String) objTable.get(i);
            int id = BACnet.stringToInt(objidstr);
            int type = BACnet.getObjidType(id);
            // only consider this object type
            if (type == objType)
            {
                int newInstance = BACnet.getObjidInstance(id);
                if (newInstance > maxInstance)
                    maxInstance = newInstance;
            }
        }
        return maxInstance + 1;
    }

    // checks that a file name resolves to a location below the file path
    private boolean isInsideFilePath(String name)
    {
        try
        {
            File base = new File(filePath).getCanonicalFile();
            // Canonical paths resolve ".." and similar segments, so a name such as "../x" lands
            // outside base and is refused. A name that resolves to base itself is refused too. If
            // resolution fails with an IOException, the method returns false, so the request is
            // denied.
            File target = new File(base, name).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    // only supports file object creation
    private boolean isCreateObjectSupported(int objType)
    {
        if (objType == BACnet.OBJTYPE_FILE)
            return true;
        return false;
    }

    private IBACnetObject createFileObject(int instance, Map<Short, String> propValues)
    {
        String name = "xxx";
        int size = 0;
        long mod_date = 0;

        // object name
        if (propValues.containsKey((short) BACnet.PROPID_OBJECT_NAME))
            name = propValues.get((short) BACnet.PROPID_OBJECT_NAME);

        // file size
        if (propValues.containsKey((short) BACnet.PROPID_FILE_SIZE))
            size = Integer.parseInt(propValues.get((short) BACnet.PROPID_FILE_SIZE));

        // modification date
        if (propValues.containsKey((short) BACnet.PROPID_MODIFICATION_DATE))
            mod_date = Long.parseLong(propValues.get((short) BACnet.PROPID_MODIFICATION_DATE));

        FileObject newObject = new FileObject(filePath, name, instance);
        newObject.getObjid();
        newObject.setFileSize(size);
        // A mod_date of 0 means no date was sent, and the FileObject keeps its own value.
        if (mod_date != 0)
            newObject.setModification_date(mod_date);
        newObject.start();
        return newObject;
    }

    private void sendResult(
        BACnetServer server, BACnetPacket p, int result)
        throws CommException
    {
        // The complex ack carries only the new object's identifier, under the original service
        // choice.
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);

        response.encodeObjectId(-1, result);

        // 48 is the complex ack PDU type
        server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);
    }

}
