/*
 * SAXException whose message is always the empty string.
 */
package com.callazo.green.core.xml;

import org.xml.sax.SAXException;

public class SAXParsingStopException extends SAXException
{
    public SAXParsingStopException()
    {
        super("");
    }
}
