/*
 * Holds one parsed color map item: property, primitive id and color, any of which may be null,
 * plus a link group set later when an association is made for it.
 */
package com.callazo.green.common.pageconversions.graphics.process.maps;

class MapInfo {
	private String property;
	private String primitiveId;
	private String color;
	private String linkGroup;
	
	public MapInfo(String primitiveName, String primitiveId, String color) {
		this.property = primitiveName;
		this.primitiveId = primitiveId;
		this.color = color;
		linkGroup = null;
	}
	
	public String getProperty() {
		return property;
	}
	
	public String getPrimitiveId() {
		return primitiveId;
	}
	
	public String getColor() {
		return color;
	}
	
	public String getLinkGroup() {
		return linkGroup;
	}
	
	public void setLinkGroup(String linkGroup) {
		this.linkGroup = linkGroup;
	}
}
