/*
 * Holds one association recorded for an area: its expression, its link group, and whether an image
 * area label has claimed it.
 */
package com.callazo.green.common.pageconversions.graphics.process.maps;

class MapAssociationInfo {
	String expression;
	String linkGroup;
	/**
	 * Starts false; createMapAssocForImageAreaLabel sets it when handing this group to a label.
	 */
	boolean imageAreaLabelProcessed;
	
	public MapAssociationInfo(String expression, String linkGroup) {
		this.expression = null;
		this.linkGroup = null;
		imageAreaLabelProcessed = false;
		this.expression = expression;
		this.linkGroup = linkGroup;
		imageAreaLabelProcessed = false;
	}
	
	public String getExpression() {
		return expression;
	}
	
	public String getLinkGroup() {
		return linkGroup;
	}
	
	public boolean isImageAreaLabelProcessed() {
		return imageAreaLabelProcessed;
	}
	
	public void setImageAreaLabelProcessed(boolean imageAreaLabelProcessed) {
		this.imageAreaLabelProcessed = imageAreaLabelProcessed;
	}
}
