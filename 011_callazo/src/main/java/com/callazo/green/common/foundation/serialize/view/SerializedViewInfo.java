/*
 * Holds a view file's descriptive data and moves it to and from an XML entry named info.xml inside
 * the file's zip. Reading goes from a File through ZippedFile and ZipFileDataInputter, or from any
 * DataInputter or InputStream, to a SAX-built JDOM Document. The private readInfo(Document) then
 * fills the public fields from the root's attributes and child elements. Writing runs the other
 * way: getDataBytes builds the same element tree from the fields and prints it with XMLOutputter2,
 * and both writeInfo overloads store those bytes under the same entry name. The readers report a
 * missing entry, a parse failure or missing offsets by returning false.
 */
package com.callazo.green.common.foundation.serialize.view;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.DataOutputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.ZipFileDataInputter;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

/**
 * Provides info about a graphic file
 */
public class SerializedViewInfo {
    /**
     * The entry name is shared by reading and writing so the two stay matched.
     */
    public static final String VIEW_INFO_ZIP_ENTRY_NAME = "info.xml";

    private static final String INFO_ELEMENT = "info";

    public static final String IS_LOCKED_ELEMENT = "is-locked-from-user";

    private static final String CREATED_BY_ELEMENT = "created-by";
    public static final String LICENSED_AUTHOR = "licensed-author-name";

    private static final String LAST_EDITED_BY_ELEMENT = "last-edited-by";
    public static final String LAST_SAVED_FILENAME_ELEMENT = "last-saved-file-name";
    public static final String INTERNAL_VIEW_TYPE_ELEMENT = "internal-view-type";
    public static final String FILE_FORMAT_VERSION = "file-format-version";

    public static final String VALUE_ATTRIBUTE = "value";

    private static final String X_OFFSET = "x-offset";
    private static final String Y_OFFSET = "y-offset";

    public static final String LAST_MODIFIED_DATE = "last-modified-date";
    /**
     * Year.month.day, 24-hour time and milliseconds, used for both parse and format so a stored
     * date reads back with the same pattern.
     */
    private static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss S";

    /**
     * Stored as the root's x-offset and y-offset attributes; both must be present for a read to
     * succeed.
     */
    public Point offset = new Point();
    /**
     * Taken from the root element on read and applied to every element on write, so a file keeps
     * its namespace through a read followed by a write.
     */
    public String namespace;
    /**
     * The root's version attribute, reset to "0" by clear and used when the attribute is absent.
     */
    public String version = "0";
    /**
     * Set only when the is-locked element exists, and clear does not reset it, so a read without
     * that element keeps the previous value.
     */
    public boolean isLockedFromUser = false;

    public String createdBy = "End User";
    public String lastEditedBy = "End User";
    public String lastSavedFilename = "";
    /**
     * Becomes null when the stored date is absent or unparsable; getDataBytes writes the date
     * element only when this is non-null.
     */
    public Calendar lastModifiedDate = Calendar.getInstance();
    private FormatVersion fileFormatVersion;

    public enum ViewType{
        NONE, GRAPHIC, BACVIEW1, BACVIEW2, EXPRESSAREA, EXPRESSCONTROLLER, IMPRESS;

        /**
         * Gives the stored form of each type; NONE maps to an empty string.
         */
        @Override
        public String toString(){
            switch(this) {
                case GRAPHIC:
                    return "Graphic";
                case BACVIEW1:
                    return "Bacview1";
                case BACVIEW2:
                    return "Bacview2";
                case EXPRESSAREA:
                    return "ExpressArea";
                case EXPRESSCONTROLLER:
                    return "ExpressController";
                case IMPRESS:
                    return "Impress";
                default:
                    return "";
            }
        }

        /**
         * Inverse of toString, using exact case-sensitive matches. An unknown, empty or null
         * string gives NONE, so NONE written as "" reads back as NONE.
         */
        public static ViewType toViewType(String viewTypeString){
            if ("Graphic".equals(viewTypeString)){
                return GRAPHIC;
            } else if ("Bacview1".equals(viewTypeString)){
                return BACVIEW1;
            } else if ("Bacview2".equals(viewTypeString)){
                return BACVIEW2;
            } else if ("ExpressArea".equals(viewTypeString)){
                return EXPRESSAREA;
            } else if ("ExpressController".equals(viewTypeString)){
                return EXPRESSCONTROLLER;
            } else if ("Impress".equals(viewTypeString)){
                return IMPRESS;
            }else{
                return NONE;
            }
        }
    }
    public ViewType internalViewType = ViewType.NONE;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastSavedFilename() {
        return lastSavedFilename;
    }

    public void setLastSavedFilename(String lastSavedFilename) {
        this.lastSavedFilename = lastSavedFilename;
    }

    public FormatVersion getFileFormatVersion() {
        return fileFormatVersion;
    }

    public void setFileFormatVersion(FormatVersion fileFormatVersion) {
        this.fileFormatVersion = fileFormatVersion;
    }

    /**
     * Resets only offset, namespace and version; readInfo(Document) reassigns the other fields
     * from their elements or defaults.
     */
    private void clear() {
        offset.setLocation(0,0);
        namespace = null;
        version = "0";
    }

    public boolean readInfo(File viewFile) {
        clear();

        ZippedFile zip = null;
        try {
            boolean readInfo = false;

            // The zip is closed here and again quietly in finally, which also covers the path
            // where reading throws.
            zip = new ZippedFile(viewFile);
            ZipFileDataInputter zipInputter = new ZipFileDataInputter(zip);
            if (readInfo(zipInputter)){
                readInfo = true;
            }
            zip.close();

            return readInfo;
        } catch (IOException e) {
            return false;
        }finally{
            FileHelper.closeQuiet(zip);
        }
    }

    public boolean readInfo(DataInputter viewFile) {
        clear();

        try {
            // A null result means the source has no info.xml entry.
            EntryInputStreamInfo input = viewFile.getInputStream(VIEW_INFO_ZIP_ENTRY_NAME);
            if (input == null) {
                return false;
            }

            SAXBuilder domBuilder = new SAXBuilder();
            // Do not resolve external entities
            domBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = domBuilder.build(input.inputStream);

            return readInfo(document);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean readInfo(InputStream inputStream) {
        clear();

        try {
            SAXBuilder domBuilder = new SAXBuilder();
            // Do not resolve external entities
            domBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = domBuilder.build(inputStream);
            return readInfo(document);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called by each public reader after parsing; it calls clear again so it can also run on its
     * own.
     */
    private boolean readInfo(Document document) {
        clear();

        if (document == null) {
            return false;
        }

        Element root = document.getRootElement();
        Namespace ns = root.getNamespace();
        namespace  = ns.getURI();

        // A missing x or y offset rejects the whole document. A non-numeric one makes parseInt
        // throw, which the public readers catch and turn into false.
        String xOffsetString = root.getAttributeValue(X_OFFSET);
        String yOffsetString = root.getAttributeValue(Y_OFFSET);
        if (xOffsetString == null || yOffsetString == null) {
            return false;
        }

        offset.setLocation(Integer.parseInt(xOffsetString), Integer.parseInt(yOffsetString));
        // Version falls back to "0" if the attribute is absent.
        version = root.getAttributeValue("version", "0");

        Element child = root.getChild(IS_LOCKED_ELEMENT);
        if (child != null) {
            String value = child.getAttributeValue(VALUE_ATTRIBUTE);
            // The match is case-insensitive, so TRUE or True lock the view and any other text
            // unlocks it.
            isLockedFromUser = ("true".compareToIgnoreCase(value) == 0);
        }

        // These elements fall back to their defaults when absent, so values from an earlier read
        // do not carry over.
        child = root.getChild(CREATED_BY_ELEMENT);
        if(child != null) {
            createdBy = child.getAttributeValue(VALUE_ATTRIBUTE);
        }
        else {
            createdBy = "End User";
        }

        child = root.getChild(LAST_EDITED_BY_ELEMENT);
        if(child != null) {
            lastEditedBy = child.getAttributeValue(VALUE_ATTRIBUTE);
        }
        else {
            lastEditedBy = "End User";
        }

        child = root.getChild(LAST_SAVED_FILENAME_ELEMENT);
        if(child != null) {
            lastSavedFilename = child.getAttributeValue(VALUE_ATTRIBUTE);
        }
        else {
            lastSavedFilename = "";
        }

        child = root.getChild(INTERNAL_VIEW_TYPE_ELEMENT);
        if(child != null) {
            // Unknown type names become NONE through toViewType.
            internalViewType = ViewType.toViewType(child.getAttributeValue(VALUE_ATTRIBUTE));
        }
        else {
            internalViewType = ViewType.NONE;
        }

        child = root.getChild(LAST_MODIFIED_DATE);
        if(child != null) {
            String lastModifiedDateText = child.getAttributeValue(VALUE_ATTRIBUTE);
            // Parsed with the same pattern that getDataBytes formats with.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
            try {
                Date date = dateFormat.parse(lastModifiedDateText);
                lastModifiedDate = Calendar.getInstance();
                lastModifiedDate.setTime(date);
            } catch (ParseException e) {
                // An unparsable or absent date leaves the field null, and getDataBytes then omits
                // the date element.
                lastModifiedDate = null;
                e.printStackTrace();
            }
        }
        else {
            lastModifiedDate = null;
        }

        return true;
    }

    /**
     * A failure while building or writing the entry is thrown to the caller, so it does not go
     * on with a zip that lacks the entry or has it cut short.
     */
    public void writeInfo(ZipOutputStream zipOutputStream) throws IOException {
        ZipEntry zipEntry = new ZipEntry(VIEW_INFO_ZIP_ENTRY_NAME);
        zipOutputStream.putNextEntry(zipEntry);
        // The entry is closed after writing so the caller can add more entries to the same stream.
        zipOutputStream.write(getDataBytes());
        zipOutputStream.flush();
        zipOutputStream.closeEntry();
    }

    public void writeInfo(DataOutputter dataOutputter) {
        try{
            // Unlike the ZipOutputStream overload, failures here are printed and not passed to the
            // caller.
            dataOutputter.writeEntry(VIEW_INFO_ZIP_ENTRY_NAME, getDataBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the root with the offset and version attributes, then adds child elements in a fixed
     * order, each holding its text in a value attribute. The order is is-locked, created-by, the
     * licensed author when Manager returns one, last-edited-by, the date when set,
     * last-saved-file-name, the format version when set, and internal-view-type.
     */
    public byte[] getDataBytes() {
        Element root = new Element(INFO_ELEMENT);
        root.setNamespace(Namespace.getNamespace(namespace));
        root.setAttribute(X_OFFSET, Integer.toString(offset.x));
        root.setAttribute(Y_OFFSET, Integer.toString(offset.y));
        root.setAttribute("version", version);

        Element isLockedElement = new Element(IS_LOCKED_ELEMENT);
        isLockedElement.setNamespace(Namespace.getNamespace(namespace));
        isLockedElement.setAttribute(VALUE_ATTRIBUTE, Boolean.toString(isLockedFromUser));
        root.addContent(isLockedElement);

        Element createdByElement = new Element(CREATED_BY_ELEMENT);
        createdByElement.setNamespace(Namespace.getNamespace(namespace));
        createdByElement.setAttribute(VALUE_ATTRIBUTE, createdBy);
        root.addContent(createdByElement);

        // Comes from Manager at write time rather than from a field, and readInfo does not read
        // this element back.
        String licensedAuthor = Manager.getLicenseDisplayName();
        if(licensedAuthor != null) {
            Element licensedAuthorElement = new Element(SerializedViewInfo.LICENSED_AUTHOR);
            licensedAuthorElement.setNamespace(Namespace.getNamespace(namespace));
            licensedAuthorElement.setAttribute(VALUE_ATTRIBUTE,licensedAuthor);
            root.addContent(licensedAuthorElement);
        }

        Element lastEditedByElement = new Element(LAST_EDITED_BY_ELEMENT);
        lastEditedByElement.setNamespace(Namespace.getNamespace(namespace));
        lastEditedByElement.setAttribute(VALUE_ATTRIBUTE, lastEditedBy);
        root.addContent(lastEditedByElement);

        if (lastModifiedDate != null) {
            Element lastModifiedElement = new Element(LAST_MODIFIED_DATE);
            lastModifiedElement.setNamespace(Namespace.getNamespace(namespace));
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
            lastModifiedElement.setAttribute(VALUE_ATTRIBUTE, dateFormat.format(lastModifiedDate.getTime()));
            root.addContent(lastModifiedElement);
        }

        Element lastSavedFileNameElement = new Element(SerializedViewInfo.LAST_SAVED_FILENAME_ELEMENT);
        lastSavedFileNameElement.setNamespace(Namespace.getNamespace(namespace));
        lastSavedFileNameElement.setAttribute(VALUE_ATTRIBUTE, lastSavedFilename);
        root.addContent(lastSavedFileNameElement);

        // Written only when set, and readInfo does not read it back, so the field keeps whatever
        // setFileFormatVersion gave it.
        if (fileFormatVersion != null){
            Element fileFormatVersion = new Element(SerializedViewInfo.FILE_FORMAT_VERSION);
            fileFormatVersion.setNamespace(Namespace.getNamespace(namespace));
            // The local Element has the same name as the field, so this. is needed to reach the
            // FormatVersion.
            fileFormatVersion.setAttribute(VALUE_ATTRIBUTE, this.fileFormatVersion.getKey());
            root.addContent(fileFormatVersion);
        }
        Element internalViewTypeElement = new Element(INTERNAL_VIEW_TYPE_ELEMENT);
        internalViewTypeElement.setNamespace(Namespace.getNamespace(namespace));
        // NONE writes an empty value, which toViewType maps back to NONE.
        internalViewTypeElement.setAttribute(VALUE_ATTRIBUTE, internalViewType.toString());
        root.addContent(internalViewTypeElement);

        // XMLOutputter2 turns non-ASCII and control chars in values into numeric entities, so a
        // name such as one with é is stored as &#233;.
        XMLOutputter2 outputter = new XMLOutputter2();
        outputter.setFormat(Format.getPrettyFormat());

        String string = outputter.outputString(root);
        return string.getBytes();
    }
}
