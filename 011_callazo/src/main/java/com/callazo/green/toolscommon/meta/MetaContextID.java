/*
 * Enum of meta context kinds, each with a numeric id and a string name. Static maps give reverse
 * lookup from either one.
 */
package com.callazo.green.toolscommon.meta;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MetaContextID
{
	//        Standard TLC Contexts
	UNKNOWN_META_TYPE( 0, "unknown" ),
	META_EMBEDDED_GFB_DATA ( 1, "embedded" ),
	META_MB_ENHANCEMENT ( 2, "enhancement" ),
	META_PROTOCOL_MAPPING ( 3, "pmt" ),

	//        AS Contexts
	GENERIC( 101, "m$generic" ),

	//        Protocol Mapping Contexts
	PM_INDEX_LIST( 102, "m$pm_index" ),
	MODBUS( 103, "m$modbus" ),
	N2( 104, "m$n2" ),
	LON_PROG_ID( 105, "m$lon_program_id" ),
	LON_SELF_DOC_STR( 106, "m$lon_self_doc_str" ),
	LON_SNVT( 107, "m$lon_snvt" ),
	REINIT( 109, "m$reinit" ),
	JUMPER( 108, "m$jumper" ),
	LON_ELEMENT( 998, "m$lon_element" ),

	//        Micro Contexts
	BACNET( 999, "m$bacnet" ),

	MBMETA( 9999, "m$mbmeta" );
	
	private long id;
	private String name;
	private static final Map<Long, MetaContextID> idLookup = new HashMap<Long, MetaContextID>();
	private static final Map<String, MetaContextID> nameLookup = new HashMap<String, MetaContextID>();

	/**
	 * The maps are filled once, when the class loads. All ids and names are distinct, so each map
	 * gets one entry per constant.
	 */
	static
	{
		for(MetaContextID c : EnumSet.allOf(MetaContextID.class))
			idLookup.put( c.id, c );

		for(MetaContextID c : EnumSet.allOf(MetaContextID.class))
			nameLookup.put( c.name, c );
	}
        
	private MetaContextID( long id, String name )
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		// Drops everything up to the first '$'. For example, "m$modbus" gives "modbus", and
		// "unknown" has no '$', so indexOf gives -1 and the whole name is kept.
		return name.substring( name.indexOf('$') + 1, name.length() );
	}

	/**
	 * Returns null for an unknown id. Because the parameter is a boxed Long, a null argument also
	 * returns null from the HashMap.
	 */
	public static MetaContextID get( Long id )
	{
		return idLookup.get( id );
	}

	public static MetaContextID get( String name )
	{
		return nameLookup.get( name );
	}

 	public static MetaContextID getByShortName( String shortName )
	{
		// Adds the "m$" prefix, so "modbus" finds MODBUS. Only constants whose names start with
		// "m$" can be found this way.
		return get("m$" + shortName);
	}
}
