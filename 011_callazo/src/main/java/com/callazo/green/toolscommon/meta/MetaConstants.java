/*
 * Shared string keys, flag values and one size for the meta package. As interface fields, they are
 * implicitly public, static and final.
 */
package com.callazo.green.toolscommon.meta;

public interface MetaConstants
{
	/**
	 * Uses the same "m$" prefix as the names in MetaContextID.
	 */
	final static String CONTEXT_DEF = "m$contexts";

	final static String META_TYPE = "meta_type";
	final static String CONTEXT_ID = "context_id";
	final static String CONTEXT_HEADER = "context_header";
	final static String CONTEXT_COUNT = "context_count";
	final static String CONTEXT_BODY = "context_body";
	final static String CONTEXT_LIST = "context_list";
	final static String SIZE = "size";
	final static String FIRST_CONTEXT = "first_context";
	final static String LAST_CONTEXT = "last_context";
	final static String ELEMENT_LIST = "element_list";
	final static String ELEMENTS = "elements";
	final static String ELEMENT = "element";
	final static String PROPERTY = "property";
	final static String VALUE = "value";
	final static String INDEX = "index";
	final static String REINIT_FLAG = "reinit_flag";

	/**
	 * These flags are the strings "1" and "0" rather than booleans, so they must be compared with
	 * equals.
	 */
	final static String TRUE = "1";
	final static String FALSE = "0";

	final static int SIZE_LONG = 4;

	final static String REINIT = "reinit";
	final static String CONTEXT_NUMBER = "context_number";

	final static String OBJECT_NUMBER = "object_number";
	final static String OBJECT_POINTER = "object_pointer";

	/**
	 * Uses a hyphen where the other keys use underscores, so "object_id" would not match it.
	 */
	final static String OBJECT_ID = "object-id";

	final static String INDEX_COUNT = "index_count";

	/**
	 * Upper case, unlike the other keys, so matching is case sensitive.
	 */
	final static String META = "META";

	final static String PARENT = "parent";
	final static String TYPE = "type";
	final static String MB = "mb";
	final static String DATA = "data";
	final static String DEFAULTS = "defaults";
	final static String INDEXES = "indexes";
	final static String SNVT_IDENTIFIER = "snvt_identifier";
}
