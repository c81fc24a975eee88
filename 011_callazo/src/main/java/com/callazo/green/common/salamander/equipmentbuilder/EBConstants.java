/*
 * Collects the XML tag names and resource paths shared by the equipment builder code; as interface
 * fields they are implicitly public, static and final, and an implementing class can use them
 * unqualified. Several tags equal the literals CcnPropertiesUtility writes and reads, such as
 * pic-def, pic-type, decision, table, point, value, hashcode and model. That class does not refer
 * to these constants, so editing a value here leaves it unchanged.
 */
package com.callazo.green.common.salamander.equipmentbuilder;

public interface EBConstants {

	// common xml tags for equipment builder utilities
	static final String TAG_PIC_DEF = "pic-def";	
	static final String TAG_PIC_TYPE = "pic-type";
	static final String TAG_REFERENCE_NAME = "reference-name";
	static final String TAG_DECISION = "decision";
	/**
	 * English and metric equipment are stored under separate tags, equipment and metric-equipment.
	 */
	static final String TAG_ENGLISH_EQUIPMENT = "equipment";
	static final String TAG_METRIC_EQUIPMENT = "metric-equipment";
	static final String TAG_VIEW = "view";
	static final String TAG_BACVIEW = "bacview";
	static final String TAG_DRIVER = "driver";
	static final String TAG_TABLE = "table";
	static final String TAG_POINT = "point";
	static final String TAG_VALUE = "value";
	static final String TAG_TABLE_DEF = "table-def";
	static final String TAG_INSTANCE = "instance";
	static final String TAG_IS_METRIC = "is-metric";
	static final String TAG_GRAPHIC_IDENTIFIER = "graphic-identifier";
	static final String TAG_MAKE_DOT_LOGIC = "make-dot-logic";
	static final String TAG_MAKE_DOT_EQUIPMENT = "make-dot-equipment";
	static final String TAG_MAKE_EIW = "make-eiw";
	static final String TAG_COMPILE_TYPE = "compile-type";
	static final String TAG_HASH_CODE = "hashcode";
	static final String TAG_IS_GENERIC = "is-generic";
	static final String TAG_MODEL = "model";
	
	static final String TAG_VERSION = "version";

	static final String TAG_LOCALE = "locale";
	
	static final String TAG_PROGRAMS_DIRECTORY_PATH = "programs-directory-path";
	static final String TAG_GRAPHICS_DIRECTORY_PATH = "graphics-directory-path";
	static final String TAG_BACVIEWS_DIRECTORY_PATH = "bacviews-directory-path";
	static final String TAG_DRIVERS_DIRECTORY_PATH = "drivers-directory-path";
	static final String TAG_EQUIPMENT_FILE_PATH = "equipment-file-path";
	static final String TAG_VIEW_FILE_PATH = "view-file-path";
	static final String TAG_BACVIEW_FILE_PATH = "bacview-file-path";
	static final String TAG_DRIVER_FILE_PATH = "driver-file-path";
	static final String TAG_LIBRARY_PATH = "library-path";
	static final String TAG_OVERRIDE_LATEST_VERSION = "override-latest-version";
	
	static final String TAG_MESSAGE = "message";
	static final String TAG_RENDER_SUCCESS = "render-success";
	static final String TAG_EQUIPMENT_DESC = "equip-description";
	static final String TAG_EQUIPMENT_MODEL = "equipment-model";
	static final String TAG_EQUIPMENT_PATH = "equipment-path";
	static final String TAG_RENDER_TYPE = "render-type";
	static final String TAG_FOUND_NEWER_VERSION = "found-newer-version";
	
	static final String EQUIPMENT_SELECTIONS_XML_NAME = "equipment_selections.xml";
	//		path to where equipment_selections.xml is located within project resources
	static final String EQUIPMENT_RESOURCE_INSERTION_PATH = "equipmentbuilder/" + EQUIPMENT_SELECTIONS_XML_NAME;
	//		path to where the logic builder will retrieve equipment_selections.xml from
	static final String LOGICBUILDER_EQUIPMENT_SELECTIONS_RETRIEVAL_PATH = "source/resources/hidden/" + EQUIPMENT_RESOURCE_INSERTION_PATH;
	//		path to where the view builder will retrieve equipment_selections.xml from
	static final String VIEWBUILDER_EQUIPMENT_SELECTIONS_RETRIEVAL_PATH = "additions/" + EQUIPMENT_RESOURCE_INSERTION_PATH;
	
}
