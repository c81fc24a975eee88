/*
 * Builds Request objects from query elements by reflection: an element name is turned into a class
 * name in the ".request" subpackage, instantiated with its no-argument constructor and initialised
 * from the element.
 */
package com.callazo.green.report.engine;

import java.util.StringTokenizer;

import org.jdom.Element;

public class RequestFactory
{
    private final static String requestPackage = RequestFactory.class.getPackage().getName() + ".request";

    public static Request createRequest (Element elem) throws MalformedQueryException
    {
        try
        {
            String className = convertElementNameToClassName(elem.getName());
            Class clazz = Class.forName(requestPackage + "." + className);
            Request request = (Request)clazz.newInstance();
            request.init(elem);
            return request;
        }
        catch (MalformedQueryException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as a missing class, a failed cast or a name not starting
            // with "get-", is reported as a bad data source reference.
            throw new MalformedQueryException("Bad data source reference: " + elem.getName(), e);
        }
    }

    // "get-foo-bar" becomes "FooBarRequest"
    private static String convertElementNameToClassName (String elementName)
    {
        if (!elementName.startsWith("get-"))
            throw new IllegalArgumentException();

        // substring(4) drops the "get-" prefix; StringTokenizer skips empty tokens, so
        // "get-foo--bar" also becomes "FooBarRequest".
        StringTokenizer strtok = new StringTokenizer(elementName.substring(4), "-");
        StringBuffer classNameBuffer = new StringBuffer();
        while (strtok.hasMoreTokens())
        {
            String nextWord = strtok.nextToken();
            classNameBuffer.append(Character.toUpperCase(nextWord.charAt(0)));
            classNameBuffer.append(nextWord.substring(1));
        }
        classNameBuffer.append("Request");
        return classNameBuffer.toString();
    }
}
