package com.callazo.green.common.foundation.permissions;

/**
 * a permissions id identifies a customization that was created in permissions.
 */

public class PermissionsId extends Id {

	public static final String SNAP_AUTHOR_ID = "CVU-TOOLS-01";

	@Override
	String getKey() {
		return permissions_id_key;
	}
	
	public PermissionsId(String id) {
		super(id);
	}
	

	static final String permissions_id_key = "permissions_id";
	
}
