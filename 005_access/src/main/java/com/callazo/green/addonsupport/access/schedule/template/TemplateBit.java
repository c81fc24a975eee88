package com.callazo.green.addonsupport.access.schedule.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies a unique bit value of a supported schedule template.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@interface TemplateBit
{
	/**
	 * Gets the bit value attached to the template being annotated.
	 *
	 * @return the power-of-two value associated with the template
	 */
	int value();
}
