/*
 * Declares XML parsing support: naming a SAX parser and building a JDOM Document from a stream.
 */
package com.callazo.green.update.wrapper;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;

public interface XMLHelperWrapper {
    String getSaxParser();
    Document JDOMParse( InputStream data ) throws JDOMException, IOException;
}
