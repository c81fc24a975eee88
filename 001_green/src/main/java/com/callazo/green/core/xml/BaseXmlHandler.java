/*
 * Lets one DefaultHandler object plug into CoreXml.parse as its content handler, entity resolver
 * and error handler, with no DTD handler. Reader setup, the end-of-parse hook and the parse-error
 * queries default to doing nothing. The entity resolver serves the product's DTD and entity file
 * from the local XML files directory instead of the location named in the document.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseXmlHandler extends DefaultHandler implements XmlHandler, EntityResolver
{
    private static final String CJGREEN_DTD = "cjgreen.dtd";
    private static final String PROPERTIES_ENT = "properties.ent";

    /**
     * Checked in order; any system id that contains one of these names is served from the local
     * copy.
     */
    private static String ENTITY_LIST[] = { CJGREEN_DTD, PROPERTIES_ENT };

    public ContentHandler getContentHandler()
    {
        return this;
    }
    public DTDHandler getDTDHandler()
    {
        // Returning null makes CoreXml.parse skip setDTDHandler.
        return null;
    }
    public EntityResolver getEntityResolver()
    {
        return this;
    }
    public ErrorHandler getErrorHandler()
    {
        return this;
    }
    public void setPropertiesAndFeatures(XMLReader reader) throws SAXException
    {
    }
    public void parsingFinshed()
    {
    }
    
    /**
     * Subclasses that record errors override these two; CoreXml.parse checks them after parsing.
     */
    public boolean hasParseErrors()
    {
        return false;
    }
    public CJException getParseException()
    {
        return null;
    }
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        for(int i = 0; i < ENTITY_LIST.length; i++)
        {
            String testEntity = ENTITY_LIST[i];
            // This is a substring match, so a system id such as "../dtd/cjgreen.dtd" resolves to
            // the file in CJProduct.xmlfilesDir.
            if( systemId.indexOf( testEntity ) != -1 )
            {
                try
                {
                    File file = new File( CJProduct.xmlfilesDir, testEntity );
                    FileReader reader = new FileReader( file );
                    InputSource rval = new InputSource(reader);
                    return rval;
                }
                catch( FileNotFoundException e )
                {
                    // A missing local file ends the parse; CoreXml.parse unwraps this cause when
                    // it reports the failure.
                    throw new SAXException( e );
                }
            }
        }
        // Returning null leaves every other entity for the parser to resolve itself.
        return null;
    }
}
