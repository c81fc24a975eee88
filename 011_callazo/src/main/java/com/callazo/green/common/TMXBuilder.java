/*
 * Command-line tool that turns Java properties files under an install directory into XML
 * translation documents built from xmlfiles/master_template.xml. Each key becomes a translation
 * element appended to the template's first section element, and each filled document is written as
 * indented UTF-8 XML. The xml mode pairs every English resource file with its counterpart in each
 * of seven languages, keeping the English order and notes. The ent mode converts three .ent
 * property files. Both modes pass values through formatString, which turns {n} placeholders into
 * param elements.
 */
package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class TMXBuilder {
    public static void main(String[] args) {
        if (args.length != 2) {
            // Two arguments are needed: the mode and the install directory that all input and
            // output paths are resolved against.
            System.out.println("Usage: TMXBuilder [xml, ent] <webctrl install dir>");
        } else {
           TMXBuilder builder = new TMXBuilder();
           if (args[0].equals("xml")) {
              builder.buildTMXFiles(args);
           } else if (args[0].equals("ent")) {
               // A first argument other than xml or ent does nothing.
               builder.buildEntFiles(args);
           }
        }
    }

    /**
     * Appends value to variant as text, turning each single-digit placeholder into an empty param
     * element whose x attribute holds the digit. For "Hello {0}, you have {1} items" it appends
     * "Hello ", param x=0, ", you have ", param x=1, then " items".
     */
    private void formatString(String value, Document document, Element variant) {
        String regex = "\\{[0-9]\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        Element ph = null;
        Text text = null;
        int searchFrom = 0;
        boolean pieceLeft = false;
        String placeHolder = value;
        if (!matcher.find()) {
            // values without place holders
            text = document.createTextNode(value);
            variant.appendChild(text);
            return;
        }
        else {
            // we have replacement parameters
            while (matcher.find(searchFrom)) {
                // index is the brace of the current placeholder and the next character its digit.
                // searchFrom then moves past the digit: in the example, index 6 gives searchFrom
                // 8, index 20 gives 22, and find(22) ends the loop.
                int index = value.indexOf('{',searchFrom);
                char key = value.charAt(index+1);

                // placeHolder is the text not yet emitted. Splitting it at its first placeholder
                // with limit 2 yields the text before it and the new remainder.
                String[] pieces = pattern.split(placeHolder,2);
                if (pieces.length > 1) {
                    placeHolder = pieces[1];
                    pieceLeft = true;
                }
                else {
                    placeHolder = "";
                    pieceLeft = false;
                }

                text = document.createTextNode(pieces[0]);
                ph = document.createElement("param");
                ph.setAttribute("x",key + "");
                variant.appendChild(text);
                variant.appendChild(ph);
                searchFrom = index+2;
            }

        }
        // A value ending in a placeholder leaves an empty remainder, which is still appended as an
        // empty text node.
        if (pieceLeft) {
            text = document.createTextNode(placeHolder);
            variant.appendChild(text);
        }
    }

    private void buildTMXFiles(String[] args) {
        File dir = new File(args[1]);
        File enDir = new File(dir,"resources/en");
        File[] enFiles = enDir.listFiles();
        String[] langs = {"en", "de", "es", "fr", "ko", "zh", "zh_TW"};
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            File template = new File(dir, "xmlfiles/master_template.xml");
            // The parsed template is filled in place. It is re-parsed after each write, so each
            // output holds one file's translations.
            Document document = builder.parse(template);
            Element root = document.getDocumentElement();
            NodeList bodyList = root.getElementsByTagName("section");
            Node section = bodyList.item(0);
            Element translation = null;
            Element note = null;
            Element variant = null;
            Text text = null;

            // Languages form the outer loop and English files the inner one. Because the try spans
            // both loops, any parser or I/O failure ends the whole run.
            for (int langIndex = 0; langIndex < langs.length; langIndex++) {
                for (int fileIndex = 0; fileIndex < enFiles.length; fileIndex++) {
                    File file = enFiles[fileIndex];
                    if (file.getName().equals("vssver.scc"))
                        continue;
                    // The resource name is the text before the first underscore. A file name
                    // without one makes substring throw.
                    root.setAttribute("id", file.getName().substring(0, file.getName().indexOf("_")));
                    root.setAttribute("xml:lang", langs[langIndex]);
                    String fileName = file.getName().substring(0, file.getName().indexOf("_"));
                    fileName = fileName + "_" + langs[langIndex] + ".properties";
                    // For abc_en.properties and language de, values come from
                    // webroot/WEB-INF/classes/abc_de.properties.
                    File langFile = new File(dir, "webroot/WEB-INF/classes/" + fileName);
                    PropertyResourceBundle otherLang = new PropertyResourceBundle(new FileInputStream(langFile));
                    BufferedReader enReader = new BufferedReader(new FileReader(file));
                    String enLine = enReader.readLine();
                    String commentLine = null;
                    while (enLine != null) {
                        // A #@ line stores a note for the next key, and a later #@ line replaces
                        // it. Other comment lines and blank lines are skipped.
                        if (enLine.startsWith("#@")) {
                            commentLine = enLine.substring(2);
                            enLine = enReader.readLine();
                            continue;
                        } else if (enLine.startsWith("#") || enLine.trim().length() == 0) {
                            enLine = enReader.readLine();
                            continue;
                        }
                        // The key is the text before the first '='. Only the target language's
                        // value is used, never the English one.
                        int index = enLine.indexOf("=");
                        String key = enLine.substring(0, index);
                        translation = document.createElement("translation");

                        if (commentLine != null) {
                            note = document.createElement("note");
                            text = document.createTextNode(commentLine);
                            note.appendChild(text);
                            translation.appendChild(note);
                            commentLine = null;
                        }

                        // A key missing from the target bundle throws MissingResourceException
                        // before the element is attached. The key is then left out of that
                        // language's output, and its note, already consumed, is lost with it.
                        try {
                            variant = document.createElement("variant");
                            formatString(otherLang.getString(key), document, variant);
                            translation.setAttribute("key", key);
                            translation.appendChild(variant);
                            section.appendChild(translation);
                        }
                        catch (MissingResourceException ex) {

                        }
                        enLine = enReader.readLine();
                    }
                    File newDir = new File(dir, "languages/" + langs[langIndex] + "/");
                    newDir.mkdirs();
                    // The output name is the prefix up to and including the underscore plus the
                    // language code, so the example above yields languages/de/abc_de.xml.
                    File tmx = new File(newDir, file.getName().substring(0, file.getName().indexOf("_") + 1) + langs[langIndex] + ".xml");
                    FileOutputStream out = new FileOutputStream(tmx);
                    OutputFormat format = new OutputFormat("XML", "UTF-8", true);
                    format.setLineWidth(5000);
                    format.setIndent(1);
                    XMLSerializer serializer = new XMLSerializer(out, format);
                    serializer.serialize(document);
                    // A fresh template is needed because the current document already holds this
                    // file's translations and root attributes.
                    document = builder.parse(template);
                    root = document.getDocumentElement();
                    bodyList = root.getElementsByTagName("section");
                    section = bodyList.item(0);
                }
            }
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts each .ent file under tmxfiles/, read with property-file syntax, into
     * languages/entities/<base name>.xml. It writes one translation per key in getKeys order, with
     * trimmed values and no notes.
     */
    private void buildEntFiles(String[] args) {
        File dir = new File(args[1]);
        String[] fileNames = {"chinese.ent", "korean.ent", "tchinese.ent"};
        for (int fileIndex = 0; fileIndex < fileNames.length; fileIndex++) {
            File langFile = new File(dir, "tmxfiles/" + fileNames[fileIndex]);
            // Each file has its own try, so a failure is printed and the loop moves on to the next
            // file.
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                File template = new File(dir, "xmlfiles/master_template.xml");
                Document document = builder.parse(template);
                Element root = document.getDocumentElement();
                NodeList bodyList = root.getElementsByTagName("section");
                Node section = bodyList.item(0);

                Element translation = null;
                Element variant = null;

                PropertyResourceBundle otherLang = new PropertyResourceBundle(new FileInputStream(langFile));
                Enumeration en = otherLang.getKeys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    translation = document.createElement("translation");
                    variant = document.createElement("variant");
                    formatString(otherLang.getString(key).trim(), document, variant);
                    translation.setAttribute("key", key);
                    translation.appendChild(variant);
                    section.appendChild(translation);
                }
                File newDir = new File(dir, "languages/entities/");
                // mkdir creates only the last directory, so languages/ must already exist.
                // Otherwise opening the output throws an IOException, which is printed for this
                // file.
                newDir.mkdir();
                File tmx = new File(newDir, langFile.getName().substring(0, langFile.getName().indexOf(".ent")) + ".xml");
                FileOutputStream out = new FileOutputStream(tmx);
                OutputFormat format = new OutputFormat("XML", "UTF-8", true);
                format.setLineWidth(5000);
                format.setIndent(1);
                XMLSerializer serializer = new XMLSerializer(out, format);
                serializer.serialize(document);
                document = builder.parse(template);
                root = document.getDocumentElement();
                bodyList = root.getElementsByTagName("section");
                section = bodyList.item(0);
            }
            catch (MissingResourceException ex) {

            }
            catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            catch (SAXException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
