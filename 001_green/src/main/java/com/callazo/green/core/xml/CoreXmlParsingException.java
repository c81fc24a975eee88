/*
 * Carries XML parse failures out of CoreXml.parse, either as a message alone or with the
 * underlying exception as its cause.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;

public class CoreXmlParsingException extends CJException
{
    public CoreXmlParsingException(String reason)
    {
        super(reason);
    }

    public CoreXmlParsingException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
