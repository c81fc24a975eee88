package com.callazo.green.common.dluux.element.validation;

import java.util.Vector;

/**
 * ValidationContainer provides a container class for storing all of the validation context classes
 * which apply to a given object.
 */
public class ValidationContainer {
	Vector	container = new Vector();

	/**
	 * getValidators returns all of the validators in the container
	 */
	public Validate[] getValidators(){
		int count = container.size();
		// The returned array is a fresh copy, so changing it does not change the container.
		Validate[] objs = new Validate[count];

		container.copyInto(objs);
		return objs;
	}

	/**
	 * Duplicates are kept and null is accepted; remove takes out only the first equal entry.
	 */
	public	void	addValidation(Validate	validationObject)	{	container.add(validationObject);	}

	public	void	removeValidation(Validate	validationObject)	{	container.remove(validationObject);	}

	public	int	size()	{	return container.size();	}

}
