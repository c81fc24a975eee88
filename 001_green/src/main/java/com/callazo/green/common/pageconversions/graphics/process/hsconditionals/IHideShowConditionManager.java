/*
 * Contract for registering conditionals with target ids, stamping conditional-idref on output
 * elements, moving region references to a child, and emitting used conditionals.
 */
package com.callazo.green.common.pageconversions.graphics.process.hsconditionals;

import java.util.List;

import org.jdom.Element;

public interface IHideShowConditionManager {

	void handleRegistration(String expression, List trueTargets, List falseTargets);
	
	void setConditionalReference(String inputId, Element outputElement);
	
	void correctConditionalReferences(List elementsWithConditional);
	
	void appendConditions(Element runtimeTraitsElement);
}
