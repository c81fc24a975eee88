package com.callazo.green.core.upgrade;

import com.callazo.green.core.xml.BaseXmlHandler;
import com.callazo.green.core.xml.SAXParsingStopException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A sax handler used for quickly determining the version of the XML files.  Only the first
 * element is read; parsing stops there instead of reading the whole file.
 */
public class UpgradeInfoSaxHandler extends BaseXmlHandler {
    private UpgradeInfo uInfo;
    private boolean haveInfo = false;

    public UpgradeInfoSaxHandler(UpgradeInfo uInfo) {
        this.uInfo = uInfo;
    }

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException {
        // Only the first element is seen; it must be database with a version attribute.
        if (localName.equalsIgnoreCase("database")) {
            // we're good.
            uInfo.productVersion = atts.getValue("release");
            uInfo.databaseVersion = atts.getValue("version");

            if(uInfo.productVersion == null)
                uInfo.productVersion = "1.0";

            if(uInfo.databaseVersion != null)
                haveInfo = true;
        }

        // Either way parsing ends here: a stop signal on success, or an error if the root was
        // wrong.
        if (haveInfo)
            throw new SAXParsingStopException();
        else
            throw new SAXException("Bad XML");
    }

    public boolean wasSuccessful()
    {
        return haveInfo;
    }
}
