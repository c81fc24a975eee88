package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.CJProduct;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Defines various constants used by the foundation.
 */
public class FoundationConstants 
{
	// The file extension of various files used by the foundation.
	public static final String PermissionsKeyExtension = ".key";
	
	/**
	 * The entry name used when storing/loading Permissions objects from stream.
	 */
	public static final String KEY_ENTRY = "key.p";
	/**
	 * The entry name used when storing/loading the key notes from a stream.
	 */
	public static final String KEY_NOTES = "notes.txt";
	/**
	 * The entry name used when storing/loading permissions text from a stream.
	 */
	public static final String PERMISSIONS_TEXT = "permissions.txt";

	public static final String VENDOR_ID 				= "vendor_id";
	/**
	 * The XPath looks for the vendor_id string inside the firmware directory of the driver_info
	 * directory and selects its value attribute.
	 */
	public static final String VENDOR_ID_XPATH 			= "/GCP/DIR[@reference-name='driver_info']/DIR[@reference-name='" +
											  			  "firmware']/CHRSTR[@reference-name='vendor_id']/@value";

	/**
	 * Directory where keys are contained.
	 */
	public static File keysDir;
	// Static initializer to set keysDir.
	static
	{
		// If canonicalizing fails, the trace is printed and keysDir stays null, so a later
		// Keys.load will throw a NullPointerException.
		try 
		{
			keysDir = new File(CJProduct.getResourcesDir(), "keys").getCanonicalFile();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}	

	/**
	 * File filter which only accpets files with the extension
	 * PermissionsKeyExtension.
	 */
	public static final FileFilter keyFileFilter = 
		new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				// Only the file name's suffix is checked, so directories named like "x.key" are
				// accepted too.
				return file.getName().endsWith(PermissionsKeyExtension);
			}
		};

	// The following defines the product properties used by the app.
	public static final String PRODUCT_VENDOR_KEY 			= "product.vendor.key"; 
	public static final String LICENSE_OWNER_NAME 			= "license.owner.name"; 
    public static final String LICENSE_PERMISSIONS_PROPERTY = "license.permissions.id"; 
    public static final String DEFAULT_PERMISSIONS_PROPERTY = "default.p";
    public static final String VENDOR_PERMISSIONS_PROPERTY 	= "vendor.p";
    public static final String TARGET_VENDORS_PROPERTY		= "permissions.target.vendors";
    public static final String CAN_EDIT_PERMISSIONS_PROPERTY = "product.config.caneditpermissions";
}
