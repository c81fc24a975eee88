/*
 * Looks up human-readable messages for database error codes in an XML file, keyed by database
 * type. The parsed map is cached and reparsed whenever the file's modification time changes.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Interface to retrieve error messages for database errors.
 */
public class SQLErrorCodes {

	private static final File sqlCodesFile = new File(CJProduct.xmlfilesDir, "sqlcodes.xml");

	private String dbType;
	private Map errorMessages; 
	private long   sqlCodesFileLastModTime;

	public SQLErrorCodes(String dbType) {
		this.dbType = dbType;
 	}

	/**
	 * Synchronized because reloading and lookup share the map and the stored timestamp. A missing
	 * file reports a modification time of 0, which equals the initial stored value, so nothing
	 * loads and null is returned. An unknown code also gives null.
	 */
	public synchronized String getMessage(String errorCode) {
		// Reload the messages for this database whenever the codes file has changed
		long propFileCurModTime = sqlCodesFile.lastModified();
		if (propFileCurModTime != sqlCodesFileLastModTime) {
			errorMessages = extractErrorMessages(sqlCodesFile, dbType);
			sqlCodesFileLastModTime = propFileCurModTime;
		}
		if (errorMessages == null)   // Probably couldn't read the file
			return null;
		String msg = (String)errorMessages.get(errorCode);
		return msg;
	}

	private static Map extractErrorMessages(File codesFile, String dbType) {
		// A type of "Oracle" selects each code's oracle child. Its text becomes the key, and the
		// sibling message text becomes the value. Any parse failure is logged and yields null.
		String myType = dbType.toLowerCase();
		Map map = new HashMap();
		try {
			Document doc = XMLHelper.JDOMParse(codesFile);
			List codes = doc.getRootElement().getChildren("code");
			Iterator it = codes.iterator();
			while(it.hasNext()) {
				Element code = (Element)it.next();
				Element myCode = code.getChild(myType);
				if (myCode != null) {
					Element message = code.getChild("message");
					map.put(myCode.getText(),message.getText());
				}
			}
		}
		catch (Exception ex) {
			CJProduct.logFault("Error reading error properties: ", ex);
			return null;
		}
		return map;
	}
}
