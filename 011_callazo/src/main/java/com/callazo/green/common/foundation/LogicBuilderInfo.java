/*
 * Reads a logic archive, a zip file holding an XML description of a drawing, into lists of
 * microblocks, wires, text, rectangle, line and other figures, and labels. getPropertiesFromFile
 * opens the zip and takes the entry "source/source.xml", or "source.xml" if that fails. readInfo
 * then walks the top-level DIR elements with one shared XMLPullHelper cursor, and each DIR's
 * reference-name picks the populate method that fills one list. Each item parses its coordinates
 * from attribute strings; a coordinate that fails to parse is logged and left at
 * Integer.MIN_VALUE. After parsing, the caller can ask for synchLocationsWithLogicImage, which
 * reads every item through the Locationable interface and shifts them all together when the shared
 * bounds reach into negative coordinates.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.XMLPullHelper;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

public class LogicBuilderInfo {

    private static final CJTrace trace = new CJTrace(LogicBuilderInfo.class);

    /**
     * Archive entry paths for the XML source; the newer path is tried first and the older one is
     * the fallback.
     */
    private static String OLD_PROPERTIES_ZIP_ENTRY = "source.xml";
    private static String NEW_PROPERTIES_ZIP_ENTRY = "source/source.xml";

    public List<Microblock> getMicroblocks() {
        return microblocks;
    }

    private List<Microblock> microblocks = new ArrayList<Microblock>();

    /**
     * Wires are read and included in the location shift, but no getter in this class exposes them.
     */
    private List<Wire> wires = new ArrayList<Wire>();

    public List<TextFigure> getTextFigures() {
        return textFigures;
    }

    private List<TextFigure> textFigures = new ArrayList<TextFigure>();

    public List<RectangleFigure> getRectangleFigures() {
        return rectangleFigures;
    }

    private List<RectangleFigure> rectangleFigures = new ArrayList<RectangleFigure>();

    public List<LineFigure> getLineFigures() {
        return lineFigures;
    }

    private List<LineFigure> lineFigures = new ArrayList<LineFigure>();

    /**
     * Figures whose type is not text, rectangle or line; like wires, they take part in the shift
     * but have no getter here.
     */
    private List<OtherFigure> otherFigures = new ArrayList<OtherFigure>();

    public List<Label> getLabels() {
        return labels;
    }

    private List<Label> labels = new ArrayList<Label>();

    public String getFileName() {
        return fileName;
    }

    private String fileName;

    /**
     * Chooses which translation of each label's text populateLabels keeps.
     */
    Locale locale;

    public static class InvalidLogicFileException extends CJException {
        public InvalidLogicFileException(String msg) {
            super(msg);
        }

        public InvalidLogicFileException(String msg, Exception e) {
            super(msg, e);
        }
    }

    /**
     * Package-private; when built through getPropertiesFromFile, the name stored is the archive's
     * canonical path.
     */
    LogicBuilderInfo(String logicFileName, Locale locale) {
        fileName = logicFileName;
        this.locale = locale;
    }

    /**
     * Expects the cursor on the "microblocks" DIR; it steps into the first microblock child and
     * reads x, y and reference-name from each microblock peer in turn. A DIR with no microblock
     * child adds nothing.
     */
    private void populateMicroblocks(XMLPullHelper xp) throws IOException, XmlPullParserException {
        if (xp.gotoChildWithName("microblock")) {
            do {
                String xString = xp.getAttributeValue("x");
                String yString = xp.getAttributeValue("y");
                String refNameString = xp.getAttributeValue("reference-name");
                microblocks.add(new Microblock(refNameString, xString, yString));
            } while (xp.gotoPeerOfType("microblock"));
        }
    }

    /**
     * Every child of a wire element is read as a joint, whatever its element name. A wire with no
     * children, or whose joints all failed to parse, is not added, so each stored wire has at
     * least one joint.
     */
    private void populateWires(XMLPullHelper xp) throws IOException, XmlPullParserException {
        if (xp.gotoChildWithName("wire")) {
            do {
                Wire wire = new Wire();
                if (xp.gotoFirstChild()) {
                    do {
                        String x = xp.getAttributeValue("x");
                        String y = xp.getAttributeValue("y");
                        wire.addJoint(x, y);
                    } while (xp.nextPeer());
                    if (wire.hasJoints()) {
                        wires.add(wire);
                    }
                }
            } while (xp.gotoPeerOfType("wire"));
        }
    }

    /**
     * Get the label text from an XML reader that is positioned at a level where the current node is a set of locale
     * name/value pairs.
     *
     * @param xp        the reader
     * @param localeString the string representation of the locale for which you want the label
     * @return the label
     * @throws IOException            if there is a problem reading the XML file
     * @throws XmlPullParserException if the XML is malformed
     */
    private String findLabelText(XMLPullHelper xp, String localeString) throws IOException, XmlPullParserException {
        // The first locale child's value is the fallback; a peer whose locale attribute equals
        // localeString overrides it. With children (en, "Start") and (fr, "Debut"), "fr" gives
        // "Debut" and "de" gives "Start". With no locale child the result is null.
        String result = null;
        if (xp.gotoChildWithName("locale")) {
            result = xp.getAttributeValue("value");
            if (xp.gotoPeerWithAttributeValue("locale", "locale", localeString)) {
                result = xp.getAttributeValue("value");
                xp.gotoEndOfParent();
            }
        }
        return result;
    }

    private void populateLabels(XMLPullHelper xp) throws IOException, XmlPullParserException {
        // The language extension for this object's locale is the string matched against each
        // label's locale attributes.
        LanguageManager languageManager = LanguageManager.getLanguageManager();
        String localeString = languageManager.findLangInfoForLocale(locale).getLangExt();
        if (xp.gotoChildWithName("label")) {
            do {
                String xString = xp.getAttributeValue("x");
                String yString = xp.getAttributeValue("y");
                // Boolean.parseBoolean returns true only for "true" in any case, so a missing
                // is_input attribute (null) or any other value makes an output label.
                String isInputString = xp.getAttributeValue("is_input");
                String labelText = findLabelText(xp, localeString);
                labels.add(new Label(labelText, xString, yString, Boolean.parseBoolean(isInputString)));
            } while (xp.gotoPeerOfType("label"));
        }
    }

    /**
     * Walks every child of the figures DIR and skips any element not named "figure". The type
     * attribute picks the list, and any other or missing type becomes an OtherFigure.
     */
    private void populateFigures(XMLPullHelper xp) throws InvalidLogicFileException, IOException,
            XmlPullParserException {
        if (xp.gotoFirstChild()) {
            do {
                if ("figure".equals(xp.getName())) {
                    String typeString = xp.getAttributeValue("type");
                    if ("text".equals(typeString)) {
                        textFigures.add(new TextFigure(xp.getAttributeValue("text"), xp.getAttributeValue("x"),
                                    xp.getAttributeValue("y"), xp.getAttributeValue("width"),
                                    xp.getAttributeValue("height")));
                    } else if ("rectangle".equals(typeString)) {
                        rectangleFigures.add(new RectangleFigure(xp.getAttributeValue("x"), xp.getAttributeValue("y"),
                                    xp.getAttributeValue("width"), xp.getAttributeValue("height")));
                    } else if ("line".equals(typeString)) {
                        // A line figure's first two children give its endpoints; children after
                        // the second are not read.
                        if (xp.gotoFirstChild()) {
                            String x1 = xp.getAttributeValue("x");
                            String y1 = xp.getAttributeValue("y");
                            if (xp.nextPeer()) {
                                String x2 = xp.getAttributeValue("x");
                                String y2 = xp.getAttributeValue("y");
                                lineFigures.add(new LineFigure(x1, y1, x2, y2));
                                xp.gotoEndOfParent();
                            } else {
                                // Only a message on standard output is produced here; no
                                // LineFigure is added for this element.
                                System.out.println("Line missing second joint. First joint: " + x1 + ", " + y1);
                            }
                        } else {
                            // A line figure with no children is reported the same way and adds
                            // nothing.
                            System.out.println("Line missing children");
                        }
                    } else {
                        otherFigures.add(new OtherFigure(xp.getAttributeValue("x"), xp.getAttributeValue("y"),
                                    xp.getAttributeValue("width"), xp.getAttributeValue("height")));
                    }
                }
            } while (xp.nextPeer());
        }
    }

    /**
     * Moves to the first DIR element and handles each DIR peer by its reference-name. Names other
     * than the four handled here are skipped.
     */
    void readInfo(InputStream inputStream) throws IOException, InvalidLogicFileException {
        try {
            XMLPullHelper xp = new XMLPullHelper(inputStream, "UTF-8");
            xp.gotoChildWithName("DIR");
            do {
                String name = xp.getAttributeValue("reference-name");
                // Any one DIR name matches at most one of these checks, so at most one populate
                // method runs for each DIR.
                if ("microblocks".equals(name)) {
                    populateMicroblocks(xp);
                }
                if ("wires".equals(name)) {
                    populateWires(xp);
                } else if ("labels".equals(name)) {
                    populateLabels(xp);
                } else if ("figures".equals(name)) {
                    populateFigures(xp);
                }
            } while (xp.gotoPeerOfType("DIR"));
        } catch (XmlPullParserException e) {
            // Only XML syntax errors are wrapped here; an IOException passes to the caller as
            // declared.
            throw new InvalidLogicFileException("Error parsing XML", e);
        }
    }

    public static LogicBuilderInfo getPropertiesFromFile(File logicFile, Locale locale)
            throws InvalidLogicFileException {
        // Uses the default of shifting item locations after the read.
        return getPropertiesFromFile(logicFile, locale, true);
    }

    /**
     * Any failure is reported as InvalidLogicFileException: the zip cannot be opened, neither
     * entry can be read, or parsing fails. The finally block closes the zip quietly on success and
     * on failure.
     */
    public static LogicBuilderInfo getPropertiesFromFile(File logicFile, Locale locale, boolean synchronizeWithLogicPage)
            throws InvalidLogicFileException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(logicFile);
            InputStream inputStream;
            try {
                // If reading the newer entry path throws anything, the older path is tried; if
                // that also throws, the outer catch reports it.
                inputStream = FileHelper.getEntryFromFile(zipFile, NEW_PROPERTIES_ZIP_ENTRY);
            } catch (Exception e) {
                inputStream = FileHelper.getEntryFromFile(zipFile, OLD_PROPERTIES_ZIP_ENTRY);
            }
            try {
                LogicBuilderInfo result = new LogicBuilderInfo(logicFile.getCanonicalPath(), locale);
                result.readInfo(inputStream);
                // The shift must come after readInfo because it measures the items that readInfo
                // has just filled in.
                if (synchronizeWithLogicPage) {
                    result.synchLocationsWithLogicImage();
                }
                inputStream.close();
                return result;
            } catch (Exception e) {
                throw new InvalidLogicFileException("Error parsing logic file", e);
            }
        } catch (Exception e) {
            throw new InvalidLogicFileException("Error reading logic file", e);
        } finally {
            FileHelper.closeQuiet(zipFile);
        }
    }

    /**
     * The common view of every drawn item that the location shift uses. getMinX and getMinY give
     * the item's smallest coordinates, which feed the bounds, and offset subtracts the given
     * amounts from the item's coordinates.
     */
    private interface Locationable {
        int getX();

        int getY();

        int getMinX();

        int getMinY();

        void offset(int xOffset, int yOffset);
    }

    /**
     * A point item, so its minimum corner equals its position. If x parses but y does not, x keeps
     * its value and y stays at Integer.MIN_VALUE.
     */
    public class Microblock implements Locationable {
        private String referenceName = null;

        public String getReferenceName() {
            return referenceName;
        }

        private int x = Integer.MIN_VALUE;
        private int y = Integer.MIN_VALUE;

        Microblock(String referenceName, String xString, String yString) {
            this.referenceName = referenceName;
            try {
                x = Integer.parseInt(xString);
                y = Integer.parseInt(yString);
            } catch (NumberFormatException e) {
                trace.error("Error parsing microblock location", e);
            }
        }


        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getMinX() {
            return x;
        }

        @Override
        public int getMinY() {
            return y;
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            x -= xOffset;
            y -= yOffset;
        }

        public String toString() {
            return referenceName + " (" + x + ", " + y + ")";
        }
    }


    /**
     * One bend point of a wire; it is stored only when both coordinates parse.
     */
    private class Joint {
        int x, y;
    }

    /**
     * A wire's position is the smallest x and smallest y over all its joints, which need not be
     * one joint. Joints (5,2) and (3,9) give getX 3 and getY 2.
     */
    public class Wire implements Locationable {
        private List<Joint> joints = new ArrayList<Joint>();

        /**
         * Both strings must parse before the joint is added; if either fails, the error is logged
         * and the wire is left unchanged.
         */
        public void addJoint(String x1String, String y1String) {
            try {
                Joint joint = new Joint();
                joint.x = Integer.parseInt(x1String);
                joint.y = Integer.parseInt(y1String);
                joints.add(joint);
            } catch (NumberFormatException e) {
                trace.error("Error parsing figure location", e);
            }
        }

        public boolean hasJoints() {
            return !joints.isEmpty();
        }


        @Override
        public int getX() {
            return getMinX();
        }

        @Override
        public int getY() {
            return getMinY();
        }

        @Override
        public int getMinX() {
            // Starts at Integer.MAX_VALUE, so a wire with no joints would report MAX_VALUE;
            // populateWires only keeps wires that have joints.
            int minX = Integer.MAX_VALUE;
            for (Joint joint: joints) {
                if (joint.x < minX) {
                    minX = joint.x;
                }
            }
            return minX;
        }

        @Override
        public int getMinY() {
            int minY = Integer.MAX_VALUE;
            for (Joint joint: joints) {
                if (joint.y < minY) {
                    minY = joint.y;
                }
            }
            return minY;
        }

        @Override
        public void offset(int xOffset, int yOffset) {
        }

        @Override
        public String toString() {
            return null;
        }
    }

    /**
     * Only the top-left corner takes part in the bounds and the shift; width and height are kept
     * as read.
     */
    public class TextFigure implements Locationable {
        private String text = null;

        public String getText() {
            return text;
        }

        private int x = Integer.MIN_VALUE;
        private int y = Integer.MIN_VALUE;
        private int width = Integer.MIN_VALUE;
        private int height = Integer.MIN_VALUE;

        TextFigure(String text, String xString, String yString, String widthString, String heightString) {
            this.text = text;
            // Fields are parsed in order, so a failure at width leaves x and y set and width and
            // height at Integer.MIN_VALUE.
            try {
                x = Integer.parseInt(xString);
                y = Integer.parseInt(yString);
                width = Integer.parseInt(widthString);
                height = Integer.parseInt(heightString);
            } catch (NumberFormatException e) {
                trace.error("Error parsing figure location", e);
            }
        }


        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getMinX() {
            return x;
        }

        @Override
        public int getMinY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            x -= xOffset;
            y -= yOffset;
        }

        public String toString() {
            return text + " ( " + x + ", " + y + " ) " + width + ", " + height;
        }
    }

    /**
     * Same layout and parsing rules as TextFigure, with no text.
     */
    public class RectangleFigure implements Locationable {
        private int x = Integer.MIN_VALUE;
        private int y = Integer.MIN_VALUE;
        private int width = Integer.MIN_VALUE;
        private int height = Integer.MIN_VALUE;

        RectangleFigure(String xString, String yString, String widthString, String heightString) {
            try {
                x = Integer.parseInt(xString);
                y = Integer.parseInt(yString);
                width = Integer.parseInt(widthString);
                height = Integer.parseInt(heightString);
            } catch (NumberFormatException e) {
                trace.error("Error parsing figure location", e);
            }
        }


        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getMinX() {
            return x;
        }

        @Override
        public int getMinY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            x -= xOffset;
            y -= yOffset;
        }

        public String toString() {
            return "( " + x + ", " + y + " ) - " + width + ", " + height;
        }
    }

    /**
     * getX and getY give the first endpoint, while the min methods take the smaller of the two
     * endpoints. Line (10,4)-(2,4) gives getX 10, getMinX 2, and isHorizontal true.
     */
    public class LineFigure implements Locationable {
        private int x1 = Integer.MIN_VALUE;
        private int y1 = Integer.MIN_VALUE;
        private int x2 = Integer.MIN_VALUE;
        private int y2 = Integer.MIN_VALUE;

        LineFigure(String x1String, String y1String, String x2String, String y2String) {
            try {
                x1 = Integer.parseInt(x1String);
                y1 = Integer.parseInt(y1String);
                x2 = Integer.parseInt(x2String);
                y2 = Integer.parseInt(y2String);
            } catch (NumberFormatException e) {
                trace.error("Error parsing figure location", e);
            }
        }

        public int getX1() {
            return x1;
        }

        public int getY1() {
            return y1;
        }

        public int getX2() {
            return x2;
        }

        public int getY2() {
            return y2;
        }

        public boolean isHorizontal() {
            return y1 == y2;
        }

        @Override
        public int getX() {
            return x1;
        }

        @Override
        public int getY() {
            return y1;
        }

        @Override
        public int getMinX() {
            return Math.min(x1, x2);
        }

        @Override
        public int getMinY() {
            return Math.min(y1, y2);
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            // Both endpoints move by the same amount, so the line keeps its length and direction.
            x1 -= xOffset;
            y1 -= yOffset;
            x2 -= xOffset;
            y2 -= yOffset;
        }

        public String toString() {
            return "( " + x1 + ", " + y1 + " ) - ( " + x2 + ", " + y2 + " )";
        }
    }

    /**
     * Holds the box of any figure whose type is not text, rectangle or line, with the same parsing
     * rules as RectangleFigure.
     */
    public class OtherFigure implements Locationable {
        private int x = Integer.MIN_VALUE;
        private int y = Integer.MIN_VALUE;
        private int width = Integer.MIN_VALUE;
        private int height = Integer.MIN_VALUE;

        OtherFigure(String xString, String yString, String widthString, String heightString) {
            try {
                x = Integer.parseInt(xString);
                y = Integer.parseInt(yString);
                width = Integer.parseInt(widthString);
                height = Integer.parseInt(heightString);
            } catch (NumberFormatException e) {
                trace.error("Error parsing figure location", e);
            }
        }


        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getMinX() {
            return x;
        }

        @Override
        public int getMinY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            x -= xOffset;
            y -= yOffset;
        }

        public String toString() {
            return "(" + x + ", " + y + ") " + width + ", " + height;
        }
    }

    /**
     * Text can be null when the label element had no locale children. isInput comes from the
     * is_input attribute.
     */
    public class Label implements Locationable {
        private String text = null;

        public String getText() {
            return text;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        private int x = Integer.MIN_VALUE;
        private int y = Integer.MIN_VALUE;

        public boolean isInput() {
            return isInput;
        }

        private boolean isInput = false;

        Label(String text, String xString, String yString, boolean isInput) {
            this.text = text;
            this.isInput = isInput;
            try {
                x = Integer.parseInt(xString);
                y = Integer.parseInt(yString);
            } catch (NumberFormatException e) {
                trace.error("Error parsing label location", e);
            }
        }


        @Override
        public int getMinX() {
            return x;
        }

        @Override
        public int getMinY() {
            return y;
        }

        @Override
        public void offset(int xOffset, int yOffset) {
            x -= xOffset;
            y -= yOffset;
        }

        public String toString() {
            return text + " (" + x + ", " + y + ") " + (isInput ? "is Input" : "is Ouput");
        }
    }

    // Shifts all items so that none of them lies at negative coordinates.
    private void synchLocationsWithLogicImage() {
        // The bounds start at the origin and grow to take in each item's minimum corner.
        SmallestRectangle smallestRectangle = new SmallestRectangle();
        smallestRectangle.setLocation(0, 0);
        // All seven lists are gathered so every item moves by the same offset, and the drawing
        // keeps its relative layout.
        List<Locationable> allItems = new ArrayList<Locationable>();
        allItems.addAll(microblocks);
        allItems.addAll(wires);
        allItems.addAll(textFigures);
        allItems.addAll(rectangleFigures);
        allItems.addAll(lineFigures);
        allItems.addAll(otherFigures);
        allItems.addAll(labels);
        for (Locationable locationable : allItems) {
            // An item left at Integer.MIN_VALUE by a parse failure becomes the minimum here and so
            // drives the shift.
            smallestRectangle.sizeToAccomodate(locationable.getMinX(), locationable.getMinY());
        }

        Rectangle bounds = smallestRectangle.getRectangle();
        if (bounds == null) {
            return;
        }
        // When the bounds' corner is not negative on either axis, nothing moves.
        if (bounds.x >= 0 && bounds.y >= 0) {
            return;
        }

        // Offset subtracts these values, so a negative corner moves items the other way. With
        // bounds.x -20 and bounds.y 0, each x grows by 20 and y is unchanged, so an item at x -20
        // lands at 0.
        int xOffset = bounds.x;
        int yOffset = bounds.y;
        for (Locationable locationable : allItems) {
            locationable.offset(xOffset, yOffset);
        }
    }
}
