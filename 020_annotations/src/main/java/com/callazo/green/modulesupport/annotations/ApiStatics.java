/*
 * Groups ApiStatic entries on one interface; each becomes a reflective static method in the stub
 * and a throwing static method in the implementation skeleton.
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
public @interface ApiStatics
{
    ApiStatic[] statics();
}
