/*
 * Contract for XML import handlers. It supplies the SAX handler objects to register on an
 * XMLReader, sets up the reader, and after parsing reports whether errors occurred and which
 * exception to return.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Interface that describes the operations performed on all handlers of XML data
 */
public interface XmlHandler
{
    public ContentHandler getContentHandler();

    public DTDHandler getDTDHandler();

    public EntityResolver getEntityResolver();

    public ErrorHandler getErrorHandler();

    public void setPropertiesAndFeatures(XMLReader reader) throws SAXException;

    public void parsingFinshed();
    public boolean hasParseErrors();
    public CJException getParseException();

}
