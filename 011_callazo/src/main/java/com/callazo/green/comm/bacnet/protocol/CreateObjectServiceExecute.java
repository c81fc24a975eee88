/*
 * Handles a create-object request: it decodes the object type and optional instance, denies
 * unsupported types, picks an instance when none was given, and gathers the initial property
 * values into a map keyed by property id. For type 10 it checks the requested name against the
 * configured directory, builds and starts a file object from the map, adds it to the device, and
 * replies with the new object id. The constructor's directory is shared by the name check and by
 * every file object created.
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

public class CreateObjectServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(CreateObjectServiceExecute.class);
    /**
     * Always replaced by the constructor argument; a null or empty value makes isWithinFilePath
     * use the current directory instead.
     */
    private String filePath = System.getProperty("user.dir");

    public CreateObjectServiceExecute(String filePath)
    {
    	this.filePath = filePath;
    }
    
    public void execute(BACnetServer server, BACnetPacket inp) throws CommException
    {
        BACnetPacket p = (BACnetPacket)inp.clone(); // can't modify the incoming packet	            
		// -1 means not given; an instance still at -1 after decoding triggers getNextInstance
		// below.
		int objtype = -1;
		int instance = -1;
		int objid = -1;

        // Tag 0 wraps exactly one choice: context 0 gives only the type, while context 1 gives a
        // full object id that is split into type and instance.
        p.decodeOpen(0);
        if (p.isContext(0))
        {
	        objtype = p.decodeEnumerated(0);
        }
        else if (p.isContext(1))
        {
            int useobjid = p.decodeObjectId(1);
            objtype = BACnet.getObjidType(useobjid);
            instance = BACnet.getObjidInstance(useobjid);
        }
        else
        {
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expecting context 0 or 1 for create object service");
        }
        p.decodeClose(0);   
        
        IBACnetObject object = null;
        
        // Checking to make sure the object is supported
        if(isCreateObjectSupported(objtype) == false)
        {
        	throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED,
				"create object not supported for this object type", -1,-1,-1,-1,-1);        	
        }
        
        if(instance == -1)
        {
        	instance = getNextInstance(server.getDevice(), objtype);
        }
        
        Map<Short, String> propValues = new HashMap<Short, String>();
        
        // Checking the list of values that are supposed to be set
        if (p.isContext(1))
        {
        	// Each list element gives a property id (context 0), an optional context-1 unsigned,
        	// the value (context 2) and an optional context-3 unsigned; the unsigned parts are
        	// read only to move the decode position past them.
        	p.decodeOpen(1);
        	while(p.isClose(1) == false)
        	{
        		String value = "";
	            int propid = p.decodeEnumerated(0);
	            
	            if(p.isContext(1))
	            {
	            	p.decodeUnsigned(1);
	            }
	            
	            if(p.isContext(2))
	            {
	            	// For a constructed value, key 71 is read as a date then a time and stored as
	            	// epoch-millisecond text; any other key appends the string form of each
	            	// element in order.
	            	if(p.isTagType((byte) 100))
	            	{
	            		p.decodeOpen(2);
	            		value = "";
	            		
	            		while(p.isClose(2) == false)
	            		{
	            			if(propid == 71)
	            			{
	            				byte[] date = p.decodeDate(-1);
	            				byte[] time = p.decodeTime(-1);
	            				
	            				CJTimeStamp ts = new CJTimeStamp();
	            				ts.fromASN(date, time);
	            				
            					value = (Long.toString(ts.getDate().getTime()));
	            			}
	            			else
	            			{
	            				value += p.decodeAnyIntoString(-1);
	            			}
	            		}
	            		
	            		p.decodeClose(2);
	            	}
	            	else
	            	{
	            		value = p.decodeAnyIntoString(2);
	            	}	
	            }
	            else
	            {
	            	value = p.decodeAnyIntoString(2);
	            }
	            
	            if(p.isContext(3))
	            {
	            	p.decodeUnsigned(3);
	            }
	            
	            // A repeated property id overwrites the earlier value, so the last one in the list
	            // wins.
	            propValues.put((short)propid, value);
        	}
        	
		    p.decodeClose(1);
        }
        
        // Creating the correct type of object
        if(objtype == 10)
        {
        	// Key 77 becomes the file name; it is checked only when supplied, because otherwise
        	// createFileObject uses its default name.
        	String requestedName = propValues.get((short) 77);
        	if(requestedName != null && !isWithinFilePath(requestedName))
        	{
        		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED,
        			"file name must refer to a file within the file directory", -1,-1,-1,-1,-1);
        	}
        	IBACnetObject newObject = createFileObject(instance, propValues);
        	
        	// Add object to server
        	server.getDevice().addLocalObject(newObject);
        	
        	objid = newObject.getObjid();
        }
                
		sendResult(server, p, objid);
    }
    
    /*
     * Used to find the next instance given an objType
     */
    private int getNextInstance(BACnetDevice device, int objType)
    {
    	// Returns one more than the highest instance of this type among the device's local
    	// objects: instances 3 and 7 give 8, and no objects of the type give 1.
    	List objTable = device.getLocalObjectTable();
    	
    	int maxInstance = 0;
    	
    	for(int i = 0; i < objTable.size(); i++)
    	{
    		String objidstr = (String)objTable.get(i);
    		int id = BACnet.stringToInt(objidstr);
            int type = BACnet.getObjidType(id);
            if(type == objType)
            {
                int newInstance = BACnet.getObjidInstance(id);
                if(newInstance > maxInstance)
                {
                    maxInstance = newInstance;
                }
            }
    	}
    	return maxInstance + 1;
    }
    
    /*
     * Used to determine if a file name resolves to a file within filePath
     */
    private boolean isWithinFilePath(String name)
    {
    	// Absolute names are refused outright; relative ones are resolved against the base and
    	// both paths are canonicalized before comparing. With base /data, 'sub/a' gives
    	// /data/sub/a and passes, '../x' gives /x and fails, and '.' gives /data itself, which
    	// lacks the trailing separator and fails.
    	if(new File(name).isAbsolute())
    	{
    		return false;
    	}
    	File base = (filePath == null || filePath.length() == 0) ? new File(".") : new File(filePath);
    	try
    	{
    		String basePath = base.getCanonicalPath();
    		String targetPath = new File(base, name).getCanonicalPath();
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		return targetPath.startsWith(prefix);
    	}
    	catch(IOException e)
    	{
    		return false;
    	}
    }
    
    /*
     *  Used to determine if we support the creation of an objectType
     */
    private boolean isCreateObjectSupported(int objType)
    {
    	// Update this list as objects that are supported change
    	if(objType == 10)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /*
     * Creation routines for various object implementations
     */
    
    private IBACnetObject createFileObject(int instance, Map<Short, String> propValues)
    {
    	// Setting variables based on keys
    	String name = "xxx";
    	int size = 0;
    	long mod_date = 0;
    	
    	// Missing keys keep the defaults; size and date arrive as text, so a non-numeric value
    	// throws NumberFormatException out of execute.
    	if(propValues.containsKey((short) 77))
    	{
    		name = propValues.get((short) 77);
    	}
    	
    	if(propValues.containsKey((short) 42))
    	{
    		size = Integer.parseInt(propValues.get((short) 42));
    	}
    	
    	if(propValues.containsKey((short) 71))
    	{
    		mod_date = Long.parseLong(propValues.get((short) 71));
    	}
    	
    	// Creating the object and starting it, with values
    	FileObject newObject = new FileObject(filePath, name, instance);
    	newObject.getObjid();
    	newObject.setFileSize(size);
    	// 0 doubles as "no date given", so setModification_date is skipped for a requested date of
    	// 0.
    	if(mod_date != 0) // only if it exists
    	{
    		newObject.setModification_date(mod_date);
    	}
    	
    	// The object is started here, before execute adds it to the device.
    	newObject.start();
    	
    	return newObject;
    }
    
    private void sendResult(BACnetServer server, BACnetPacket p, int result) throws CommException
    {
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);
        response.encodeObjectId(-1, result);
        server.confirmed_response(response, (byte) 48);
    }
}
