/*
 * Static helpers for dom4j property documents, stream copying and product environment checks. A
 * document is created or parsed to get its root element. Properties are then written as named
 * child elements holding text and read back by name as a string, boolean or int. The stream
 * helpers copy bytes in 8192-byte chunks and can turn a whole stream into a String.
 */
package com.callazo.green.common.salamander;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SalamanderUtility
{


    /**
     * Builds a new document holding only the named root and returns that root; the document stays
     * reachable from the element.
     */
    public static Element createDocument(String rootName)
    {
        final DocumentFactory docFactory = DocumentFactory.getInstance();
        final Document document = docFactory.createDocument();
        document.addElement(rootName);
        return document.getRootElement();
    }

    public static Element loadXMLDocument(String xmlAsString)  throws Exception
    {
        // getBytes uses the platform default charset, so non-ASCII XML text is encoded that way
        // before the parser reads it.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlAsString.getBytes());
        return loadXMLDocument(inputStream);
    }

    public static Element loadXMLDocument(InputStream inputStream) throws Exception
    {
        final SAXReader xmlReader = new SAXReader();
        // Whitespace-only text nodes are dropped, so indented files read back without blank text
        // between elements.
        xmlReader.setStripWhitespaceText(true);
        // Do not resolve external entities or DTDs
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        final Document document = xmlReader.read(inputStream);
        if (document != null)
            return document.getRootElement();
        return null;
    }

    public static void writeProperty(Element root, String property, String value)
    {
        // Each call adds a new child, so writing the same property twice leaves two elements, and
        // readPropertyAsString sees only the first.
        final Element element = root.addElement(property);
        element.setText(value);
    }

    public static void writeProperty(Element root, String property, boolean booleanValue)
    {
        writeProperty(root, property, Boolean.toString(booleanValue));
    }

    public static String readPropertyAsString(Element root, String property)
    {
        // An absent property reads as the empty string rather than null.
        String value = "";

        final Element propertyElement = root.element(property);
        if (propertyElement != null)
        {
            value = propertyElement.getText();
        }

        return value;
    }

    public static boolean readPropertyAsBoolean(Element root, String property)
    {
        final String valueAsString = readPropertyAsString(root, property);
        // Only "true", in any case, gives true; an absent property or any other text gives false.
        return Boolean.parseBoolean(valueAsString);
    }

    public static int readPropertyAsInteger(Element root, String property)
    {
        final String valueAsString = readPropertyAsString(root, property);
        // An absent property yields "" and so throws NumberFormatException.
        return Integer.parseInt(valueAsString);
    }

    public static void bufferedRead(InputStream inStream, OutputStream outStream)
        throws Exception
    {
        BufferedInputStream bufferedIn = new BufferedInputStream(inStream);

        // Copies until read returns -1; neither stream is flushed or closed here.
        byte[] buffer = new byte[8192];
        int size;
        while ((size = bufferedIn.read(buffer, 0, buffer.length)) != -1)
            outStream.write(buffer, 0, size);
    }

    public static String getStringFromInputStream(InputStream inStream)
        throws Exception
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bufferedRead(inStream, outputStream);
        // Decodes the collected bytes with the platform default charset.
        return new String(outputStream.toByteArray());
    }

    public static boolean isEikonForEducators()
    {
        // Compares the configured application type exactly, so a difference in case does not
        // match.
        return (Feature.ApplicationType.strValue().equals("eikonforeducators"));
    }

    /**
     * Finds the Equipment Builder launcher in the product base directory.
     * Returns an empty file if none is found.
     */
    public static File getEquipmentBuilderLauncherFile()
    {
        File equipmentBuilderLauncherFile = new File("");
        // The optional letters in the pattern admit "EquipmentBuilder" and "EquipmentBuilder-dev",
        // with ".exe" appended on Windows.
        String regex = "EquipmentBuilder-?d?e?v?";
        if (CJProduct.isOsWindows()) regex+=".exe";
        List<File> launcherFiles = FileHelper.findFiles(CJProduct.getBaseDir(), regex, false);
        if (!launcherFiles.isEmpty())
            equipmentBuilderLauncherFile = launcherFiles.get(0);
        return equipmentBuilderLauncherFile;
    }
}
