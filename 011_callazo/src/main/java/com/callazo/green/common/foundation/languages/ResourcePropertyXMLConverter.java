/*
 * Converts trees of ".native" property files into XML resource documents in
 * ResourceConstants.NAMESPACE, and converts those documents back. main picks the direction from
 * args[0]. Each direction walks the source directory recursively, converts each matching file, and
 * writes the result under the destination directory at the same relative path with the new
 * extension. On the way out, values are split into portions: numeric placeholders become param
 * elements, newlines become br, and edge spaces become nbsp. The reverse path rebuilds the string
 * from those elements. Most errors are printed and the file is skipped, but a translation without
 * a key throws.
 */
package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class will convert legacy Java property files to/from the TMX XML file format.
 *
 * This class should be called from a command line.
 */
public class ResourcePropertyXMLConverter {
    private static final String INSTRUCTIONS = "You must pass in command line arguments. The first is either 'toxml' or 'tonative' defining " +
            "which direction you want to go. The second is the source directory of the files (all in the same language). " +
            "The third is the destination directory. The fourth only applies to 'toxml'. It specified a language code (ie: " +
            "en).";

    public static void main( String[] args ) {
        System.out.println("Starting conversion.");
        // Only the direction is required at this point; each direction checks its own argument
        // count afterwards.
        if (args == null || args.length < 1) {
            System.out.println(INSTRUCTIONS);
            return;
        }
        
        String direction = args[0];
        // The comparison ignores case, so "TOXML" and "toXml" are accepted too.
        if (direction.equalsIgnoreCase( "toxml" )) {
            convertPropertiesToXML(args);
        } else if (direction.equalsIgnoreCase( "tonative" )) {
            convertXMLToProperties(args);
        } else {
            System.out.println("Unknown instruction: " + direction);
        }
    }

    /**
     * Convert all properties files in the src tree root to XML files.
     */
    private static void convertPropertiesToXML( String[] args ) {
        System.out.println("Converting properties to XML");
        // Four arguments are needed here: direction, source, destination and language code.
        if (args == null || args.length < 4) {
            System.out.println(INSTRUCTIONS);
            return;
        }

        String startingDirectoryPath = args[1];
        String destinationDirectoryPath = args[2];
        String languageCode = args[3];

        System.out.println("Source: " + startingDirectoryPath);
        System.out.println("Destination: " + destinationDirectoryPath);
        System.out.println( "Language Code: " + languageCode );
        
        File startingDirectory = new File(startingDirectoryPath);
        File destinationDirectory = new File(destinationDirectoryPath);

        ResourcePropertyXMLConverter cpstx = new ResourcePropertyXMLConverter();
        // The source root is passed twice: once as the directory being walked, which changes on
        // recursion, and once as the fixed root used to compute relative output paths.
        cpstx.convertPropertiesToXML(startingDirectory, startingDirectory, destinationDirectory, languageCode);
    }

    public void convertPropertiesToXML( File directory, File startingDirectory, File destinationDirectory, String languageCode ) {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so nothing is
        // converted and no message is printed.
        if (files == null) return; // Not a readable directory.

        for (int index = 0; index < files.length; index++) {
            File file = files[index];
            if (file.isDirectory()) {
                convertPropertiesToXML(file, startingDirectory, destinationDirectory, languageCode);
            } else if (file.getName().toLowerCase().endsWith( ".native" )) {
                convertSinglePropertiesFileToXML( file, startingDirectory, destinationDirectory, languageCode );
            }
        }
    }

    /**
     * Convert all XML files in the src tree root to Java property files.
     */
    private static void convertXMLToProperties( String[] args ) {
        System.out.println("Converting XML to Properties");
        // Only three arguments are needed, because the language code is not used in this
        // direction.
        if (args == null || args.length < 3) {
            System.out.println(INSTRUCTIONS);
            return;
        }

        String startingDirectoryPath = args[1];
        String destinationDirectoryPath = args[2];

        System.out.println("Source: " + startingDirectoryPath);
        System.out.println("Destination: " + destinationDirectoryPath);

        File startingDirectory = new File(startingDirectoryPath);
        File destinationDirectory = new File(destinationDirectoryPath);

        ResourcePropertyXMLConverter cpstx = new ResourcePropertyXMLConverter();
        cpstx.convertXMLToProperties(startingDirectory, startingDirectory, destinationDirectory);
    }

    public void convertXMLToProperties( File directory, File startingSourceDirectory, File destinationDirectory ) {
        File[] files = directory.listFiles();
        if (files == null) return; // Not a readable directory.

        for (int index = 0; index < files.length; index++) {
            File file = files[index];
            if (file.isDirectory()) {
                convertXMLToProperties(file, startingSourceDirectory, destinationDirectory);
            } else if (file.getName().toLowerCase().endsWith( ".xml")) {
                convertSingleXMLFileToProperties( file, startingSourceDirectory, destinationDirectory );
            }
        }
    }

    private void convertSinglePropertiesFileToXML( File file, File startingDirectory, File destinationDirectory, String languageCode ) {
        System.out.println("Converting " + file.getAbsolutePath() + " to " + ".xml");
        Properties properties = new Properties();
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            // Properties.load reads the file as ISO-8859-1 and resolves backslash escapes and line
            // continuations before any value reaches the XML.
            properties.load(fileInputStream);

            // The file name without its extension becomes both the root id and the single section
            // id.
            Document document = convertPropertiesToDOM(properties, getFileNameSansExtension(file), languageCode);

            fileInputStream.close();

            // Example: with root /src and file /src/a/b.native, the document is written to
            // destination/a/b.xml.
            writeOutXMLResults( document, getDestinationFileFromSourceFile( file, startingDirectory, destinationDirectory, ".xml" ) );
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the text after the last dot is removed: "a.b.native" gives "a.b", a name with no dot is
     * returned whole, and ".native" gives an empty string.
     */
    public static String getFileNameSansExtension( File file ) {
        String name = file.getName();
        int indexOfDot = name.lastIndexOf('.');
        if (indexOfDot == -1) return name;
        return name.substring(0, indexOfDot);
    }

    private Document convertPropertiesToDOM( Properties properties, String name, String languageCode ) {
        Document document = generateDocument( name, languageCode );
        Element root = document.getRootElement();
        Element section = addSection( root, name );

        // The translations follow the Properties enumeration order, which is not the order of
        // lines in the source file.
        Enumeration enumeration = properties.propertyNames();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String value = (String) properties.get( key );
            // A null note still produces a note element, with empty text.
            addTranslationElement( section, key, value, null );
        }

        return document;
    }

    /**
     * The root carries the id, a fixed version "1.0" and the lang attribute; the reverse
     * conversion never reads these attributes.
     */
    public static Document generateDocument( String name, String language ) {
        Element root = new Element( "resource-base", ResourceConstants.NAMESPACE );
        Document document = new Document(root);

        root.setAttribute( "id", name );
        root.setAttribute( "version", "1.0" );
        root.setAttribute( "lang", language );

        return document;
    }

    private Element addSection(Element parentElement, String name) {
        Element sectionElement = new Element("section", ResourceConstants.NAMESPACE);
        sectionElement.setAttribute("id",name);

        parentElement.addContent( sectionElement);
        return sectionElement;
    }

    public static Element addTranslationElement(Element parentElement, String key, String value, String note) {
        Element translationElement = new Element("translation", ResourceConstants.NAMESPACE);

        parentElement.addContent(translationElement);

        return setTranslationElement(translationElement, key, value, note);
    }

    /**
     * Existing note and variant children are reused, so this can be called again on a translation
     * that is already built. The variant is emptied first so that old text and params do not pile
     * up. On a new element the note is added before the variant.
     */
    public static Element setTranslationElement(Element translationElement, String key, String value, String note) {
        translationElement.setAttribute("key", key);

        Element noteElement = translationElement.getChild("note", ResourceConstants.NAMESPACE);
        if(noteElement == null) {
            noteElement = new Element("note", ResourceConstants.NAMESPACE);
            translationElement.addContent(noteElement);
        }
        if(note == null) noteElement.setText("");
        else noteElement.setText(note);

        Element variantElement = translationElement.getChild("variant", ResourceConstants.NAMESPACE);
        if(variantElement == null) {
            variantElement = new Element("variant", ResourceConstants.NAMESPACE);
            translationElement.addContent(variantElement);
        } else {
            variantElement.removeContent();
        }

        writeOutValue( variantElement, value );

        return translationElement;
    }

    private static void writeOutValue( Element variantElement, String value ) {
        // An empty value leaves the variant empty, and reading it back yields an empty string.
        if (value.length() == 0) return;
        List portions = getPortions( value );
        // Check to see if this is using parameters or not.
        boolean isParameterized = false;

        Portion portion;
        Iterator iterator = portions.iterator();
        portion = null;

        // The first pass stops at the first portion that holds a numeric placeholder. That flag
        // decides whether doubled apostrophes are treated as MessageFormat escapes and collapsed.
        while (iterator.hasNext() && !isParameterized) {
            portion = (Portion) iterator.next();
            isParameterized = isParameter(portion.text);
        }

        // The second pass writes every portion, each with the same flag.
        iterator = portions.iterator(); // Going back to the beginning.

        while (iterator.hasNext()) {
            portion = (Portion) iterator.next();
            portion.writeOut( variantElement, isParameterized );
        }
    }

    /**
     * A new portion starts at each '{', after each '}' and around each newline. Example: "Hi
     * {0}!\n ok" gives "Hi ", "{0}", "!", "\n" and " ok". Empty portions can appear, for instance
     * when the value starts with '{', and writeOut skips them.
     */
    public static List getPortions(String value) {
        List portions = new ArrayList();

        Portion currentPortion = new Portion();
        portions.add(currentPortion);

        for (int index = 0; index < value.length(); index++) {
            char currentCharacter = value.charAt(index);
            if (currentCharacter == '\n') {
                portions.add( new Portion(currentCharacter) );
                currentPortion = new Portion();
                portions.add(currentPortion);
            } else if (currentCharacter == '{') {
                currentPortion = new Portion(currentCharacter);
                portions.add( currentPortion);
            } else if (currentCharacter == '}') {
                currentPortion.add(currentCharacter);
                currentPortion = new Portion();
                portions.add(currentPortion);
            } else {
                currentPortion.add(currentCharacter);
            }
        }

        return portions;
    }

    /**
     * A fragment of a value, built one character at a time by getPortions; its first character
     * decides how it is written.
     */
    private static class Portion {
        String text = "";

        public Portion(char character) {
            text += character;
        }

        public Portion() {
        }

        public void add(char character) {
            text += character;
        }

        @Override
        public String toString() {
            // Newlines are shown as "<br>" so that a portion prints on one line.
            return "'" + text.replaceAll("\n", "<br>") + "'";
        }

        public void writeOut( Element variantElement, boolean isParameterized ) {
            if (text.length() == 0) return;

            // A newline portion always holds just the newline, so it maps to a single br element.
            if (text.charAt(0) == '\n') {
                addNewLine(variantElement);
            } else if (text.charAt(0) == '{') {
                writeOutPossibleParameter(variantElement, text, isParameterized);
            } else {
                writeOutText(variantElement, text, isParameterized);
            }
        }

        /**
         * For a portion produced by getPortions the brace sits at index 0, so the text before it
         * is empty. "{12}" becomes param x="12", while "{name}" is written as plain text.
         */
        private void writeOutPossibleParameter(Element variantElement, String value, boolean isParameterized) {
            int indexOfOpeningBrace = value.indexOf('{');
            if (indexOfOpeningBrace == -1) {
                writeOutText(variantElement, value, isParameterized);
                return; // This isn't a brace
            }

            int indexOfClosingBrace = value.indexOf('}', indexOfOpeningBrace);
            if (indexOfClosingBrace == -1) {
                writeOutText(variantElement, value, isParameterized);
                return; // This isn't a brace
            }

            String braceInnards = value.substring(indexOfOpeningBrace + 1, indexOfClosingBrace);
            if (isNumber(braceInnards)) {
                // Characters after the closing brace are not written, but getPortions always ends
                // a portion at '}', so none follow.
                String stuffToWrite = value.substring(0, indexOfOpeningBrace).replaceAll( "''", "'");
                writeOutText(variantElement, stuffToWrite, isParameterized);
                addTMXParameter(variantElement, braceInnards);
            } else {
                writeOutText(variantElement, value, isParameterized);
            }
        }

        /**
         * Leading spaces become nbsp elements, the trimmed text becomes a text node, and trailing
         * spaces become nbsp elements. Example: " a b  " gives nbsp, "a b", nbsp, nbsp. The nbsp
         * elements are needed because the reverse conversion trims every text node.
         */
        private void writeOutText(Element variantElement, String value, boolean isParameterized) {
            if (value.length() == 0) return;
            // Doubled apostrophes are collapsed only in parameterized values, because apostrophes
            // are escapes in MessageFormat only then; the reverse conversion doubles them again.
            if (isParameterized) value = value.replaceAll( "''", "'");
            int index = 0;
            char currentCharacter;

            currentCharacter = value.charAt(0);
            while (index < value.length() && currentCharacter == ' ') {
                addNonBreakingSpace(variantElement);
                ++index;
                if (index < value.length()) currentCharacter = value.charAt(index);
            }

            // A value made only of spaces ends here, so its spaces are not counted a second time
            // as trailing spaces.
            if (index == value.length()) return;

            variantElement.addContent(value.trim());

            index = value.length() - 1;
            currentCharacter = value.charAt(index);
            // This loop stops at the last non-space character, which exists because of the earlier
            // return, so index never reaches -1 while a character is being read.
            while (index >= 0 && currentCharacter == ' ') {
                addNonBreakingSpace(variantElement);
                --index;
                currentCharacter = value.charAt(index);
            }
        }

        private static void addNonBreakingSpace( Element parent ) {
            Element element = new Element( "nbsp", ResourceConstants.NAMESPACE );
            parent.addContent(element);
        }

        private static void addNewLine( Element parent ) {
            Element element =  new Element( "br", ResourceConstants.NAMESPACE );
            parent.addContent(element);
        }
    }

    /**
     * Returns true when a '{' is followed later by a '}' with only digits, or nothing, between
     * them.
     */
    private static boolean isParameter( String value) {
        int indexOfOpeningBrace = value.indexOf('{');
        if (indexOfOpeningBrace == -1) return false; // This isn't a brace

        int indexOfClosingBrace = value.indexOf('}', indexOfOpeningBrace);
        if (indexOfClosingBrace == -1) return false; // This isn't a brace

        String braceInnards = value.substring( indexOfOpeningBrace + 1, indexOfClosingBrace);
        return isNumber(braceInnards);
    }

    /**
     * Every character must pass Character.isDigit, which also accepts non-ASCII digits. An empty
     * string returns true, so "{}" counts as a placeholder.
     */
    private static boolean isNumber(String braceInnards) {
        boolean isNumber = true;
        int index = 0;
        char c;
        while (index < braceInnards.length() && isNumber) {
            c = braceInnards.charAt( index );
            isNumber = Character.isDigit(c);
            ++index;
        }

        return isNumber;
    }

    /**
     * The x attribute keeps the placeholder digits exactly as written, for example "0" or "12".
     */
    private static void addTMXParameter(Element parentElement, String value) {
        Element paramElement = new Element("param", ResourceConstants.NAMESPACE);
        parentElement.addContent(paramElement);
        paramElement.setAttribute("x", value);
    }


    /**
     * Missing parent directories are created, and the document is written pretty-printed. Returns
     * false if writing or closing fails, after printing the stack trace.
     */
    public static boolean writeOutXMLResults( Document document, File destinationFile ) {
        FileOutputStream fileOutputStream = null;
        try {
            destinationFile.getParentFile().mkdirs();
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

            fileOutputStream = new FileOutputStream(destinationFile);

            outputter.output(document, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * The root path is removed by length from the file's absolute path, then the last extension is
     * dropped and newExtension is added. Example: root /src and file /src/a/b.xml with ".native"
     * give destination/a/b.native.
     */
    private File getDestinationFileFromSourceFile( File sourceFile, File startingSourceDirectory, File destinationDirectory, String newExtension) {
        String sourcePath = startingSourceDirectory.getAbsolutePath();
        String filePath = sourceFile.getAbsolutePath();
        String pathRemainder = filePath.substring( sourcePath.length());
        int indexOfDot = pathRemainder.lastIndexOf('.');
        if (indexOfDot != -1) pathRemainder = pathRemainder.substring( 0, indexOfDot);

        return new File( destinationDirectory, pathRemainder + newExtension);
    }

    /**
     * Translations from all sections go into one Properties object, so a key that appears in more
     * than one section keeps the value read last.
     */
    private void convertSingleXMLFileToProperties( File sourceFile, File startingSourceDirectory, File destinationDirectory) {
        System.out.println("Converting " + sourceFile.getAbsolutePath() + " to " + ".native");
        Properties properties;
        Document document;

        document = getTMXDocument(sourceFile);
        // A file that cannot be parsed, or whose root fails the check, produces no output file.
        if (document == null) return;
        properties = new Properties();

        Element rootElement;
        rootElement = document.getRootElement();
        List children;
        Element sectionElement;
        children = rootElement.getChildren( "section", ResourceConstants.NAMESPACE);
        Iterator iterator;
        iterator = children.iterator();
        while (iterator.hasNext()) {
            sectionElement = (Element) iterator.next();
            readSection(sectionElement, properties);
        }

        File destinationFile = getDestinationFileFromSourceFile( sourceFile, startingSourceDirectory, destinationDirectory, ".native");
        // Properties.store escapes non-Latin-1 characters, writes a timestamp comment and uses its
        // own key order.
        writeOutPropertiesFile(properties, destinationFile);
    }

    private void readSection( Element sectionElement, Properties properties) {
        List children;
        Element translationElement;
        children = sectionElement.getChildren( "translation", ResourceConstants.NAMESPACE);
        Iterator iterator;
        iterator = children.iterator();
        while (iterator.hasNext()) {
            translationElement = (Element) iterator.next();
            readTranslation(translationElement, properties);
        }
    }
    /**
     * A translation without a key attribute throws a RuntimeException, which is not caught and
     * ends the whole run.
     */
    private void readTranslation( Element translationElement, Properties properties ) {
        String key;
        Element variantElement;
        String value;

        key = translationElement.getAttributeValue( "key" );
        variantElement = translationElement.getChild( "variant", ResourceConstants.NAMESPACE );
        value = convertTMXVariantToMessageFormat( variantElement );

        if (key == null || value == null) {
            throw new RuntimeException( "Error: Found null for key or value: " + key + "=" + value );
        }

        properties.put( key, value );
    }

    /**
     * Returns null, so the file is skipped, on any parse error or when the root is not
     * resource-base in the expected namespace.
     */
    private Document getTMXDocument( File file ) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // Resolve every external entity and DTD to nothing.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.build(file);
            if (!document.getRootElement().getName().equals("resource-base") || !document.getRootElement().getNamespace().equals(ResourceConstants.NAMESPACE)) {
                return null; // Failed
            }
            return document;
        } catch ( Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Reverses writeOutValue. Newlines in text nodes become spaces and each text node is trimmed,
     * so indentation added by pretty printing is dropped, and edge spaces come back only from nbsp
     * elements. Example: "Hi", nbsp, param x=0, "!" gives "Hi {0}!". Elements other than param,
     * nbsp and br are ignored.
     */
    public static String convertTMXVariantToMessageFormat( Element variantElement) {
        StringBuffer buffer = new StringBuffer();
        Text textElement;
        Object object;

        List content;
        Iterator iterator;
        content = variantElement.getContent();

        Element element;

        boolean containsVariables = false;

        iterator = content.iterator();
        while (iterator.hasNext()) {
            object = iterator.next();
            if (object instanceof Text) {
                textElement = (Text) object;
                String text = textElement.getText();
                text = text.replace( '\n', ' ');
                text = text.trim();
                buffer.append( text );
            } else if (object instanceof Element) {
                element = (Element) object;
                if (element.getName().equals( "param" )) {
                    String variable = element.getAttributeValue( "x" );
                    buffer.append( "{" + variable + "}" );
                    containsVariables = true;
                } else if (element.getName().equals( "nbsp" )) {
                    buffer.append( ' ' );
                } else if (element.getName().equals( "br" )) {
                    buffer.append( '\n' );
                }
            }
        }

        String result;
        result = buffer.toString();
        if (containsVariables) {
            // MessageFormat requires that apostrophes be escaped.
            result = result.replaceAll( "'", "''" );
        }
        return result;
    }

    /**
     * Missing parent directories are created first; an IOException is printed and the file is not
     * written.
     */
    private void writeOutPropertiesFile( Properties properties, File file ) {
        try {
            file.getParentFile().mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            properties.store(fileOutputStream, null);
            fileOutputStream.close();
        } catch ( IOException e) {
            e.printStackTrace();
        }
    }
}
