/*
 * Builds one JDOM conditional element that carries an expression attribute and two child elements,
 * true and false, each with its own generated id. Those two ids are kept so process elements can
 * point at one branch, and a used flag records whether any element has done so.
 */
package com.callazo.green.common.pageconversions.graphics.process.hsconditionals;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;

import org.jdom.Element;

class HideShow {
	private Element cjvOutputElement;
	/**
	 * Stays false until setUsed is called; HideShowConditionalManager.appendConditions emits only
	 * conditionals whose flag has been set.
	 */
	private boolean used = false;
	private String trueReference;
	private String falseReference;
	
	//Properly constructed instances of this class, will not need to have the expression be set
	public HideShow(String expression) {
		cjvOutputElement = OutputElementUtilities.generateCjvElement("conditional");
		cjvOutputElement.setAttribute("id", 
			OutputElementUtilities.generateId("conditional")
		);
		cjvOutputElement.setAttribute("expression", expression);
		Element trueTarget = OutputElementUtilities.generateCjvElement("true");
		trueReference = OutputElementUtilities.generateId("true");
		trueTarget.setAttribute("id",trueReference);
		Element falseTarget = OutputElementUtilities.generateCjvElement("false");
		falseReference = OutputElementUtilities.generateId("false");
		falseTarget.setAttribute("id",falseReference);
		cjvOutputElement.addContent(trueTarget);
		cjvOutputElement.addContent(falseTarget);
	}

	
	public Element getCjvOutputElement() {
		return cjvOutputElement;
	}
	
	public boolean isUsed() {
		return used;
	}
	
	public String getTrueReference() {
		return trueReference;
	}
	
	public String getFalseReference() {
		return falseReference;
	}
	
	public String getExpression() {
		// Read back from the element's attribute rather than a separate field, so it always
		// matches what the output element carries.
		return cjvOutputElement.getAttributeValue("expression");
	}
	
	public void setUsed( boolean used) {
		this.used = used;
	}

}
