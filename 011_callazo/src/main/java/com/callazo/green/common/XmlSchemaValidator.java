package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * A object to validate XML files against schemas. The validation procedure can be customized by
 * setting or not setting various flags.
 */
public class XmlSchemaValidator
{
  /**
   * Not thread-safe: each validate call replaces validationErrorMessages, which the shared handler
   * appends to.
   */
  private final static CJTrace trace = new CJTrace(XmlSchemaValidator.class);

  //feature flags
  private final static String VALIDATE_XML_ID = "http://xml.org/sax/features/validation";
  private final static String VALIDATE_XML_AGAINST_SCHEMA_ID = "http://apache.org/xml/features/validation/schema";
  private final static String VALIDATE_XML_USE_FULL_CHECKING_ID = "http://apache.org/xml/features/validation/schema-full-checking";
  private final static String EXTERNAL_SCHEMA_LOCATION_ID = "http://apache.org/xml/properties/schema/external-schemaLocation";

  //local fields
  private boolean useFullChecking;
  /**
   * Namespace to schema file path; its joined form is cached in schemaLocation on first use.
   */
  private Map schemaLocs = null;
  /**
   * Cache built from schemaLocs on first use; setSchemaLocs clears it so a new map is rebuilt.
   */
  private String schemaLocation = null;
  private StringBuffer validationErrorMessages;

  /**
   * Collects warnings as well as errors, so any warning also makes validation fail.
   */
  ErrorHandler handler;  

  public XmlSchemaValidator()
  {
    this(false);
  }

  public XmlSchemaValidator(boolean useFullChecking)
  {
    this.useFullChecking = useFullChecking;
    handler = new SchemaValidationErrorHandler();
    validationErrorMessages = new StringBuffer();
  }

  //===================================================================================================================
  //=  Configure Fields
  //===================================================================================================================

  /**
   * Sets locations of the schema files. It maps from namespace to the file location.
   *
   * @param schemaLocs the schema locations associated with the specified namespaces.
   */
  public void setSchemaLocs(Map schemaLocs)
  {
    this.schemaLocs = schemaLocs;
    this.schemaLocation = null;
  }

  //===================================================================================================================
  //=  Primary validation API
  //===================================================================================================================

  /**
   * Validates the given XML file against the schema. The validation parsing method used is DOM.
   *
   * @param xmlFile the XML file to validate
   * @return the parsed XML document.
   * @throws ParserConfigurationException if the XML parser used in the validation
   *                                      operation cannot be properly configured.
   * @throws SchemaValidationException    if the XML file does not pass schema validation.
   */
  public Document validate(String xmlFile) throws ParserConfigurationException, SchemaValidationException
  {
    return validateWithDOMParsing(xmlFile);
  }

  /**
   * Validates the given XML file against the schema. The validation parsing method used is DOM.
   *
   * @param input the input stream for the XML file to validate
   * @return the parsed XML document.
   * @throws ParserConfigurationException if the XML parser used in the validation
   *                                      operation cannot be properly configured.
   * @throws SchemaValidationException    if the XML file does not pass schema validation.
   */
  public Document validate(InputStream input) throws ParserConfigurationException, SchemaValidationException
  {
    return validateWithDOMParsing(input);
  }

  //===================================================================================================================
  //=  Parsing Technique Based API
  //===================================================================================================================


  /**
   * Validates the XML file for the specified file name by using SAX.
   *
   * @param xmlFile the XML file to validate
   * @return true if the specified XML file passed validation.
   * @throws ParserConfigurationException if a problem was encountered while configuring the XML parser
   * @throws SchemaValidationException    if the specified XML file is invalid.
   */
  public boolean validateWithSAXParsing(String xmlFile) throws ParserConfigurationException, SchemaValidationException
  {
    InputStream is = null;
    try
    {
      is = new BufferedInputStream(new FileInputStream(xmlFile));
      return validateWithSAXParsing(is);
    }
    catch (FileNotFoundException e)
    {
      if (trace.general) trace.error(e.getMessage());
      throw new SchemaValidationException(e.getMessage());
    }
    finally
    {
      FileHelper.closeQuiet(is);
    }

  }

  /**
   * Validates the XML file for the specified XML file stream by using SAX.
   *
   * @param input the XML file to validate
   * @return true if the given XML file passed validation.
   * @throws ParserConfigurationException if the XML parser used in the validation
   *                                      operation cannot be properly configured.
   * @throws SchemaValidationException    if the given XML file is invalid.
   */
  public boolean validateWithSAXParsing(InputStream input) throws ParserConfigurationException, SchemaValidationException
  {
    XMLReader reader = null;
    try
    {
      reader = XMLHelper.getXMLReader();
    }
    catch (SAXException sax)
    {
      throw new ParserConfigurationException(sax.getMessage());
    }
    return validate(reader, input);
  }


  /**
   * Validates the XML file for the specified file name by using DOM.
   *
   * @param xmlFile the XML file to validate
   * @return the parsed XML document.
   * @throws ParserConfigurationException if a problem was encountered while configuring the XML parser
   * @throws SchemaValidationException    if the specified XML file is invalid.
   */
  public Document validateWithDOMParsing(String xmlFile)
          throws ParserConfigurationException, SchemaValidationException
  {
    return validate(getValidatingDocumentBuilder(), xmlFile);
  }

  /**
   * Validates the XML file for the specified file name and given document
   * builder factory object.
   *
   * @param factory the document builder factory to use for XML parsing and validation.
   * @param xmlFile the XML file to validate
   * @return the parsed XML document.
   * @throws ParserConfigurationException if a problem was encountered while configuring the XML parser
   * @throws SchemaValidationException    if the specified XML file is invalid.
   */
  public Document validateWithDOMParsing(DocumentBuilderFactory factory, String xmlFile)
          throws ParserConfigurationException, SchemaValidationException
  {
    return validate(getValidatingDocumentBuilder(factory), xmlFile);
  }

  /**
   * Validates the given XML file for the specified XML file stream.
   *
   * @param in the XML file stream to validate
   * @return the parsed XML document.
   * @throws ParserConfigurationException if the XML parser used in the validation
   *                                      operation cannot be properly configured.
   * @throws SchemaValidationException    if the given XML file is invalid.
   */
  public Document validateWithDOMParsing(InputStream in) throws ParserConfigurationException, SchemaValidationException
  {
    return validate(getValidatingDocumentBuilder(), in);
  }

  /**
   * Validates the given XML file for the specified document builder factory and XML file stream.
   *
   * @param factory the document builder factory to use for parsing and validation.
   * @param in      the XML file stream to validate
   * @return the parsed XML document.
   * @throws ParserConfigurationException if the XML parser used in the validation
   *                                      operation cannot be properly configured.
   * @throws SchemaValidationException    if the given XML file is invalid.
   */
  public Document validateWithDOMParsing(DocumentBuilderFactory factory, InputStream in)
          throws ParserConfigurationException, SchemaValidationException
  {
    return validate(getValidatingDocumentBuilder(factory), in);
  }

  //===================================================================================================================
  //=  Core Validation Implementations
  //===================================================================================================================

  /**
   * Validates the given XML file for the specified XML file stream against the specified schema.
   *
   * @param reader The configured XMLReader object used to parse for validation
   * @param input  The input stream to validate.
   * @return if validation was successful
   * @throws ParserConfigurationException if the XML parser used in the validation
   *                                      operation cannot be properly configured.
   * @throws SchemaValidationException    if the XML file does not pass schema validation.
   */
  public boolean validate(XMLReader reader, InputStream input) throws ParserConfigurationException, SchemaValidationException
  {
    // Reset before parsing so messages from an earlier call do not fail this one.
    validationErrorMessages = new StringBuffer(100);
    try
    {
      reader.setFeature(VALIDATE_XML_ID, true);
      reader.setFeature(VALIDATE_XML_AGAINST_SCHEMA_ID, true);

      if (useFullChecking)
          reader.setFeature(VALIDATE_XML_USE_FULL_CHECKING_ID, true);
      if( schemaLocs != null){
        try
        {
          reader.setProperty(EXTERNAL_SCHEMA_LOCATION_ID, getSchemaLocations());
        }
        catch(SAXNotSupportedException snse)
        {
          throw new ParserConfigurationException(snse.getMessage());
        }
      }
      reader.setErrorHandler(handler);
      // The error handler collects problems instead of throwing, so failures are detected only
      // through the buffer below.
      reader.parse(new InputSource(input));
    }
    catch( SAXException sax )
    {
      if (trace.general) trace.error(sax.getMessage());
      throw new SchemaValidationException(sax.getMessage());
    }
    catch( IOException ioe)
    {
      if (trace.general) trace.error(ioe.getMessage());
      throw new SchemaValidationException(ioe.getMessage());
    }

    // Any collected message, warnings included, fails validation.
    if (validationErrorMessages.length() > 0)
      throw new SchemaValidationException(validationErrorMessages.toString());
    else
      return true;
  }

  /**
   * Validates a given XML file against the specified schema. The specified parser must be set to validate against
   * a schema.
   *
   * @param parser  The already configured parser to use to validate.
   * @param xmlFile The file to validate.
   * @return The parsed XML document.
   * @throws ParserConfigurationException If the parser used is not set to validate.
   * @throws SchemaValidationException    If the XML file is invalid for its associated schemas.
   */
  public Document validate(DocumentBuilder parser, String xmlFile) throws ParserConfigurationException, SchemaValidationException
  {
    // Rejects builders from factories not set to validate, since without validation no schema
    // errors would be reported.
    if(!parser.isValidating()){
      throw new ParserConfigurationException("Parser will not validate schemas. ");
    }
    try
    {
      validationErrorMessages = new StringBuffer(100);
      parser.setErrorHandler(handler);
      Document doc = parser.parse(xmlFile);
      if (validationErrorMessages.length() > 0)
        throw new SchemaValidationException(validationErrorMessages.toString());
      else
        return doc;
    }
    catch (SAXException saxe)
    {
      if(trace.general) trace.error(saxe.getMessage());
      throw new SchemaValidationException(saxe.getMessage());
    }
    catch (IOException ioe)
    {
      if(trace.general) trace.error(ioe.getMessage());
      throw new SchemaValidationException(ioe.getMessage());
    }
  }

  /**
   * Validates a given XML InputStream against the specified schema. The specified parser must be set to validate against
   * a schema.
   *
   * @param parser  The already configured parser to use to validate.
   * @param in      The InputStream to validate.
   * @return The parsed XML document.
   * @throws ParserConfigurationException If the parser used is not set to validate.
   * @throws SchemaValidationException    If the XML file is invalid for its associated schemas.
   */
  public Document validate(DocumentBuilder parser, InputStream in) throws ParserConfigurationException, SchemaValidationException
  {
    if(!parser.isValidating()){
      throw new ParserConfigurationException("Parser will not validate schemas. ");
    }
    try
    {
      validationErrorMessages = new StringBuffer(100);
      parser.setErrorHandler(handler);
      Document doc = parser.parse(in);
      if (validationErrorMessages.length() > 0)
        throw new SchemaValidationException(validationErrorMessages.toString());
      else
        return doc;
    }
    catch (SAXException saxe)
    {
      if(trace.general) trace.error(saxe.getMessage());
      throw new SchemaValidationException(saxe.getMessage());
    }
    catch (IOException ioe)
    {
      if(trace.general) trace.error(ioe.getMessage());
      throw new SchemaValidationException(ioe.getMessage());
    }

  }

  /**
   * Validates a given XML file against the specified schema.
   *
   * @param reader  The document parser.
   * @param xmlFile The file to validate.
   * @return The parsed XML document, null on validation error.
   * @throws ParserConfigurationException If the schema locations cannot be set on the parser.
   * @throws SchemaValidationException    If the XML file cannot be parsed.
   */
  public Document validate(DOMParser reader, String xmlFile) throws ParserConfigurationException, SchemaValidationException
  {
    validationErrorMessages = new StringBuffer(100);
    try
    {
      reader.setFeature(VALIDATE_XML_ID, true);
      reader.setFeature(VALIDATE_XML_AGAINST_SCHEMA_ID, true);

      if (useFullChecking)
          reader.setFeature(VALIDATE_XML_USE_FULL_CHECKING_ID, true);
      if( schemaLocs != null){
        try
        {
          reader.setProperty(EXTERNAL_SCHEMA_LOCATION_ID, getSchemaLocations());
        }
        catch(SAXNotSupportedException snse)
        {
          throw new ParserConfigurationException(snse.getMessage());
        }
      }
      reader.setErrorHandler(handler);
      reader.parse(xmlFile);
      // Unlike the other overloads, this one returns null on validation errors instead of
      // throwing, and the messages are discarded.
      if (validationErrorMessages.length() > 0)
        return null;
      else
        return  reader.getDocument();
    }
    catch( SAXException sax )
    {
      if (trace.general) trace.error(sax.getMessage());
      throw new SchemaValidationException(sax.getMessage());
    }
    catch( IOException ioe)
    {
      if (trace.general) trace.error(ioe.getMessage());
      throw new SchemaValidationException(ioe.getMessage());
    }
  }


  //===================================================================================================================
  //=  Utility Methods
  //===================================================================================================================


  /**
   * Returns the string value of the schema locations property if one has been set.
   *
   * @return the string value of the schema locations property.
   */
  private String getSchemaLocations()
  {
    if(schemaLocs == null)
    {
      return null;
    }
    else
    {
      if(schemaLocation == null)
      {
        // Builds the space-separated "namespace url namespace url" form the
        // external-schemaLocation property expects, e.g. "urn:a file:/s/a.xsd".
        StringBuffer results = new StringBuffer(100);
        Iterator iter = schemaLocs.entrySet().iterator();
        while(iter.hasNext())
        {
          Map.Entry entry = (Map.Entry)iter.next();
          try
          {
            URL url = new File(entry.getValue().toString()).toURL();
            results.append(entry.getKey());
            results.append(' ');
            String urlString = url.toString();
            // Spaces in paths become %20 because the property value is itself split on spaces.
            urlString = urlString.replaceAll(" ", "%20");
            results.append(urlString);
            if(iter.hasNext())
            {
              results.append(" ");
            }
          }
          catch(MalformedURLException e)
          {
            // An entry whose path cannot form a URL is skipped and only logged.
            if (trace.on) trace.error("Error: ", e);
          }
        }
        schemaLocation = results.toString();
      }
      return schemaLocation;
    }

  }

  /**
   * Returns a DocumentBuilder to perform validation based on the given factory.
   *
   * @param factory The factory from which to generate a builder
   * @return the DocumentBuilder to perform XML validation.
   * @throws ParserConfigurationException if there was an error while configuring the DocumentBuilderFactory.
   */
  private DocumentBuilder getValidatingDocumentBuilder( DocumentBuilderFactory factory )
          throws ParserConfigurationException
  {
    //set the factory to work with namespaces
    factory.setNamespaceAware(true);
    // set the factory to validate against schemas
    try
    {
      factory.setAttribute(VALIDATE_XML_ID, Boolean.TRUE);
      factory.setAttribute(VALIDATE_XML_AGAINST_SCHEMA_ID, Boolean.TRUE);
    }
    catch(IllegalArgumentException iae)
    {
      if(trace.general) trace.error(iae.getMessage());
      throw new ParserConfigurationException(iae.getMessage());
    }

    //set full checking if necessary
    if(useFullChecking)
    {
      try
      {
        factory.setAttribute(VALIDATE_XML_USE_FULL_CHECKING_ID, Boolean.TRUE);
      }
      catch(IllegalArgumentException iae)
      {
        if(trace.general) trace.error(iae.getMessage());
        throw new ParserConfigurationException(iae.getMessage());
      }
    }
    //schema locations
    if(schemaLocs != null)
    {
      try
      {
        factory.setAttribute(EXTERNAL_SCHEMA_LOCATION_ID, getSchemaLocations());
      }
      catch(IllegalArgumentException iae)
      {
        if(trace.general) trace.error(iae.getMessage());
        throw new ParserConfigurationException(iae.getMessage());
      }
    }
    return factory.newDocumentBuilder();
  }


  /**
   * Returns a DocumentBuilder to perform validation against the current schemas, using a
   * new factory from {@link #getDocumentBuilderFactory()}.
   *
   * @return the DocumentBuilder to perform XML validation.
   * @throws ParserConfigurationException if there was an error while configuring the DocumentBuilderFactory
   */
  private DocumentBuilder getValidatingDocumentBuilder() throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = getDocumentBuilderFactory();
    return getValidatingDocumentBuilder(factory);
  }

  /**
   * Returns a new DocumentBuilderFactory to use to generate document parsers. The system property
   * <strong>javax.xml.parsers.DocumentBuilderFactory</strong> is always set to the Xerces
   * implementation before the factory is created.
   *
   * @return the class instance that implements the DocumentBuilderFactory
   */
  private static DocumentBuilderFactory getDocumentBuilderFactory()
  {
    //set xerces as the implementation
    String propName = "javax.xml.parsers.DocumentBuilderFactory";
    String docBuilderFactoryClassName = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
    // Sets a JVM-wide system property, affecting every later DocumentBuilderFactory.newInstance
    // call in the process.
    if(!docBuilderFactoryClassName.equals(System.getProperty(propName)))
    {
      System.setProperty(propName, docBuilderFactoryClassName);
    }
    return DocumentBuilderFactory.newInstance();
  }

  /**
   * ErrorHandler to handle errors discovered during schema validation.
   */
  private class SchemaValidationErrorHandler implements ErrorHandler
  {
    /**
     * Captures recoverable errors which occur during schema validation.
     */
    public void error(SAXParseException e)
    {
      // Each entry is "\t(line:column) message" on its own line.
      validationErrorMessages.append(
      "\t(" + e.getLineNumber() + ":" + e.getColumnNumber() + ") " + e.getMessage() + '\n');
    }

    /**
     * Captures fatal errors which occur during schema validation.
     */
    public void fatalError(SAXParseException e)
    {
      validationErrorMessages.append(
      "\t(" + e.getLineNumber() + ":" + e.getColumnNumber() + ") " + e.getMessage() + '\n');
    }

    /**
     * Captures warnings which occur during schema validation.
     */
    public void warning(SAXParseException e)
    {
      validationErrorMessages.append(
      "\t(" + e.getLineNumber() + ":" + e.getColumnNumber() + ") " + e.getMessage() + '\n');
    }
  }

  //===================================================================================================================
  //=  Exception Classes
  //===================================================================================================================

  /**
   * Exception thrown if a XML file tested by {@link XmlSchemaValidator} did not pass
   * the schema validation test.
   */
  public static class SchemaValidationException extends CJException
  {
    /**
     * Creates a new object of this class with the specified error message.
     *
     * @param excList the error message to associate with this exception.
     */
    public SchemaValidationException(String excList)
    {
      // The exception message always starts with this prefix followed by the collected messages.
      super("XML file invalid due to - \n" + excList);
    }
  }
}
