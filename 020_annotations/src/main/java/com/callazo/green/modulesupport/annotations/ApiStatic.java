/*
 * Declares one static method for the processor to generate: its return type and name as source
 * text, plus parameter types and names paired by index, so both arrays need equal length.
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
public @interface ApiStatic
{
    String returnType();
    String methodName();
    String[] types();
    String[] args();
}
