/*
 * Pulls the list of graphic properties out of a logic archive. getGraphicInfo opens the archive
 * from either a file or a byte array and finds the properties XML under its newer entry path, or
 * under the older one if the newer is missing. It parses that XML with external entities off.
 * populatePropeties then pairs each property element under the graphic-properties DIR with the
 * definition of the microblock it references, and drops properties whose microblock cannot be
 * resolved. Each GraphicProperty gets its full path from the microblock name and its GQL path. The
 * result types are inner classes, so they are created through an instance of this class.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.BasicSignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.ZipStreamDataInputter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class LogicBuilderGraphicProperties {
    /**
     * Both entry names are tried, newer first, so archives in either layout can be read.
     */
    private static String OLD_PROPERTIES_ZIP_ENTRY = "source.xml";
    private static String NEW_PROPERTIES_ZIP_ENTRY = "source/source.xml";

    /**
     * Non-static inner class, so each instance belongs to an instance of the enclosing class.
     */
    public class InvalidLogicFileException extends Exception {
        public InvalidLogicFileException(String message) {
            super(message);
        }
    }

    /**
     * Pairs the comment attribute of the graphic-properties DIR with the properties that were
     * resolved.
     */
    public class Info {
        public String comment;
        public List<GraphicProperty> graphicProperties;

        public Info(String comment, List<GraphicProperty> graphicProperties) {
            this.comment = comment;
            this.graphicProperties = graphicProperties;
        }
    }

    /**
     * One graphic property bound to a microblock; fullPropertyPath is derived from the reference
     * name and the GQL path when the object is built.
     */
    public class GraphicProperty {
        private String microblockReferenceName;
        private String microblockDefinition;
        private String propertyGQL;
        private String propertyAttribute;
        private String propertyType;
        private String comment;
        private String viewbuilderControl;
        private String fullPropertyPath;

        public GraphicProperty(String microblockReferenceName, String propertyGQL, String propertyAttribute, String propertyType, String microblockDefinition, String comment, String viewbuilderControl) {
            this.viewbuilderControl = viewbuilderControl;
            this.comment = comment;
            this.propertyAttribute = propertyAttribute;
            this.microblockReferenceName = microblockReferenceName;
            this.microblockDefinition = microblockDefinition;
            // The GQL path is stored in lower case, and stays null when none was given, which
            // getFullPath treats as having no path.
            if (propertyGQL != null) {
                this.propertyGQL = propertyGQL.toLowerCase();
            }
            this.propertyType = propertyType;
            setFullPath();
        }

        public String getMicroblockReferenceName() {
            return microblockReferenceName;
        }

        public String getPropertyGQL() {
            return propertyGQL;
        }

        public String getPropertyAttribute() {
            return propertyAttribute;
        }

        public String getPropertyType() {
            return propertyType;
        }

        public String getMicroblockDefinitionName() {
            return microblockDefinition;
        }

        public String getComment() {
            return comment;
        }

        public String getViewBuilderControl() {
            return viewbuilderControl;
        }

        public String getFullPath() {
            return fullPropertyPath;
        }

        /**
         * Recomputes the path from the current reference name and the already lower-cased GQL
         * path.
         */
        public void setFullPath() {
            this.fullPropertyPath = LogicBuilderGraphicProperties.getFullPath(this.microblockReferenceName, this.propertyGQL);
        }

        @Override
        public String toString() {
            // A null GQL is shown as [no GQL].
            return microblockReferenceName + " " + (propertyGQL != null ? propertyGQL : "[no GQL]" ) + " " + fullPropertyPath;
        }
    }

    /**
     * Returns null for a null file or when the archive has no graphic-properties DIR.
     */
    public List<GraphicProperty> getGraphicProperties(File logicFile) throws InvalidLogicFileException {
        Info info = getGraphicInfo(logicFile);
        if (info == null)
            return null;
        return info.graphicProperties;
    }

    /**
     * Reads through SecureSignedZipStreamDataInputter with a
     * BasicSignedZipStreamInputterInteraction. Any exception inside, including the missing-entry
     * exception thrown below, is caught by the outer handler and rethrown as a new
     * InvalidLogicFileException with the same message.
     */
    public Info getGraphicInfo(File logicFile) throws InvalidLogicFileException {
        DataInputter dataInputter = null;
        if (logicFile != null) {
            try {
                ZipInputStream zipStream = new ZipInputStream( new FileInputStream(logicFile));
                dataInputter = new SecureSignedZipStreamDataInputter(zipStream, new BasicSignedZipStreamInputterInteraction());

                EntryInputStreamInfo entry = dataInputter.getInputStream(NEW_PROPERTIES_ZIP_ENTRY);
                // Falls back to the older entry path only when the newer one is absent.
                if (entry == null) {
                    entry = dataInputter.getInputStream(OLD_PROPERTIES_ZIP_ENTRY);
                }

                // Raised only when neither path is present; the message names the older entry.
                if (entry == null)
                    throw new InvalidLogicFileException("Error: '" + OLD_PROPERTIES_ZIP_ENTRY + "' zip entry not present in logic file!");

                try {
                    InputStream inputStream = entry.inputStream;
                    Info info = readInfo(inputStream);
                    // The finally block below closes the inputter on every exit path, this one
                    // included.
                    dataInputter.close();
                    return info;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new InvalidLogicFileException(e.getMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw new InvalidLogicFileException(e.getMessage());
            } finally {
                if (dataInputter != null)
                    dataInputter.close();
            }
        } else
            return null;
    }

    /**
     * Byte-array variant: it reads through ZipStreamDataInputter with no signature interaction,
     * and it throws on a missing entry without rewrapping the exception.
     */
    public Info getGraphicInfo(byte[] byteBuffer) throws InvalidLogicFileException {

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
        ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
        ZipStreamDataInputter dataInputter = new ZipStreamDataInputter(zipInputStream);
        EntryInputStreamInfo entry = dataInputter.getInputStream(NEW_PROPERTIES_ZIP_ENTRY);

        if (entry == null) {
            entry = dataInputter.getInputStream(OLD_PROPERTIES_ZIP_ENTRY);
        }

        // Checks the entry's stream as well as the entry itself, and closes the three streams
        // before throwing.
        if ((entry == null) || (entry.inputStream == null)) {
            FileHelper.closeQuiet(byteArrayInputStream);
            FileHelper.closeQuiet(bufferedInputStream);
            FileHelper.closeQuiet(zipInputStream);
            throw new InvalidLogicFileException("Error: '" + OLD_PROPERTIES_ZIP_ENTRY + "' zip entry not present in logic file!");
        }

        try {
            // The streams are closed here only on success; a parsing exception is rewrapped with
            // its message.
            Info info = readInfo(entry.inputStream);
            FileHelper.closeQuiet(byteArrayInputStream);
            FileHelper.closeQuiet(bufferedInputStream);
            FileHelper.closeQuiet(zipInputStream);
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidLogicFileException(e.getMessage());
        }
    }

    /**
     * Builds the document with external general and parameter entities disabled, so only the
     * entry's own content is parsed.
     */
    private Info readInfo(InputStream inputStream) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document document = builder.build(inputStream);

        return populatePropeties(document);
    }

    private Info populatePropeties(Document document) {
        // Both the properties DIR and the microblocks DIR are looked up as direct children of the
        // root by their reference-name; without the properties DIR the result is null.
        Element graphicPropertiesRootElement = getChild(document.getRootElement(), "DIR", "reference-name", "graphic-properties");
        if (graphicPropertiesRootElement == null)
            return null;

        List<GraphicProperty> properties = new ArrayList<GraphicProperty>();

        Element microblockRootElement = getChild(document.getRootElement(), "DIR", "reference-name", "microblocks");

        // Only children named property are read, and any of their attributes may be null when
        // missing.
        Iterator iterator = graphicPropertiesRootElement.getChildren("property").iterator();
        while (iterator.hasNext()) {
            Element propertyElement = (Element) iterator.next();
            String referenceName = propertyElement.getAttributeValue("microblock-reference-name");
            String type = propertyElement.getAttributeValue("type");
            String gql = propertyElement.getAttributeValue("gql-path");
            String attribute = propertyElement.getAttributeValue("target-attribute");
            String comment = propertyElement.getAttributeValue("comment");
            String viewbuilderControl = propertyElement.getAttributeValue("view-builder-control");
            String microblockDefinition = getMicroblockDefinition(microblockRootElement, referenceName);

            // A property is kept only when its reference name matches a microblock element that
            // has a definition attribute, so properties for unknown microblocks are dropped
            // without an error.
            if (microblockDefinition != null) {
                GraphicProperty graphicProperty = new GraphicProperty(referenceName, gql, attribute, type, microblockDefinition, comment, viewbuilderControl);
                properties.add(graphicProperty);
            }
        }
        String comments = graphicPropertiesRootElement.getAttributeValue("comment");
        return new Info(comments, properties);
    }

    /**
     * Finds the microblock child whose reference-name matches and returns its definition
     * attribute, or null when there is no such child.
     */
    private String getMicroblockDefinition(Element microblockRootElement, String referenceName) {
        Element microblockElement = getChild(microblockRootElement, "microblock", "reference-name", referenceName);
        if (microblockElement == null)
            return null;
        return microblockElement.getAttributeValue("definition");
    }

    /**
     * Returns the first child with the tag whose attribute matches the expected value, or null
     * when no child matches.
     */
    private Element getChild(Element parent, String tagName, String attribute, String attributeValue) {
        Element childElement = null;

        Iterator i = parent.getChildren(tagName).iterator();
        while (i.hasNext() && childElement == null) {
            childElement = (Element)i.next();
            String actualValue = childElement.getAttributeValue(attribute);
            if (! actualValue.equals(attributeValue)) {
                childElement = null;
            }
        }
        return childElement;
    }

    /**
     * Joins a microblock expression and a GQL path. A path that starts with a dot is appended
     * directly, so mb and .value give mb.value; any other path gets a slash, so mb and
     * present_value give mb/present_value. A null or empty GQL path returns the expression
     * unchanged.
     */
    public static String getFullPath(final String microblockExpression, final String propertyGQL) {
        String fullPath = microblockExpression;
        if ((propertyGQL != null) && (propertyGQL.length() > 0)) {
            if (propertyGQL.startsWith(".")) {
                fullPath = microblockExpression + propertyGQL;
            }
            else {
                fullPath = microblockExpression + "/" + propertyGQL;
            }
        }
        return fullPath;
    }

}
