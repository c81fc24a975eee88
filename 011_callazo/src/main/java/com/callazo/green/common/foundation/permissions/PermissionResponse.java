package com.callazo.green.common.foundation.permissions;

/*
 * Used internally when determining if permission is granted
 */

public class PermissionResponse {
	private boolean isPermitted;
	private Key authorizingKey; // can be null!
	
	/**
	 * With no authorizing key, isSuperKey() is always false.
	 */
	PermissionResponse(boolean isPermitted){
		this(isPermitted, null);
	}
	
	PermissionResponse(boolean isPermitted, Key authorizingKey){
		this.isPermitted = isPermitted;
		this.authorizingKey = authorizingKey;
	}
	
	boolean isPermitted(){
		return this.isPermitted;
	}

	boolean isSuperKey() {
		if(this.authorizingKey != null) {
			return this.authorizingKey.isSuperKey();
		}
		else {
			return false; // if there is no authorizing key, there is no super key
		}
	}
}
