/*
 * Extends the base device specification into a simulated BACnet device that is configured from a
 * Properties set. init stores the protocol, registers confirmed-service handlers and object types,
 * and must run before setupTestDevice. setupTestDevice fills identity values, can install a
 * router, creates objects from "<type>.instances" keys and File objects from .bin files in a
 * directory, then starts the lifecycle objects. encodeProperty and decodeProperty handle a fixed
 * set of extra device properties kept in fields here and pass every other property id to the
 * superclass. Local objects live in the inherited object table, which getFileObjects, startObjects
 * and stopObjects scan by object id.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.CreateObjectServiceExecute;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.bacnet.protocol.IBACnetServiceExecutor;
import com.callazo.green.comm.bacnet.protocol.PtConsumer_22;
import com.callazo.green.comm.bacnet.protocol.ReadFileServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadPropertyMultipleServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadRangeServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReinitializeDeviceServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ServiceFakeExecute;
import com.callazo.green.comm.bacnet.protocol.WriteFileServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ptConsumer_13;
import com.callazo.green.comm.bacnet.protocol.ptConsumer_20;
import com.callazo.green.comm.bacnet.protocol.ptConsumer_21;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class BACnetTestDeviceSpec extends BACnetDeviceSpec
{
	/**
	 * Stays null unless the Serial_Number key is present; while null, reading
	 * PROP_SERIAL_NUMBER_4153 fails with an unknown-property error, so the property exists only
	 * when configured.
	 */
	String	serial_number = null;
	/**
	 * Vendor id that this class reports in VENDOR_IDENTIFIER reads, in I-Am messages and in
	 * tsProperty; setupTestDevice replaces it with Vendor_Id when that key is present.
	 */
	int	myvendorid = 24;
	int	propid = 75;
	String post_coldstart_firmware_revision = "1.0";
	String post_coldstart_application_software_version = "1.0";
	
	/**
	 * Returned as a signed integer by DST_OFFSET reads and replaced by writes.
	 */
	int	dst_offset		= 30;
	CJTimeContent dst_effective_time = new CJTimeContent(2, 0, 0, 0);
	/**
	 * Holds ten start/stop pairs; only the first has set dates and the other nine hold default
	 * CJDateContent values. The length is reported as the array size for index 0, and writes
	 * replace entries in place but never resize the array.
	 */
	DatePair[] dst_dates = new DatePair[] {
			new DatePair(new CJDateContent(2012, 4, 3,-1), new CJDateContent(2013, 11, 10, -1)),			
			new DatePair(new CJDateContent(), new CJDateContent()),  // empty
			new DatePair(new CJDateContent(), new CJDateContent()),
			new DatePair(new CJDateContent(), new CJDateContent()),
			new DatePair(new CJDateContent(), new CJDateContent()),
			new DatePair(new CJDateContent(), new CJDateContent()),
			new DatePair(new CJDateContent(), new CJDateContent()),
			new DatePair(new CJDateContent(), new CJDateContent()),
			new DatePair(new CJDateContent(), new CJDateContent()),
			new DatePair(new CJDateContent(), new CJDateContent()),
	};
	int	utc_offset		= -5;
	int	auto_identity_scheme	= 0;
	int	auto_identity_base	= 160000;
	boolean	allow_local_schedule_edit = false;
	/**
	 * Assigned in init; parsePortProperty, buildRouterPorts and setupTestDevice all dereference
	 * it, so they need init to have run first.
	 */
	private	BACnetProtocol myProtocol;
	
    int active_locale   = 0;
    int product_type    = 22;
    int ram_size        = 10;
    String upgrade_status = "DONE";
	
    /**
     * Object ids of three File objects, read one-based through CONFIGURATION_FILES; index 2
     * returns the id of File instance 20.
     */
    Integer[] configuration_files = new Integer[] {
    	new Integer(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, 1)),
    	new Integer(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, 20)),
    	new Integer(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, 23)),
    };
    
    public BACnetTestDeviceSpec(int instance, String name,
			int publicVendorId, AddressBindingTable addrBinding) {
		super(instance, name, publicVendorId, addrBinding);
	}

    
    /**
     * Extra optional property ids that getOptionalPropids appends to the superclass list.
     */
    private short[] optionalPropidArray =
    	{
            BACnet.PROPID_CONFIGURATION_FILES,
            BACnet.PROPID_ACTIVE_COV_SUBSCRIPTIONS,
            BACnet.PROPID_DST_DATES,
            BACnet.PROPID_DST_EFFECTIVE_TIME,
            BACnet.PROPID_DST_OFFSET,
            BACnet.PROPID_UTC_OFFSET,
            BACnet.PROPID_ALLOW_LOCAL_SCHEDULE_EDIT,
            BACnet.PROPID_AUTO_IDENTITY_BASE,
            BACnet.PROPID_AUTO_IDENTITY_SCHEME,
            BACnet.PROPID_PRODUCT_TYPE,
            BACnet.PROPID_RAM_SIZE,
            BACnet.PROPID_UPGRADE_STATUS,
    	};

    @Override
	public short[] getOptionalPropids()
    {
    	// Starts from the superclass list so this class only adds ids, then appends this class's
    	// ids after it.
    	short[] mylist = super.getOptionalPropids();
    	mylist = BACnet.concatArrays(mylist, optionalPropidArray);
		return mylist;
    }
    public void setVendorId(int vendorid)
    {
    	myvendorid = vendorid;
    }
    
	/**
	 * Walks the local object table, whose entries are object-id strings, and returns every entry
	 * whose type is File, cast to FileObject; the list is built fresh on each call.
	 */
	public List<FileObject> getFileObjects()
	{
		List<FileObject> myList = new ArrayList<FileObject>();
		List	objlist = this.getLocalObjectTable();
		for ( int i=0; i<objlist.size(); i++ )
		{
			String objstr = (String) objlist.get(i);
			int objid = BACnet.stringToInt(objstr);
			String instancestr = Integer.toString(BACnet.getObjidInstance(objid));
			if ( BACnet.getObjidType(objid) == BACnet.BACNET_OBJECT_TYPE_FILE)
			{
				FileObject myfile = (FileObject)this.getLocalObject(objid);
				myList.add(myfile);
			}
		}
		return myList;
	}
	
	/**
	 * Collects every local object that implements IObjectLifecycle, whatever its object type.
	 */
	private List<IObjectLifecycle> getLifecycleObjects()
	{
		List<IObjectLifecycle> myList = new ArrayList<IObjectLifecycle>();
		List	objlist = this.getLocalObjectTable();
		for ( int i=0; i<objlist.size(); i++ )
		{
			String objstr = (String) objlist.get(i);
			int objid = BACnet.stringToInt(objstr);
			String instancestr = Integer.toString(BACnet.getObjidInstance(objid));
			IBACnetObject myobj = getLocalObject(objid);
			if ( myobj instanceof IObjectLifecycle )
			{
				myList.add((IObjectLifecycle) myobj);
			}
		}
		return myList;
	}

	/**
	 * Calls start with the same server on each lifecycle object in object-table order;
	 * setupTestDevice calls it only after all objects have been loaded.
	 */
	public void startObjects(BACnetServer server)
	{
		List<IObjectLifecycle> myList = getLifecycleObjects();
		for ( IObjectLifecycle olc : myList )
		{
			olc.start(server);
		}		
	}
	
	/**
	 * Stops the File objects first and then the lifecycle objects, each group in object-table
	 * order.
	 */
	public void stopObjects()
	{
		List<FileObject> flist = getFileObjects();
		for ( FileObject myfile : flist )
		{
			myfile.stop();
		}
		List<IObjectLifecycle> myList = getLifecycleObjects();
		for ( IObjectLifecycle olc : myList )
		{
			olc.stop();
		}
	}
	
	/**
	 * Gives the create-object handler a directory path. The cast relies on init having registered
	 * a CreateObjectServiceExecute for CREATE_OBJECT.
	 */
	public void setCreateObjectServicePath(BACnetServer server, String path)
	{
		IBACnetServiceExecutor service = server.findConfirmedServiceHandler(BACnetServicesSupported.CREATE_OBJECT.ordinal());
		((CreateObjectServiceExecute)service).setFilePath(path);
	}
	
	public String getPostColdStartFirmwareRevision()
	{
		return post_coldstart_firmware_revision;
	}

	public void setPostColdStartFirmwareRevision(String version)
	{
		post_coldstart_firmware_revision = version;
	}

    public String getPostColdStartApplicationSoftwareVersion()
    {
    	return post_coldstart_application_software_version;
    }

    public void setPostColdStartApplicationSoftwareVersion(String version)
    {
    	post_coldstart_application_software_version = version;
    }

    public void setProductType(int value)
    {
        product_type = value;
    }
    
    public void setRamSize(int value)
    {
        ram_size = value;
    }
    
    public void setUpgradeStatus(String value)
    {
        upgrade_status = value;
    }
    public String getUpgradeStatus()
    {
        return upgrade_status;
    }
    
    /**
     * Saved by setupTestDevice so that updateProperties can merge it later; it is null until then.
     */
    private Properties myDeviceProps = null;
    /**
     * Absolute path of the device directory, set by setupTestDevice; getDevicePath returns ""
     * before that.
     */
    private String myDeviceSourcePath = "";
    /**
     * Parses the "Port.<position>" key as four comma-separated tokens: network, media type, MAC
     * text and port id. A missing key, the wrong token count or a non-integer network or port id
     * throws CJException. For example "5,<media>,<mac>,2" gives network 5 and port id 2.
     */
    private ALCRouterInfo.PortInfo parsePortProperty(Properties device_props, int position) throws CJException {
        String property = device_props.getProperty("Port."+position,"");
        
        if(property.isEmpty())
            throw new CJException("Port." + position +" entry in device_info file is missing.");
        
        StringTokenizer toks = new StringTokenizer(property, ",");
        if(toks.countTokens() != 4)
            throw new CJException("Port information is not correct format: net, mediatype, mac, portid.");
                
        int network = 0;
        try{
            network = Integer.parseInt(toks.nextToken());
        }
        catch(NumberFormatException e)
        {
            throw new CJException("Network must be an integer.  Tokens were: " + toks);
        }
        
        String mediatype = toks.nextToken();
        String address = toks.nextToken();
        
        int portId = 0;
        try
        {
            portId = Integer.parseInt(toks.nextToken());
        }
        catch(NumberFormatException e)
        {
            throw new CJException("Port Identifier must be an integer.  Tokens were: " + toks);
        }
        
        MediaType mt = MediaType.fromString(mediatype);
        
        int datalinkType = ALCRouterInfo.getDatalinkTypeFromMediaType(mt);
        // The media type decides how the address text is parsed into MAC bytes.
        byte[] mac = CJCommUtility.parseMacAddressString(address, mt, 0xBAC0);
        
        // For BACnet/IP the first four MAC bytes are overwritten with those of this device's own
        // data-link address; any bytes after them keep the values parsed from the property.
        if((mt == MediaType.BACNET_IP))
        {
            byte[] newmac = myProtocol.getDataLink().getAddress().getMacAddress();
            for (int i = 0; i < 4; i++) {
                mac[i] = newmac[i];
            }
        }
        
        
        BACnetAddress realAddress = new BACnetAddress(network, mac);
        // Each port uses the device's accepted maximum APDU length.
        ALCRouterInfo.PortInfo pi = new ALCRouterInfo.PortInfo(datalinkType, realAddress, myProtocol.getDevice().getMaxApduLengthAccepted(), portId); 
        return pi;
    }
    /**
     * Creates router info sized for numberOfPorts and adds one port for each position from 1 up to
     * numberOfPorts minus 1; with Ports=3 it parses Port.1 and Port.2. A port that fails to parse
     * is reported on the console and left out, and the loop goes on with the next one.
     */
    private ALCRouterInfo buildRouterPorts(Properties device_props, int numberOfPorts)
    {
        ALCRouterInfo ri = new ALCRouterInfo(numberOfPorts, (BACnetAddress) myProtocol.getDataLink().getAddress(), myProtocol.getDevice().getInstance());
        
        //Ports should start at 1
        for(int port = 1; port < numberOfPorts; port++)
        {
            ALCRouterInfo.PortInfo pi = null;
            try {
                pi = parsePortProperty(device_props, port);
                ri.addPortInfo(pi);
            } catch (CJException e) {
                System.out.println("Simulator: Error loading port: " + port + " Check syntax of properties file. " + e.getMessage());
            }
        }
        
               
        return ri;
    }
    
    
	/**
	 * Applies the device properties in a fixed order: consumers, identity strings, numeric values,
	 * RPM override, router, then objects. Any exception, such as a NumberFormatException from
	 * Vendor_Id, Product_Type, Ram_Size, Ports or Network_Number, is printed and skips every step
	 * after the one that failed, including object loading and startup.
	 */
	public void setupTestDevice(BACnetServer server,
                                File  deviceSource,
                                Properties device_props)
	{
		try {
			myDeviceProps = device_props;
			// Registers consumers under the keys 13, 20, 21 and 22; consumer 22 gets the device
			// directory path.
			addConsumer(13, new ptConsumer_13(myProtocol));
			addConsumer(20, new ptConsumer_20(myProtocol, device_props));
			addConsumer(21, new ptConsumer_21(myProtocol, device_props));
			addConsumer(22, new PtConsumer_22(myProtocol, deviceSource.getPath()));

			setDesc(device_props.getProperty("Description", "segmentationtest"));
			setModelName(device_props.getProperty("Model_Name", ""));
			System.out.println("Found Device (" + getModelName() + ")");
			setVendorName(device_props.getProperty("Vendor_Name", ""));
			// The current vendor id is the default, so a missing Vendor_Id keeps 24 unless
			// setVendorId was called before.
			setVendorId(Integer.parseInt(device_props.getProperty("Vendor_Id", "" + myvendorid)));
			setSoftwareVersion(device_props.getProperty("Software_Revision", "1.0"));
            setFirmwareRevision(device_props.getProperty("Firmware_Revision", ""));

			post_coldstart_firmware_revision =
			device_props.getProperty("Post_Cold_Start_Firmware_Revision", "");

			post_coldstart_application_software_version =
			device_props.getProperty("Post_Cold_Start_Software_Revision", "");

            // Passing null as the default keeps the null meaning "not configured", which
            // encodeProperty checks for.
            serial_number = device_props.getProperty("Serial_Number", null);
            if(serial_number!=null){
                setALCSerialNumber(serial_number);
            }

            product_type = Integer.parseInt(device_props.getProperty("Product_Type", "" + product_type));
            ram_size = Integer.parseInt(device_props.getProperty("Ram_Size", "" + ram_size));

			// Only the exact string "true" turns this on; "TRUE" or "yes" count as false.
			boolean rpm_fake = device_props.getProperty("RPM_fake", "false").equals("true");
			if(rpm_fake)
			{
				System.out.println("RPM - setup with fake implementation.");
				// Replaces the READ_PROPERTY_MULTIPLE handler that init registered.
				myProtocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY_MULTIPLE,
						new ServiceFakeExecute(BACnetServicesSupported.READ_PROPERTY_MULTIPLE));
			}
			
			// This check follows setVendorId above, so it tests the vendor id read from the
			// properties.
			boolean supports_network_port_info = device_props.getProperty("supports_network_port_info", "false").equals("true");
            
            // Only vendors 16 and 24 report network port info
            if(((myvendorid != 16) && (myvendorid != 24)))
                supports_network_port_info = false;
			
            boolean router = device_props.getProperty("Router", "false").equals("true");
            if(router){
                // Ports greater than 0 builds the router from the Port.N entries; otherwise a
                // single network number is used, 111 when Network_Number is absent.
                int numberOfPorts = Integer.parseInt(device_props.getProperty("Ports", "0"));
                TestRouter router2;
                if(numberOfPorts > 0){
                    ALCRouterInfo testrouterports = buildRouterPorts(device_props, numberOfPorts);
                    router2 = new TestRouter(myProtocol, testrouterports);
                }
                else
                {
                    int netNumber = Integer.parseInt(device_props.getProperty("Network_Number", "111"));
                    router2 = new TestRouter(netNumber, myProtocol);
                }
				// The router is attached to the network layer before the network-port-info flag is
				// set on it.
				myProtocol.getNetLayer().setRouter(router2);
                router2.setSupportsNetworkPortInfo(supports_network_port_info);
            }
				
			
			
			myDeviceSourcePath = deviceSource.getAbsolutePath();
			// loadObjects needs the object types that init registered; objects must all be added
			// before startObjects so each gets started.
			loadObjects ( device_props );
			generateFileObjects(deviceSource, device_props );
			startObjects(server);
			setCreateObjectServicePath(server, deviceSource.getPath());
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every saved device property into file_props, so device values win on duplicate keys,
	 * and returns the same object. Needs setupTestDevice to have stored the device properties
	 * first.
	 */
	public Properties updateProperties( Properties file_props )
	{
		file_props.putAll(myDeviceProps);
		return file_props;
	}

	/**
	 * Builds the I-Am in a fresh 200-byte buffer: device object id, maximum APDU size looked up in
	 * maxResponseTranslationArray using the accepted-length value as index, segmentation, and then
	 * myvendorid rather than a value from the superclass.
	 */
	@Override
	protected void sendIAmResponse(BACnetPacket p, BACnetServer server)
			throws com.callazo.green.comm.CommException
	{
		p.setBuffer(new ASNBuffer(200));
		int devid = this.getObjid();
		p.resetWritePointers();
		p.encodeObjectId(-1, devid);
		p.encodeUnsigned(-1,
				BACnet.maxResponseTranslationArray[this.getMaxApduLengthAccepted()]);
		p.encodeEnumerated(-1, this.getSegmentationSupported());
		p.encodeUnsigned(-1, myvendorid);
		p.setServiceChoice(BACnet.I_AM);
		server.sendUnconfirmed(p);
		
		
	}

	/**
	 * super.init runs first, then the protocol is saved and handlers are registered;
	 * buildServicesSupported and buildObjectsSupported come after their registrations so that the
	 * supported lists include them.
	 */
	@Override
	public void init(BACnetProtocol protocol) {
		super.init(protocol);
		myProtocol = protocol;
		protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.READ_RANGE,
				new ReadRangeServiceExecute());
		protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY_MULTIPLE,
				new ReadPropertyMultipleServiceExecute());
		protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.ATOMIC_READ_FILE,
				new ReadFileServiceExecute());
		protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.ATOMIC_WRITE_FILE,
				new WriteFileServiceExecute());
		protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.REINITIALIZE_DEVICE,
                new ReinitializeDeviceServiceExecute());
		protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.CREATE_OBJECT,
                	new CreateObjectServiceExecute());
		buildServicesSupported(protocol);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.FILE);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.TREND_LOG);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.SCHEDULE);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.ANALOG_VALUE);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.NOTIFICATION_CLASS);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.TREND_LOG_MULTIPLE);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.ANALOG_INPUT);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.ANALOG_OUTPUT);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.BINARY_VALUE);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.BINARY_INPUT);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.BINARY_OUTPUT);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.MULTISTATE_VALUE);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.MULISTATE_INPUT);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.MULITSTATE_OUTPUT);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.COLLECTOR);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.TABLE);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.PROGRAM);
		protocol.getServer().registerObjectSupport(BACnetObjectsSupported.EVENT_ENROLLMENT);
		buildObjectsSupported(protocol);
	}

	@Override
	public void encodeProperty(BACnetPacket p, int propid, int index)
			throws com.callazo.green.comm.CommException {
		// Handles this class's extra properties and passes any other id to the superclass. For the
		// array properties, index 0 returns the element count, -1 returns all elements, and
		// 1..length returns one element; any other index fails with invalid-array-index.
		switch (propid)
		{
		case BACnet.PropertyId.UTC_OFFSET:
			p.encodeInteger(-1, this.utc_offset);
			break;
		case BACnet.PropertyId.VENDOR_IDENTIFIER:
			p.encodeUnsigned(-1, this.myvendorid);
			break;
		// Returns fixed sample data made of two subscription entries; the values do not change and
		// are not tied to any real subscription state.
		case BACnet.PropertyId.ACTIVE_COV_SUBSCRIPTIONS:
			// Property Set 1
			p.encodeOpen(0);
			p.encodeOpen(0);
			p.encodeObjectId(0, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 10));
			p.encodeClose(0);
			p.encodeUnsigned(1, 1);
			p.encodeClose(0);

			p.encodeOpen(1);
			p.encodeObjectId(0, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE, 1));
			p.encodeEnumerated(1, 85);
			p.encodeClose(1);

			p.encodeBoolean(2, true);
			p.encodeUnsigned(3, 120);
			p.encodeReal(4, 0.01F);
			
			// Property Set 2
			p.encodeOpen(0);
			p.encodeOpen(0);
			p.encodeObjectId(0, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 10));
			p.encodeClose(0);
			p.encodeUnsigned(1, 1);
			p.encodeClose(0);

			p.encodeOpen(1);
			p.encodeObjectId(0, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE, 2));
			p.encodeEnumerated(1, 85);
			p.encodeClose(1);

			p.encodeBoolean(2, true);
			p.encodeUnsigned(3, 120);
			break;
		case BACnet.PropertyId.CONFIGURATION_FILES:
		{
			if (index == 0)
			{
				// The count is written as the constant 3, which matches the current length of
				// configuration_files.
				p.encodeUnsigned(-1, 3);
				break;
			}
			if (index == -1)
			{
				// all elements
				for (Integer objid : configuration_files)
				{
					p.encodeObjectId(-1, objid);
				}
				break;
			}
            if (index < 1 || index > configuration_files.length)
            {
                throw new BACnetErrorException(
                        BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                        "Index out of range.");
            }
            // Array indexes are one-based, so index 1 maps to element 0.
            p.encodeObjectId(-1, configuration_files[index-1]);
            break;
		}

		case BACnet.PROP_PRODUCT_TYPE_661:
			p.encodeUnsigned(-1, product_type);
			break;

		case BACnet.PROP_RAM_SIZE_662:
            p.encodeUnsigned(-1, ram_size);
            break;

		case BACnet.PROP_UPGRADE_STATUS_663:
            p.encodeCharacterString(-1, upgrade_status, (byte) BACnet.ANSI_X34);
            break;
		
		case BACnet.PROPID_DST_DATES:
		{
			if (index == 0)
			{
                p.encodeUnsigned(-1, dst_dates.length);
				break;
			}
			if (index == -1)
			{
				// all elements
				for (DatePair dp : dst_dates)
				{
					// Each element is sent as two consecutive dates, start then stop; index -1
					// therefore yields twenty dates for the ten pairs.
					p.encodeDate(-1, dp.start.toASN(), 4);
					p.encodeDate(-1, dp.stop.toASN(), 4);
				}
				break;
			}
	        if (index < 1 || index > dst_dates.length)
	        {
	            throw new BACnetErrorException(
	                    BACnetErrorException.ERROR_PROPERTY,
	                    BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
	                    "Index out of range.");
	        }
	        p.encodeDate(-1, dst_dates[index-1].start.toASN(), 4);
	        p.encodeDate(-1, dst_dates[index-1].stop.toASN(), 4);
	        break;
		}
		case BACnet.PROPID_DST_OFFSET:
			p.encodeInteger(-1, dst_offset);
			break;
		case BACnet.PROPID_DST_EFFECTIVE_TIME:
			p.encodeTime(-1, dst_effective_time.toASN(), 4);
			break;
		case BACnet.PROPID_ALLOW_LOCAL_SCHEDULE_EDIT:
			p.encodeBoolean(-1, allow_local_schedule_edit);
			break;
		case BACnet.PropertyId.AUTO_IDENTITY_SCHEME:
			p.encodeEnumerated(-1, auto_identity_scheme);
			break;
		case BACnet.PropertyId.AUTO_IDENTITY_BASE:
			p.encodeUnsigned(-1, auto_identity_base);
			break;
		case BACnet.PROP_SERIAL_NUMBER_4153:
			// Refuses the read while no serial number is configured, so the property seems absent
			// instead of returning an empty string.
			if ( serial_number == null )
			{
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index,
						-1);
			}
			p.encodeCharacterString(-1, serial_number, (byte)BACnet.ANSI_X34);
			break;
		default:
			super.encodeProperty(p, propid, index);
			break;
		}
	}
	
	/**
	 * A start and stop date pair, one element of the DST dates array.
	 */
	private class DatePair
	{
		CJDateContent start;
		CJDateContent stop;
		DatePair(CJDateContent start, CJDateContent stop)
		{
			this.start = start;
			this.stop = stop;
		}
	}
	
	/**
	 * Reads two consecutive dates from the packet, start then stop, as encodeProperty writes them.
	 */
	private DatePair decodeDatePair(BACnetPacket p) throws CommException
	{
		CJDateContent start = new CJDateContent();
		byte[] startb = p.decodeDate(-1);
		start.fromASN(startb);
		CJDateContent stop  = new CJDateContent();
		byte[] stopb = p.decodeDate(-1);
		stop.fromASN(stopb);
		return new DatePair(start, stop);
	}

	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority)
			throws CommException {
		// Writes for this class's extra properties are stored in fields, and every other id goes
		// to the superclass.
		switch (propid)
		{
		case BACnet.PropertyId.UTC_OFFSET:
			utc_offset = p.decodeInteger(-1);
			break;
        case BACnet.PROP_PRODUCT_TYPE_661:  // read only
        case BACnet.PROP_RAM_SIZE_662:  // read only
        case BACnet.PROP_UPGRADE_STATUS_663:  // read only
        {
			// Product type, RAM size and upgrade status cannot be written: an indexed write fails
			// with property-is-not-an-array, and any other write fails with write-access-denied.
			if (index != -1)
			{
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid,
						propid, index, -1);
			}
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
					BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objid,
					propid, index, -1);
        }
		case BACnet.PROPID_DST_DATES:
		{
			if (index == 0)
			{
				// Index 0 only consumes the count value; the array is not resized, and the range
				// check below then rejects index 0 with invalid-array-index.
				p.decodeUnsigned(-1);
			}
			if (index == -1)
			{
				// all elements				
				int i = 0;
				// Overwrites from the first element as many pairs as the packet holds, capped at
				// ten; writing two pairs replaces entries 1 and 2 and leaves entries 3 to 10
				// unchanged.
				while (p.hasMore() && i<dst_dates.length)
				{
					dst_dates[i++] = decodeDatePair(p);
				}
				break;
			}
	        if (index < 1 || index > dst_dates.length)
	        {
	            throw new BACnetErrorException(
	                    BACnetErrorException.ERROR_PROPERTY,
	                    BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
	                    "Index out of range.");
	        }
	        dst_dates[index-1] = decodeDatePair(p);
	        break;
		}
		case BACnet.PROPID_DST_OFFSET:
			dst_offset = p.decodeInteger(-1);
			break;
		case BACnet.PROPID_DST_EFFECTIVE_TIME:
		{
			byte[] time = p.decodeTime(-1);
			dst_effective_time.fromASN(time);
			break;
		}
		case BACnet.PROPID_ALLOW_LOCAL_SCHEDULE_EDIT:
			allow_local_schedule_edit = p.decodeBoolean(-1);
			break;
		case BACnet.PropertyId.AUTO_IDENTITY_SCHEME:
			auto_identity_scheme = p.decodeEnumerated(-1);
			break;
		case BACnet.PropertyId.AUTO_IDENTITY_BASE:
			auto_identity_base = p.decodeUnsigned(-1);
			break;
		case BACnet.PropertyId.ACTIVE_LOCALE:
			active_locale = p.decodeUnsigned(-1);
			break;
		default:
			super.decodeProperty(p, propid, index, priority);
			break;
		}
	}

	/**
	 * For each registered object type except Device and File, reads "<shortName>.instances" as a
	 * comma list. An entry like "1, 2,5" creates instances 1, 2 and 5 after trimming. Each object
	 * loads its settings from the same Properties before it is added. A non-integer entry throws
	 * NumberFormatException, which stops the remaining loading.
	 */
	public void loadObjects (Properties p)
	{
		List<BACnetObjectsSupported> objects_supported = getObjectsRegistered();
		for (BACnetObjectsSupported object : objects_supported)
		{
			if (object.getObjectType() != BACnet.BACNET_OBJECT_TYPE_DEVICE &&
				object.getObjectType() != BACnet.BACNET_OBJECT_TYPE_FILE)
			{
				String type_name = object.getShortName();
				String str_instances = p.getProperty(type_name+".instances", "");
				if (str_instances.isEmpty())
				{
					continue;
				}
				StringTokenizer tok_instances = new StringTokenizer(str_instances, ",");
				while (tok_instances.hasMoreElements())
				{
					int instance = Integer.parseInt(tok_instances.nextToken().trim());
					BACnetObjectEx obj = createObject(object.getObjectType(), instance);
					// createObject returns null for types it does not handle, and those are
					// skipped.
					if ( obj != null ) {
						obj.loadProperties(p);
						System.out.println("Adding Object: " + type_name + ":" + instance);
						addLocalObject(obj);
					}
				}
			}
		}
	}

	/**
	 * Maps an object type to its object class. Types 771 and 773 create CollectorObject and
	 * TableObjectFactory. Any other type prints a message and returns null.
	 */
	private BACnetObjectEx createObject (int object_type, int instance)
	{
		switch (object_type)
		{
		case BACnet.BACNET_OBJECT_TYPE_ANALOG_INPUT:
			return new AnalogInputObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_ANALOG_OUTPUT:
			return new AnalogOutputObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE:
			return new AnalogValueObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_BINARY_INPUT:
			return new BinaryInputObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_BINARY_OUTPUT:
			return new BinaryOutputObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_BINARY_VALUE:
			return new BinaryValueObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_EVENT_ENROLLMENT:
			return new EventEnrollmentObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_MULTISTATE_INPUT:
			return new MSInputObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_MULTISTATE_OUTPUT:
			return new MSOutputObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_MULTISTATE_VALUE:
			return new MSValueObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_NOTIFICATION_CLASS:
			return new NotificationClassObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_PROGRAM:
			return new ProgramObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_SCHEDULE:
			return new ScheduleObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_TREND_LOG:
			return new TrendObject(instance);
			
		case BACnet.BACNET_OBJECT_TYPE_TREND_LOG_MULTIPLE:
			return new TrendLogMultipleObject(instance);
			
		case 771:
			return new CollectorObject(instance);
			
		case 773:
			return new TableObjectFactory(instance);
			
		default:
			System.out.println("Object Type: " + object_type +  " is unknown.  Cannot create this object.");
		}
			
		return null;
	}

	
    private int getIntegerProperty(Properties props, String key, int intdefault)
    {
        return Integer.parseInt(props.getProperty(key, Integer.toString(intdefault)));
    }
    
    private long getLongProperty(Properties props, String key, long longdefault)
    {
        return Long.parseLong(props.getProperty(key, Long.toString(longdefault)));
    }
    
    public String getDevicePath()
    {
    	return myDeviceSourcePath;
    }
    
	/**
	 * Adds a File object for each .bin file in the directory. listFiles returns null when the path
	 * is not a readable directory, and then nothing is added.
	 */
	public void generateFileObjects( File restoreFrom, Properties device_props) throws IOException
	{
        FilenameFilter filter = new FilenameFilter()
                {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".bin");
            }
                };
                File[] filelist = restoreFrom.listFiles(filter);
                if (filelist == null)
                {
                    System.out.println("No File Objects available to load.");
                    return;
                }
                for (int i = 0; i < filelist.length; i++)
                {
                    File restorefile = filelist[i];
                    String filename = restorefile.getName();
                    String strInstance;
                    String strName;
                    // skip "File" plus the separator that follows it
                    strInstance = filename.substring(filename.indexOf("File")+5, filename.indexOf("."));
                    strName = filename.substring(0, filename.indexOf("_"));	
                    int instance = Integer.parseInt(strInstance);
                    int objid = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, instance);
                    String objidStr = BACnet.intToDisplayString(objid);
                    FileObject file1Object = new FileObject(restoreFrom.getAbsolutePath(), strName, instance);
                    System.out.println("Adding " + BACnet.intToDisplayString(objid));
                    // init runs before the object is added to the table.
                    file1Object.init();
                    addLocalObject(file1Object);
                    // Instance 10 also supplies the firmware revision from the first line of its
                    // file, replacing the value set from Firmware_Revision earlier in
                    // setupTestDevice.
                    if (instance == 10)
                    {
                        String firmwareRevision= getVersionFromFile(restorefile);
                        if (firmwareRevision != null && !firmwareRevision.isEmpty())
                        {
                            System.out.println("Using File:10 to override firmware revision.  Setting it to: " + firmwareRevision);
                            setFirmwareRevision(firmwareRevision);
                        }
                    }
                }
	}
	
	
    /**
     * Returns the trimmed first line of the file. It returns null for an empty file and "" when
     * opening or reading fails, which is why the caller checks for both.
     */
    private String getVersionFromFile(File restorefile)
    {
        String version = "";

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(restorefile));
            if (reader != null)
            {
                version = reader.readLine();
            }
            if (version != null)
            {
                version = version.trim();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            CJFileUtils.closeQuiet(reader);
        }
        return version;
    }
    
 
	/**
	 * Gives text forms of the object id, vendor id and serial number for debug output, and passes
	 * other property ids to the superclass.
	 */
	@Override
	public String tsProperty(int propid, int index) {
		switch (propid)
        {
		case BACnet.PROP_OBJECT_IDENTIFIER_75:
			return BACnetDebug.tsObjid(objid);
        case BACnet.PropertyId.VENDOR_IDENTIFIER:
            return "" + myvendorid;
		case BACnet.PROP_SERIAL_NUMBER_4153:
			return serial_number;
        }
		return super.tsProperty(propid, index);
	}
}
