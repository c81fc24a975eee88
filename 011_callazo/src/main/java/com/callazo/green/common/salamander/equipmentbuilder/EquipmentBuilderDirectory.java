/*
 * Provides fixed File locations for equipment builder resources, derived from the product base and
 * resources directories. The static fields are set once, in declaration order, when the class
 * loads, so the images and stylesheet directories can rely on the deployed resources directory
 * already being set.
 */
package com.callazo.green.common.salamander.equipmentbuilder;

import com.callazo.green.common.CJProduct;

import java.io.File;

public class EquipmentBuilderDirectory {
	
	private static File sals_directory = new File(CJProduct.getBaseDir(), "sals");
	/**
	 * Calls the getter below during static initialization; this works because that getter reads no
	 * field of this class.
	 */
	private static File deployed_equipmentbuilder_resources_directory = new File(getDeployedResourcesDirectory(), "equipmentbuilder");
	private static File development_resources_directory = new File(CJProduct.getBaseDir(), "development" + File.separator + "equipmentbuilder");
	private static File test_resources_directory = new File(CJProduct.getBaseDir(), "tests" + File.separator + "equipmentbuilder");
	private static File images_directory = new File(deployed_equipmentbuilder_resources_directory, "images");
	private static File stylesheet_directory = new File(deployed_equipmentbuilder_resources_directory, "xslt");
	private static File xml_directory = new File(development_resources_directory, "xml");
	
	public static File getSalsDirectory() {
		return sals_directory;
	}
	public static File getDeployedResourcesDirectory() {
		return CJProduct.getResourcesDir();
	}
	public static File getTestResourcesDirectory() {
		return test_resources_directory;
	}
	public static File getImagesDirectory() {
		return images_directory;
	}
	public static File getStylesheetDirectory() {
		return stylesheet_directory;
	}
	public static File getXmlDirectory() {
		return xml_directory;
	}
}
