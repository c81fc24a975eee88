/*
 * Reads summary metadata from a signed equipment archive: version dates, a hexadecimal download
 * signature and an equipment classification. readFileInfo wraps the file in an EquipmentCache,
 * which opens the archive once when it is built and parses XML entries only when first asked for
 * them. readInfo then fills an EquipmentFileInfo from that cache, doing dates first, then the
 * signature, then the classification. The classification comes from source/info.xml when that file
 * has an equipment_classification element, and otherwise from the compiled XML entry named after
 * the file. Exceptions are printed rather than propagated, so a failed read gives callers null
 * instead of an error.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class LogicBuilderFileInfo {
    /**
     * SimpleDateFormat pattern for the version-info date attributes: year, month and day separated
     * by dots, then a time and a millisecond field S after a space.
     */
    public static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss S";
    /**
     * Archive entry whose content is the download signature written as hexadecimal text.
     */
    public static final String DOWNLOAD_SIGNATURE_ENTRY = "download.signature";

    /**
     * Result holder whose fields are written directly by the enclosing class's read methods, which
     * is why it has getters but no setters; a field stays null when its source value was absent or
     * could not be parsed.
     */
    public static class EquipmentFileInfo {
        private Date structureModifiedDate;
        private Date propertyModifiedDate;
        private Date popertyPageModifiedDate;
        private Date fileCreationDate;
        private Date fileModifiedDate;
        private Integer downloadSignature;
        private EquipmentClassification equipmentClassification;

        public Date getFileCreationDate() {
            return fileCreationDate;
        }

        public Date getFileModifiedDate() {
            return fileModifiedDate;
        }

        public Date getStructureModifiedDate() {
            return structureModifiedDate;
        }

        public Date getPropertyModifiedDate() {
            return propertyModifiedDate;
        }

        public Date getPopertyPageModifiedDate() {
            return popertyPageModifiedDate;
        }

        public Integer getDownloadSignature() {
            return downloadSignature;
        }

        public EquipmentClassification getEquipmentClassification() {
            return equipmentClassification;
        }

        /**
         * Gives null rather than failing when no classification could be resolved.
         */
        public String getEquipmentClassificationText() {
            if (equipmentClassification == null)
                return null;
            else
                return equipmentClassification.getValueAsString();
        }
    }

    /**
     * Keeps one opened archive and the XML roots parsed from it, so info.xml is parsed once even
     * though readDates and readEquipmentClassification both need it.
     */
    private static class EquipmentCache {
        private File equipmentFile;
        private DataInputter equipmentDataInputter;
        /**
         * Null means not read yet; a read that returns null leaves it null, so that entry is read
         * again on the next call.
         */
        private Element infoXMLRoot;
        private Element compiledEquipmentXMLRoot;

        private EquipmentCache(File equipmentFile) {
            this.equipmentFile = equipmentFile;
            // Opened eagerly at construction; the value is null when opening throws or the
            // signature check does not report the file as valid.
            this.equipmentDataInputter = getDataInputter(equipmentFile);
        }

        public Element getInfoXMLRoot() {
            if (infoXMLRoot == null)
                infoXMLRoot = readXMLEntry(equipmentDataInputter, "source/info.xml");
            return infoXMLRoot;
        }

        public Element getCompiledEquipmentXMLRoot() {
            if (compiledEquipmentXMLRoot == null) {
                // The entry name is the file's base name plus .xml, so a file named ahu.eqp maps
                // to the entry ahu.xml.
                String entryName = getFileNameMinusExtension(equipmentFile.getName()) + ".xml";
                compiledEquipmentXMLRoot = readXMLEntry(equipmentDataInputter, entryName);
            }
            return compiledEquipmentXMLRoot;
        }
    }

    /**
     * The cache and the info are built per call, so nothing is shared between reads of different
     * files.
     */
    public static EquipmentFileInfo readFileInfo(File file) {
        EquipmentCache cache = new EquipmentCache(file);
        EquipmentFileInfo fileInfo = readInfo(cache);
        return fileInfo;
    }

    /*
   Open the given signed file and return its SignedZipStreamDataInputter object only
   if the signature check reports the file as valid; otherwise return null.
    */

    private static DataInputter getDataInputter(File file) {
        // Declared before the try so the close calls below can reach whichever streams were
        // created before a failure.
        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ZipInputStream zipInputStream = null;
        SignedZipStreamInputterInteraction signatureInteraction = null;
        SignedZipStreamDataInputter dataInputter = null;

        try {
            fileInputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            zipInputStream = new ZipInputStream(bufferedInputStream);
            signatureInteraction = new LogicBuilderInputterInteraction();
            dataInputter = new SignedZipStreamDataInputter(zipInputStream, signatureInteraction);
        } catch (Exception exc) {
            exc.printStackTrace();
            dataInputter = null;
        }
        // Closed innermost wrapper first, the reverse of the order they were created in.
        FileHelper.closeQuiet(zipInputStream);
        FileHelper.closeQuiet(bufferedInputStream);
        FileHelper.closeQuiet(fileInputStream);
        // The null check covers a failure before the interaction existed, for example the
        // FileInputStream constructor throwing for a missing file.
        if (signatureInteraction != null && signatureInteraction.isValid()) {
            return dataInputter;
        } else
            return null;
    }

    private static EquipmentFileInfo readInfo(EquipmentCache equipmentCache) {
        try {
            EquipmentFileInfo fileInfo = new EquipmentFileInfo();
            // If any step throws, the partly filled object is dropped and the method returns null.
            readDates(equipmentCache, fileInfo);
            readDownloadSignature(equipmentCache, fileInfo);
            readEquipmentClassification(equipmentCache, fileInfo);
            return fileInfo;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null both when the entry is absent and when reading or parsing fails, so callers
     * cannot tell the two cases apart.
     */
    private static Element readXMLEntry(DataInputter dataInputter, String xmlEntryName) {
        try {
            EntryInputStreamInfo entryInfo = dataInputter.getInputStream(xmlEntryName);
            if (entryInfo == null)
                return null;

            SAXBuilder builder = new SAXBuilder();
            // With external general and parameter entities off, the parser does not fetch
            // resources that the document references; only the entry's own content is parsed.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(entryInfo.inputStream);
            return document.getRootElement();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    private static void readDates(EquipmentCache equipmentCache, EquipmentFileInfo fileInfo) throws JDOMException, IOException {
        Element root = equipmentCache.getInfoXMLRoot();
        Element versionElement;
        // The dates are attributes of the DIR child whose reference-name is version-info.
        versionElement = getChild(root, "DIR", "reference-name", "version-info");

        fileInfo.structureModifiedDate = getDateAttribute(versionElement, "structure-modified-date");
        fileInfo.propertyModifiedDate = getDateAttribute(versionElement, "property-modified-date");
        fileInfo.popertyPageModifiedDate = getDateAttribute(versionElement, "property-page-modified-date");
        fileInfo.fileCreationDate = getDateAttribute(versionElement, "file-creation-date");
        fileInfo.fileModifiedDate = getDateAttribute(versionElement, "file-modified-date");
    }

    private static void readEquipmentClassification(EquipmentCache equipmentCache, EquipmentFileInfo fileInfo) {
        String equipmentClassficationValue;
        Element equipmentClassificationElement = equipmentCache.getInfoXMLRoot().getChild("equipment_classification");

        // An explicit element in info.xml takes priority; the compiled XML is opened only when
        // that element is missing, which is why its root is cached lazily.
        if (equipmentClassificationElement != null)
            equipmentClassficationValue = equipmentClassificationElement.getAttributeValue("value");
        else
            equipmentClassficationValue = determineEquipmentClassificationFromCompiledXML(equipmentCache);

        // The raw value, which may be null, is mapped through EquipmentClassification.
        fileInfo.equipmentClassification = EquipmentClassification.getEquipmentClassificationFromValue(equipmentClassficationValue);
    }


    /**
     * Walks from the compiled root to the DIR named equipment_info and then to the ENUM named
     * equipment_classification, returning its value attribute, or null at the first missing step.
     */
    private static String determineEquipmentClassificationFromCompiledXML(EquipmentCache equipmentCache) {
        Element compiledXMLRoot = equipmentCache.getCompiledEquipmentXMLRoot();

        if (compiledXMLRoot == null)
            return null;

        Element equipmentInfoElement = getChild(compiledXMLRoot, "DIR", "reference-name", "equipment_info");
        if (equipmentInfoElement == null)
            return null;

        Element equipmentClassification = getChild(equipmentInfoElement, "ENUM", "reference-name", "equipment_classification");
        if (equipmentClassification == null)
            return null;

        return equipmentClassification.getAttributeValue("value");
    }

    /**
     * Strips the text after the last dot: a.b.c gives a.b, and pump comes back unchanged; .hidden
     * is also kept whole because a dot at index 0 is not taken as an extension separator.
     */
    public static String getFileNameMinusExtension(String fileName) {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot > 0)
            result = fileName.substring(0, indexOfDot);
        return result;
    }

    /**
     * Leaves downloadSignature null when the entry is absent.
     */
    private static void readDownloadSignature(EquipmentCache equipmentCache, EquipmentFileInfo fileInfo) throws IOException {
        EntryInputStreamInfo inputStream = equipmentCache.equipmentDataInputter.getInputStream(DOWNLOAD_SIGNATURE_ENTRY);
        if (inputStream != null) {
            // The buffer is sized from the entry's size field, and the signature text is taken
            // from a single read into it.
            byte[] buffer = new byte[inputStream.size];
            inputStream.inputStream.read(buffer);
            String signatureString = new String(buffer);
            // Parsed in base 16, so the text ff becomes 255; text that is not hexadecimal throws
            // NumberFormatException, which readInfo catches.
            fileInfo.downloadSignature = Integer.parseInt(signatureString, 16);
        }
    }

    /**
     * Returns the first child with the given tag whose attribute equals attributeValue, or null.
     * Calling equals on the expected value means a child that lacks the attribute is just treated
     * as a non-match.
     */
    private static Element getChild(Element parent, String tagName, String attribute, String attributeValue) {
        Element childElement = null;

        Iterator i = parent.getChildren(tagName).iterator();
        // The loop ends as soon as a match leaves childElement non-null.
        while (i.hasNext() && childElement == null) {
            childElement = (Element) i.next();
            String actualValue = childElement.getAttributeValue(attribute);
            if (!attributeValue.equals(actualValue)) {
                childElement = null;
            }
        }
        return childElement;
    }

    private static Date getDateAttribute(Element element, String dateAttributeName) {
        Date result;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
            String attributeValue = element.getAttributeValue(dateAttributeName);
            // A ParseException gives null for this one date; the other dates are still read.
            result = dateFormat.parse(attributeValue);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

}
