package com.callazo.green.common.pageconversions.graphics.process.hsconditionals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Encapsulates all the functionality associated with creating the hide/show
 *conditionals that are associated with process elements that initially have
 *a conditional reference.
 *
 *Targets are kept in two pools (true and false), each mapping an input id
 *to the conditionals that reference it.
 *
 *The class provides methods need to fulfill all its roles
 *in fulfilling assigning conditional references down the 
 *tree and creation and placement of the conditionals when
 *all tree processing is complete
 *
 */

public class HideShowConditionalManager implements IHideShowConditionManager {
	/**
	 * Each pool maps an input id to a List of HideShow instances, with no duplicates per id.
	 */
	private Map truePool;
	private Map falsePool;
	/**
	 * Keeps registration order so appendConditions emits conditionals in the order they were
	 * registered.
	 */
	private List allConditions;
	
	/**
	 * Constructor for HideShowConditionalManager.
	 */
	public HideShowConditionalManager() {
		super();
		truePool = new HashMap();
		falsePool = new HashMap();
		allConditions = new ArrayList();
	}

	/***************************************************************
	** Services used by processing elements to registration conditionals
	****************************************************************
	*/
	
	/*
	 * Method called to register true and false targets with a hidenshow instance corresponding 
	 * to an element with a conditional idref
	 */
	public void handleRegistration(String expression,List trueTargets, List falseTargets) {
		// Every registration creates a new conditional, even if an identical expression was
		// registered before.
		HideShow conditional = new HideShow(expression);
		allConditions.add(conditional);		
		registerConditional(conditional, trueTargets, truePool);
		registerConditional(conditional, falseTargets, falsePool);
	}
	
	/*
	 * Determines if a given input element is included as a target in one of the conditionals
	 */
	private boolean isRegisteredWithConditional(String inputId) {
		if (truePool.containsKey(inputId) || falsePool.containsKey(inputId) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Method called for any process element to set its 
	 * cjv conditional reference.
	 */
	public void setConditionalReference(String inputId, Element outputElement) {		
		// Unregistered ids leave the output element untouched.
		if (!isRegisteredWithConditional(inputId)) {
			return;
		}
		HideShow reference = null;
		// Collects expressions when an id is claimed by more than one conditional; the buffer is
		// filled but not read afterwards in this method.
		StringBuffer errorExpressions = new StringBuffer();
		boolean isConditionalTrue = false;
		if (truePool.containsKey(inputId)) {
			List referencedConditionals = (List)truePool.get(inputId);
			if (referencedConditionals.size() > 1) {
				appendExpressionsToErrorMessage(errorExpressions,referencedConditionals);
			}
			// With several candidates, the first registered conditional wins.
			reference = (HideShow)referencedConditionals.get(0);	
			isConditionalTrue = true;
		}
		if (falsePool.containsKey(inputId)) {
			List referencedConditionals = (List)falsePool.get(inputId);
			// An id found in both pools keeps the true-pool conditional and true reference; the
			// false candidates only go into the message.
			if (reference != null || referencedConditionals.size() > 1) {
				appendExpressionsToErrorMessage(errorExpressions,referencedConditionals);
			}
			//expressions are only added to the error Message if we encounter an exceptional situation
			if (reference == null) {
				reference = (HideShow)referencedConditionals.get(0);
			}
		}
		// Marking as used is what makes appendConditions output this conditional.
		reference.setUsed(true);
		outputElement.setAttribute(
			"conditional-idref", 
			isConditionalTrue ? reference.getTrueReference(): reference.getFalseReference()
		);			
	}
	
	
	/* Moves the conditional reference of region elements onto
	 * their first child element.
	 */
	public void correctConditionalReferences(List elementsWithConditional) {
		Iterator iterator = elementsWithConditional.iterator();
		while(iterator.hasNext()) {
			Element element = (Element)iterator.next();
			// Only region elements are rewritten; all other elements keep their reference.
			if (element.getName().equals("region")) {
				String conditionalIdReference = element.getAttributeValue("conditional-idref");
				element.removeAttribute("conditional-idref");
				// A region with no children loses its reference entirely, since the attribute is
				// removed first.
				if (element.getChildren().size() != 0)
					((Element)element.getChildren().get(0)).setAttribute(
						"conditional-idref",conditionalIdReference
					);
			}
		}	
	}
		
	//Appends calculated expressions to the string buffer passed in.
	private void appendExpressionsToErrorMessage(StringBuffer errorMessage, List conditionals) {
		Iterator iterator = conditionals.iterator();
		while (iterator.hasNext()) {
			// Separator goes before every entry except the very first in the buffer, across calls,
			// e.g. "a, b, c".
			if (errorMessage.length() > 0) {
				errorMessage.append(", ");
			}
			errorMessage.append(((HideShow)iterator.next()).getExpression());
		}		
	}
	
	/* Called from handleRegistration to add the conditional
	 * to the pool entry of each of the given targets
	 */
	private void registerConditional(HideShow conditional, List targets, Map pool) {
		// An empty targets list is allowed and simply registers nothing.
		if (targets == null || conditional == null) {
			throw new IllegalArgumentException("registerConditional requires that conditional and targets to be non null");
		}
		List hideShowReferences = null;
		String target;
		Object existing;
		Iterator iterator = targets.iterator();
		while (iterator.hasNext()) {
			target = (String)iterator.next();
			
			//Determine if the pool already
			//has an entry for this target
			//and reference it or create one
			existing = pool.get(target);
			hideShowReferences = null;
			if (existing == null) {
				hideShowReferences = new ArrayList();
			} else {
				hideShowReferences = (List)existing;
			}
			// Registering the same target twice for one conditional adds it only once.
			if (!hideShowReferences.contains(conditional)) {
				hideShowReferences.add(conditional);
			}
			pool.put(target,hideShowReferences);
		}		
	}
	
	/**
	 * Method called to append all used conditionals to 
	 * the runtime traits element. 
	 */
	public void appendConditions(Element runtimeTraitsElement) {
		HideShow hideShow;
		Iterator iterator = allConditions.iterator();
		while (iterator.hasNext()) {
			hideShow = (HideShow)iterator.next();
			// Unused conditionals are dropped so no unreferenced conditional reaches the output.
			if (hideShow.isUsed()) {
				runtimeTraitsElement.addContent(hideShow.getCjvOutputElement());
			}
		}	
	}
}
