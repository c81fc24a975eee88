package com.callazo.green.common.pageconversions.graphics.process.maps;

/**
 * Parses the quoted arguments of a jumpToTreeLocation call from an href; fields not found stay
 * null.
 */
class HrefInfo {
	private String expression;
	private String action;
	private String actionCategory;
	private String instance;
	private String facet;
	
	public HrefInfo(String hrefValue) {
		expression = null;
		action = null;
		actionCategory = null;
		instance = null;
		facet = null;
		
		// primarily used to harvest the Expression, but might as well get the others while we're at it
		// Format: jumpToTreeLocation('expression','action','action-category','instance','facet')
		
		if (hrefValue != null) {
			int lastpos = hrefValue.indexOf("jumpToTreeLocation(\'");	// find the "jumpToTreeLocation('" field
			int nextpos = 0;
			// The call text must start past index 1; at index 0 or 1 nothing is parsed.
			if (lastpos > 1) {
				// go past this text
				lastpos += 20;	// 20 is the length of the "jumpToTreeLocation('" text
				
				// Expression
				nextpos = hrefValue.indexOf("\'", lastpos);
				// Throws if the closing quote of the expression is missing.
				expression = hrefValue.substring(lastpos, nextpos);
				// Each following field starts at the next quote after the previous closing one, so
				// any separator between quotes is skipped.
				lastpos = hrefValue.indexOf("\'", nextpos + 1);	// find the "'" before the "action" field
				if (lastpos > 1) {
					// go past this text
					lastpos++;
					
					// Action
					nextpos = hrefValue.indexOf("\'", lastpos);
					action = hrefValue.substring(lastpos, nextpos);
					lastpos = hrefValue.indexOf("\'", nextpos + 1);	// find the "'" before the "action category" field
					if (lastpos > 1) {
						// go past this text
						lastpos++;
						
						// Action Category
						nextpos = hrefValue.indexOf("\'", lastpos);
						actionCategory = hrefValue.substring(lastpos, nextpos);
						lastpos = hrefValue.indexOf("\'", nextpos + 1);	// find the "'" before the "instance" field
						if (lastpos > 1) {
							// go past this text
							lastpos++;
							
							// Instance
							nextpos = hrefValue.indexOf("\'", lastpos);
							instance = hrefValue.substring(lastpos, nextpos);
							lastpos = hrefValue.indexOf("\'", nextpos + 1);	// find the "'" before the "facet" field
							if (lastpos > 1) {
								// go past this text
								lastpos++;
								
								// Facet
								nextpos = hrefValue.indexOf("\'", lastpos);
								facet = hrefValue.substring(lastpos, nextpos);
							}
						}
					}
				}
			}
		}
	}
	
	public String getExpression() {
		return expression;
	}
	public String getAction() {
		return action;
	}
	public String getActionCategory() {
		return actionCategory;
	}
	public String getInstance() {
		return instance;
	}
	public String getFacet() {
		return facet;
	}
}
