/*
 * Declares a single hook that fetches a data value from a target object.
 */
package com.callazo.green.report.engine;

public interface ValueDelegate
{
    Object fetchData (Object target) throws Exception;
}
