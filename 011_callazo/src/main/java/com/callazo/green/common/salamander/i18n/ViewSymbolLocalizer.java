/*
 * Localizes a view symbol held as the bytes of a signed zip archive whose 'source.cjv' entry is an
 * XML document. getLocalizableText parses that entry and collects the text of every variant in the
 * default locale. insertLocalizedText parses it again, adds a sibling variant for each other
 * locale from a LocalizedStringManager, and writes the archive back. Every read starts from the
 * current symbolBytes, and updateCjvSource replaces those bytes, so later reads see the inserted
 * text.
 */
package com.callazo.green.common.salamander.i18n;

import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.ViewBuilderInputterInteraction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ViewSymbolLocalizer implements SymbolLocalizer
{
    /**
     * Prefix bound to the root element's namespace URI on each parse so that XPath can name the
     * document's elements.
     */
    public static final String DEFAULT_NAMESPACE_PREFIX = "default";
    private byte[] symbolBytes;
    private Locale defaultLocale;

    public ViewSymbolLocalizer(byte[] symbolBytes, Locale defaultLocale)
    {
        this.symbolBytes = symbolBytes;
        this.defaultLocale = defaultLocale;
    }

    @Override
    public void setSymbolBytes(byte[] symbolBytes)
    {
        this.symbolBytes = symbolBytes;
    }

    @Override
    public byte[] getSymbolBytes()
    {
        return symbolBytes;
    }

    @Override
    public Collection<String> getLocalizableText() throws Exception
    {
        // A set, so a native text used by several variants appears only once.
        Set<String> localizedStrings = new HashSet<String>();
        List<Element> nativeVariantElements = getNativeVariantElements(getCjvRoot());
        for (Element nativeVariantElement : nativeVariantElements)
        {
            localizedStrings.add(nativeVariantElement.getText());
        }
        return localizedStrings;
    }

    @Override
    public void insertLocalizedText(LocalizedStringManager stringManager) throws Exception
    {
        Element root = getCjvRoot();
        List<Element> nativeVariantElements = getNativeVariantElements(root);
        for (Element nativeVariantElement : nativeVariantElements)
        {
            String nativeText = nativeVariantElement.getText();
            // The manager must hold an info for each native text found here, since the result is
            // used without a null check.
            LocalizedStringInfo stringInfo = stringManager.getStringInfo(nativeText);
            Set<Locale> supportedLocales = stringInfo.getSupportedLocales();
            for (Locale supportedLocale : supportedLocales)
            {
                // The default locale is skipped because its variant already exists in the
                // document.
                if (!supportedLocale.equals(defaultLocale))
                {
                    String localizedText = stringInfo.getLocalizedText(supportedLocale);
                    Element localizedElement = nativeVariantElement.getParent().addElement(I18NConstants.TAG_VARIANT);
                    localizedElement.addAttribute(new QName(I18NConstants.ATTRIBUTE_XML_LANG_READ, Namespace.XML_NAMESPACE), supportedLocale.toString());
                    // length is the Java character count of the translation, e.g. 5 for 'Hallo'.
                    localizedElement.addAttribute("length", String.valueOf(localizedText.length()));
                    localizedElement.setText(localizedText);
                }
            }
        }
        // Drops the helper prefix added in getCjvRoot before the document is serialized, so the
        // saved XML does not carry it.
        root.remove(root.getNamespaceForPrefix(DEFAULT_NAMESPACE_PREFIX));
        updateCjvSource(root.getDocument());
    }

    public Element getCjvRoot() throws Exception
    {
        DataInputter dataInputter = getSymbolDataInputter();
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream("source.cjv");
        InputStreamReader streamReader = new InputStreamReader(entryInputStreamInfo.inputStream, "UTF-8");
        SAXReader saxReader = new SAXReader();
        // These two features stop the parser from resolving external general and parameter
        // entities declared in the document.
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxReader.setEncoding("UTF-8");
        Document document = saxReader.read(streamReader);
        Element root = document.getRootElement();
        // Binds 'default' to the root's own namespace. XPath does not apply a default namespace to
        // unprefixed names, so without this binding the queries would match nothing in a
        // namespaced document.
        root.addNamespace(DEFAULT_NAMESPACE_PREFIX, root.getNamespaceURI());
        return document.getRootElement();
    }

    private List<Element> getNativeVariantElements(Element root)
    {
        // Matches inline-text variants whose xml:lang or plain lang attribute equals the default
        // locale string; for Locale en_US the test value is 'en_US'.
        String xpath = "//default:inline-text/default:variant[@xml:lang='"
                + defaultLocale.toString() + "' or @" + I18NConstants.ATTRIBUTE_XML_LANG_READ + "='"
                + defaultLocale.toString() + "']";
        return root.selectNodes(xpath);
    }

    private DataInputter getSymbolDataInputter() throws Exception
    {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(symbolBytes);
        ZipInputStream zipStream = new ZipInputStream(byteStream);
        SignedZipStreamInputterInteraction zipInteraction = new ViewBuilderInputterInteraction();
        DataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipStream, zipInteraction);
        byteStream.close();
        zipStream.close();
        return dataInputter;
    }

    private void updateCjvSource(Document document) throws Exception
    {
        // Reads the current archive again and overrides only the source.cjv entry with the new
        // bytes, leaving the other entries as they were read.
        OverridingDataInputter overridingDataInputter = new OverridingDataInputter(getSymbolDataInputter());
        overridingDataInputter.overrideEntry("source.cjv", getDocumentAsBytes(document));
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(byteStream);
        SecureSignedZipStreamDataOutputter signedZipStreamDataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
        List<String> entryNames = overridingDataInputter.getEntryNames();
        // Copies each entry into a fresh signed zip output, using a buffer sized from the entry's
        // recorded size.
        for (String entryName : entryNames)
        {
            EntryInputStreamInfo entry = overridingDataInputter.getInputStream(entryName);
            byte[] buffer = new byte[entry.size];
            entry.inputStream.read(buffer);
            signedZipStreamDataOutputter.writeEntry(entryName, buffer);
        }
        // The outputter is closed before toByteArray so that the archive is complete when its
        // bytes replace symbolBytes.
        signedZipStreamDataOutputter.close();
        symbolBytes = byteStream.toByteArray();
        zipOutputStream.close();
    }

    private byte[] getDocumentAsBytes(Document document) throws Exception
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        OutputFormat outputFormat = OutputFormat.createPrettyPrint();
        // Pretty-prints the document with CRLF line endings.
        outputFormat.setLineSeparator("\r\n");
        XMLWriter writer = new XMLWriter(byteOut, outputFormat);
        writer.write(document);
        writer.close();
        return byteOut.toByteArray();
    }

    @Override
    public void removeAllButOneLanguage(Locale locale)
    {
        //##TODO Implement ViewSymbolLocalizer.removeAllButOneLanguage()
    }
}
