/*
 * Converts CcnProperties to and from a dom4j pic-def tree: one pic-type child followed by one
 * decision child per property, each holding table, point, value, hashcode and model text. The
 * readers accept a string, a byte stream or an already parsed element, and all of them funnel into
 * the element overload. When parsing fails they return an empty or partial list instead of
 * throwing. applyOverrides merges up to four levels of properties into one result.
 */
package com.callazo.green.common.salamander.ccn;

import com.callazo.green.common.salamander.SalamanderUtility;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class CcnPropertiesUtility {
	
	/**
	 * A null or empty list yields a bare pic-def root; the pic type is taken from the first entry
	 * only.
	 */
	public static Element createPicDefElement(List<CcnProperties> ccnPropertiesList) {

		Element picDefElement = SalamanderUtility.createDocument("pic-def");
		
		if ((ccnPropertiesList != null) && (ccnPropertiesList.size() > 0)) {
			
			//	save pic type			
			Element picTypeElement = picDefElement.addElement("pic-type");
			//	assuming that all properties in ccn properties list contain the same pic type
			String picType = ccnPropertiesList.get(0).getPicType();
			picTypeElement.setText(picType);

			for (CcnProperties myCcnProperties : ccnPropertiesList) {
				Element decisionElement = picDefElement.addElement("decision");
				writeCcnProperty(decisionElement, myCcnProperties);
			}
		}
		
		return picDefElement;
	}

	/**
	 * Table type, table-def name, instance number and the pic-table flag are not written, so after
	 * a round trip through getCcnProperties table type is empty and the others hold their
	 * defaults.
	 */
	private static void writeCcnProperty(Element decisionElement, CcnProperties ccnProperties) {
		
		String tableName = ccnProperties.getTableName();
		Element tableElement = decisionElement.addElement("table");		
		tableElement.setText(tableName);
		
		String pointName = ccnProperties.getPointName();
		Element pointElement = decisionElement.addElement("point");
		pointElement.setText(pointName);
		
		String value = ccnProperties.getData();
		Element valueElement = decisionElement.addElement("value");
		valueElement.setText(value);
        String hashCode = ccnProperties.getHashCode();
        Element hashCodeElement = decisionElement.addElement("hashcode");
        hashCodeElement.setText(hashCode);
        String model = ccnProperties.getModel();
        Element modelElement = decisionElement.addElement("model");
        modelElement.setText(model);
	}
	
	public static List<CcnProperties> getCcnProperties(String string) {
		// The string is encoded with the platform default charset before parsing.
		ByteArrayInputStream inStream = new ByteArrayInputStream(string.getBytes());
		return getCcnProperties(inStream);
	}
	
	/**
	 * An exception during loading leaves the list empty.
	 */
	public static List<CcnProperties> getCcnProperties(ByteArrayInputStream picDefInStream) {
		
		List<CcnProperties> ccnPropertiesList = new Vector<CcnProperties>();
		
		try {
			Element picDef = SalamanderUtility.loadXMLDocument(picDefInStream);
			ccnPropertiesList.addAll(getCcnProperties(picDef));
		} catch (Exception e) {
		}

		return ccnPropertiesList;
		
	}
	
	public static List<CcnProperties> getCcnProperties(Element picDef) {
		
		List<CcnProperties> ccnPropertiesList = new Vector<CcnProperties>();
		
		try {
			if (picDef != null) {
				String picType = picDef.element("pic-type").getText();
	
				// A decision that lacks any of its five children throws inside the loop; the catch
				// keeps the decisions already added and drops that one and any that follow it.
				List decisionList = picDef.elements("decision");
				if (decisionList != null) {
					Iterator iterator = decisionList.iterator();
					while (iterator.hasNext()) {
						Element decisionElement = (Element) iterator.next();
						String table = decisionElement.element("table").getText();
						String point = decisionElement.element("point").getText();
						String value = decisionElement.element("value").getText();
                        String hashCode = decisionElement.element("hashcode").getText();
                        String model = decisionElement.element("model").getText();
						
						// Table type is set to empty because the XML carries none.
						CcnProperties myCcnProperties = new CcnProperties(picType, "", table, point, value, hashCode, model);
						ccnPropertiesList.add(myCcnProperties);
					}
				}
			}
		} catch (Exception e) {
		}

		return ccnPropertiesList;
		
	}

	/**
	 * Picks the first non-null argument as the base, then applies the category, ice and option
	 * overrides in that order, so later non-empty fields win; e.g. equipment table "T1" with
	 * option table "T2" gives "T2". The base object itself is changed and returned.
	 */
	public static CcnProperties applyOverrides(CcnProperties equipmentProperties, CcnProperties iceCategoryProperties, CcnProperties iceProperties, CcnProperties optionProperties) {
		CcnProperties myProperties;
		
		if (equipmentProperties != null) {
			myProperties = equipmentProperties;
		} else if (iceCategoryProperties != null) {
			myProperties = iceCategoryProperties;
		} else if (iceProperties != null) {
			myProperties = iceProperties;
		} else {
			myProperties = optionProperties;
		}
		
		myProperties.override(iceCategoryProperties);
		myProperties.override(iceProperties);
		myProperties.override(optionProperties);
		
		return myProperties;
	}		
}
