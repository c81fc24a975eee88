/*
 * Declares one constructor for the processor to generate: a bean name plus parallel arrays of
 * parameter types and names, paired by index, so both need equal length.
 */
package com.callazo.green.modulesupport.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@Inherited
public @interface ApiConstructor
{
    String beanName();
    String[] types();
    String[] args();
}
