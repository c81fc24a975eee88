/*
 * Reads and writes a view's metadata, kept as the XML entry info.xml inside a view archive.
 * readInfo(File) opens the file as a zip and hands it to readInfo(DataInputter), which parses the
 * entry and passes the document to readInfo(Document); that method fills the public fields.
 * writeInfo builds the same element layout from those fields and stores it through a
 * DataOutputter, reusing the namespace URI taken from the last read. Each readInfo first calls
 * clear, but clear resets only offset, namespace and version.
 */
package com.callazo.green.common.foundation.serialize.view;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.DataOutputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.ZipFileDataInputter;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public  class SerializedViewInfo  {

    /**
     * The same entry name is used to look up the XML on read and to store it on write, so both
     * sides find each other's data.
     */
    public static final String ENTRY = "info.xml";

    private static final String INFO_ELEMENT = "info";

    private static final String IS_LOCKED_ELEMENT = "is-locked-from-user";

    private static final String CREATED_BY_ELEMENT = "created-by";

    private static final String LAST_EDITED_BY_ELEMENT = "last-edited-by";

    private static final String LAST_SAVED_FILENAME_ELEMENT = "last-saved-file-name"; 

    public static final String INTERNAL_VIEW_TYPE_ELEMENT = "internal-view-type";

    public static final String VALUE_ATTRIBUTE = "value";

    private static final String X_OFFSET = "x-offset";

    private static final String Y_OFFSET = "y-offset";

    /**
     * toString and toViewType are inverses for every constant. NONE prints as an empty string,
     * which toViewType maps back to NONE.
     */
    public enum ViewType {
        NONE,
        GRAPHIC,
        BACVIEW1,
        BACVIEW2,
        EXPRESSAREA,
        EXPRESSCONTROLLER;

        @Override
        public String toString() {
            switch (this) {
                case GRAPHIC: {
                    return "Graphic";
                }
                case BACVIEW1: {
                    return "Bacview1";
                }
                case BACVIEW2: {
                    return "Bacview2";
                }
                case EXPRESSAREA: {
                    return "ExpressArea";
                }
                case EXPRESSCONTROLLER: {
                    return "ExpressController";
                }
                // NONE
                default: {
                    return "";
                }
            }
        }

        /**
         * Matching is exact and case-sensitive, so "graphic", null or "" all yield NONE.
         */
        public static ViewType toViewType(String viewTypeString) {
            if ("Graphic".equals(viewTypeString)) {
                return GRAPHIC;
            }
            else if ("Bacview1".equals(viewTypeString)) {
                return BACVIEW1;
            }
            else if ("Bacview2".equals(viewTypeString)) {
                return BACVIEW2;
            }
            else if ("ExpressArea".equals(viewTypeString)) {
                return EXPRESSAREA;
            }
            else if ("ExpressController".equals(viewTypeString)) {
                return EXPRESSCONTROLLER;
            }
            else { // NONE
                return NONE;
            }
        }
    }

    public Point       offset     = new Point();
    public String      namespace;
    public float       version    = 0.0f;
    public boolean      isLockedFromUser = false;
    public String      createdBy = "End User";
    public String      lastEditedBy = "End User";
    public String      lastSavedFilename = "";
    public ViewType    internalViewType = ViewType.NONE;

    /**
     * The other five fields keep their earlier values until readInfo(Document) assigns them, so a
     * read that fails early leaves them as they were.
     */
    private void clear() {
        offset.setLocation(0, 0);
        namespace = null;
        version = 0.0f;
    }


    /**
     * Returns true only when the zip opens and its info entry parses. A file that is not a
     * readable zip makes the ZipFile constructor throw, which gives false. The zip is closed after
     * reading and again quietly in finally, which covers the exception path.
     */
    public boolean readInfo(File viewFile) {
        clear();
        ZipFile zip = null;
        try {
            boolean result = false;
            zip = new ZipFile(viewFile, ZipFile.OPEN_READ);
            ZipFileDataInputter zipInputter = new ZipFileDataInputter(zip);
            if (readInfo(zipInputter)) {
                result = true;
            }
            zip.close();
            return result;
        } catch (IOException e) {
            return false;
        } finally {
            FileHelper.closeQuiet(zip);
        }
    }


    /**
     * Returns false when the entry is absent (null stream) or when any exception escapes parsing
     * or field reading. For example, x-offset="abc" makes Integer.parseInt throw inside
     * readInfo(Document), and the catch here turns that into false.
     */
    public boolean readInfo(DataInputter viewFile) {    
        clear();
        try{
          EntryInputStreamInfo input = viewFile.getInputStream(ENTRY);
          if(input == null){
               return false;
           }
          // Normal situation - parse the document
          SAXBuilder domBuilder = new SAXBuilder();
          // do not resolve external entities from the view file
          domBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
          domBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          Document document = domBuilder.build(input.inputStream);
          return readInfo(document);
        }
        //error - return false
        catch(Exception e){
            return false;
        }
    }

    /**
     * Both offset attributes are required; if either is missing the method returns false before
     * version or any child element is read. For example, x-offset="10" y-offset="-5" sets offset
     * to (10, -5).
     */
    private boolean readInfo(Document document) {
        clear();
        if(document == null) {
             return false;
        }
        Element root = document.getRootElement();
        // The root's namespace URI is kept so writeInfo can put every element back into the same
        // namespace.
        Namespace ns = root.getNamespace();
        namespace = ns.getURI();
        String xOffsetString = root.getAttributeValue(X_OFFSET);
        String yOffsetString = root.getAttributeValue(Y_OFFSET);
        if (xOffsetString == null || yOffsetString == null) {
            return false;
        }
        offset.setLocation(Integer.parseInt(xOffsetString), Integer.parseInt(yOffsetString));
        // A missing version attribute passes null to Float.parseFloat, which throws, so the
        // caller's catch returns false.
        String versionString = root.getAttributeValue("version");
        version = Float.parseFloat(versionString);
        // The comparison ignores case, so "TRUE" locks the view and any other value unlocks it.
        // Unlike the fields below, an absent element leaves isLockedFromUser unchanged.
        Element child = root.getChild(IS_LOCKED_ELEMENT);
        if (child != null) {
            String value = child.getAttributeValue(VALUE_ATTRIBUTE);
            if ("true".compareToIgnoreCase(value) == 0) {
                isLockedFromUser = true;
            } else {
                isLockedFromUser = false;
            }
        }

        // An absent element restores the same default the field starts with. An element without a
        // value attribute stores null.
        child = root.getChild(CREATED_BY_ELEMENT);
        if (child != null) {
            createdBy = child.getAttributeValue(VALUE_ATTRIBUTE);
        } else {
            createdBy = "End User";
        }
        
        child = root.getChild(LAST_EDITED_BY_ELEMENT);
        if (child != null) {
            lastEditedBy = child.getAttributeValue(VALUE_ATTRIBUTE);
        } else {
            lastEditedBy = "End User";
        }

        child = root.getChild(LAST_SAVED_FILENAME_ELEMENT);
        if (child != null) {
            lastSavedFilename = child.getAttributeValue(VALUE_ATTRIBUTE);
        } else {
            lastSavedFilename = "";
        }

        // Any unrecognised value, or a missing attribute, becomes NONE through toViewType.
        child = root.getChild(INTERNAL_VIEW_TYPE_ELEMENT);
        if (child != null) {
            internalViewType = ViewType.toViewType(child.getAttributeValue(VALUE_ATTRIBUTE));
        } else {
            internalViewType = ViewType.NONE;
        }
        return true;
    }

    /**
     * Put the object into an xml string for storing in a file
     * @param dataOutputter The dataOutputter to write the information to
     */
    public void writeInfo(DataOutputter dataOutputter ) {
       Element root = new Element(INFO_ELEMENT);
       root.setNamespace(Namespace.getNamespace(namespace));
        root.setAttribute(X_OFFSET, Integer.toString(offset.x));
        root.setAttribute(Y_OFFSET, Integer.toString(offset.y));
       // Float.toString gives text such as "2.0" for 2.0f, which parseFloat reads back to the same
       // value.
       root.setAttribute("version", Float.toString(version));
        Element isLockedElement = new Element(IS_LOCKED_ELEMENT);
        isLockedElement.setNamespace(Namespace.getNamespace(namespace));
        // Boolean.toString writes "true" or "false", which the case-insensitive check on read
        // turns back into the same flag.
        isLockedElement.setAttribute(VALUE_ATTRIBUTE, Boolean.toString(isLockedFromUser));
        root.addContent(isLockedElement);

        Element createdByElement = new Element(CREATED_BY_ELEMENT);
        createdByElement.setNamespace(Namespace.getNamespace(namespace));
        createdByElement.setAttribute(VALUE_ATTRIBUTE, createdBy);
        root.addContent(createdByElement);

        Element lastEditedByElement = new Element(LAST_EDITED_BY_ELEMENT);
        lastEditedByElement.setNamespace(Namespace.getNamespace(namespace));
        lastEditedByElement.setAttribute(VALUE_ATTRIBUTE, lastEditedBy);
        root.addContent(lastEditedByElement);

        Element lastSavedFileNameElement = new Element(LAST_SAVED_FILENAME_ELEMENT);
        lastSavedFileNameElement.setNamespace(Namespace.getNamespace(namespace));
        lastSavedFileNameElement.setAttribute(VALUE_ATTRIBUTE, lastSavedFilename);
        root.addContent(lastSavedFileNameElement);

        Element internalViewTypeElement = new Element(INTERNAL_VIEW_TYPE_ELEMENT);
        internalViewTypeElement.setNamespace(Namespace.getNamespace(namespace));
        // NONE is written as an empty string, and toViewType reads that back as NONE.
        internalViewTypeElement.setAttribute(VALUE_ATTRIBUTE, internalViewType.toString());
        root.addContent(internalViewTypeElement);

        XMLOutputter2 outputter = new XMLOutputter2();
        String string = outputter.outputString(root);
        try {
            // getBytes uses the platform's default charset. Any exception from writing is printed
            // and not rethrown, so the method returns normally either way.
            dataOutputter.writeEntry(ENTRY, string.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
