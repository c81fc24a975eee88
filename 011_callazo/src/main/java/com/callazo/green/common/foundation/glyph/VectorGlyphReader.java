/*
 * Loads a vector glyph set from XML and writes shape paths back out as XML step elements. readFile
 * parses the document and turns each character element into a VectorGlyph built from its move,
 * line and point steps. It then reads the root's font attributes and initializes the set,
 * returning null if parsing fails or a required attribute is missing. In the other direction,
 * writePathIterator flattens a path into steps and folds a move followed by a line to the same
 * spot into one point step. It emits one element per step, the form readShape parses.
 */
package com.callazo.green.common.foundation.glyph;

import com.callazo.green.common.foundation.JDomUtility;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class VectorGlyphReader
{
    // xml names
    private static final String NAME = "fontName";
    private static final String SIZE = "size";
    private static final String CHARACTER = "character";
    private static final String WIDEST_CHARACTER_WIDTH = "widest-character-width";
    private static final String TALLEST_CHARACTER_HEIGHT = "tallest-character-height";
    private static final String KERNING = "kerning";
    private static final String BASELINE = "baseline";
    private static final String SPACING = "spacing";
    private static final String BOUNDS_X_OFFSET = "bounds-x-offset";
    private static final String ACTION = "action";
    private static final String MOVE_TO = "move-to";
    private static final String LINE_TO = "line-to";
    private static final String POINT = "point";
    private static final String STEP = "step";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String ASCII = "ascii";
    private static final String IS_BOLD = "is-bold";
    private static final String IS_ITALICS = "is-italics";

    public static GlyphSet readFile(File sourceFile)
    {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = null;
        // A parse or I/O failure prints the stack trace and yields null.
        try
        {
            document = builder.build(sourceFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        VectorGlyphSet glyphSet = new VectorGlyphSet();

        // Only the root's direct character children are read. Every character is added before the
        // font attributes are checked, so a file missing those attributes is still fully parsed
        // before null is returned.
        Iterator iterator = document.getRootElement().getChildren(CHARACTER).iterator();
        while (iterator.hasNext())
        {
            Element element = (Element) iterator.next();
            readElement(element, glyphSet);
        }

        if (!readFontInfo(document.getRootElement(), glyphSet))
            return null;

        return glyphSet;
    }

    private static boolean readFontInfo(Element rootElement, VectorGlyphSet glyphSet)
    {
        String name = rootElement.getAttributeValue(NAME);
        int size = JDomUtility.getAttributeAsInt(rootElement, SIZE, -1);
        int widestCharacterWidth = JDomUtility.getAttributeAsInt(rootElement, WIDEST_CHARACTER_WIDTH, -1);
        int tallestCharacterHeight = JDomUtility.getAttributeAsInt(rootElement, TALLEST_CHARACTER_HEIGHT, -1);
        int kerning = JDomUtility.getAttributeAsInt(rootElement, KERNING, -1);
        int baseline = JDomUtility.getAttributeAsInt(rootElement, BASELINE, -1);
        int spacing = JDomUtility.getAttributeAsInt(rootElement, SPACING, -1);
        // -1 marks a missing attribute for every value except the bounds offset, which uses 1000
        // as its marker, so -1 is accepted as a real offset.
        int boundsXOffset = JDomUtility.getAttributeAsInt(rootElement, BOUNDS_X_OFFSET, 1000);
        boolean isBold = JDomUtility.getAttributeAsBoolean(rootElement, IS_BOLD, false);
        boolean isItalics = JDomUtility.getAttributeAsBoolean(rootElement, IS_ITALICS, false);

        // Style is built from Font flags, so bold and italic together give Font.BOLD |
        // Font.ITALIC.
        int style = 0;
        if (isBold)
            style |= Font.BOLD;
        if (isItalics)
            style |= Font.ITALIC;

        // Any attribute still at its marker value rejects the whole set. The name itself is not
        // checked.
        if (size == -1 || widestCharacterWidth == -1 || tallestCharacterHeight == -1 || kerning == -1 || baseline == -1 || spacing == -1 || boundsXOffset == 1000)
        {
            System.out.println("Invalid vector glyphset " + name + " " + size + ". Missing information.");
            return false;
        }
        
        glyphSet.initialize(name, size, widestCharacterWidth, tallestCharacterHeight, kerning, baseline, style, spacing, boundsXOffset);
        return true;
    }

    private static void readElement(Element element, VectorGlyphSet glyphSet)
    {
        String ascii = element.getAttributeValue(ASCII);
        // The ascii attribute holds the character code in decimal, so "65" gives char code 65. A
        // missing or non-numeric value throws NumberFormatException.
        char c = (char) Integer.parseInt(ascii);
        ShapeInfo shapeInfo = readShape(element);
        Shape shape = shapeInfo.getShape();
        VectorGlyph vectorGlyph = new VectorGlyph(shape);
        glyphSet.add(c, vectorGlyph);
    }

    public static VectorGlyphReader.ShapeInfo readShape(Element element)
    {
        GeneralPath shape = new GeneralPath();

        // These track the largest x and y seen, starting from 1, so a shape's reported size is at
        // least 1 x 1.
        int minimumX = 1;
        int minimumY = 1;

        // Every child is treated as a step, whatever its tag. A step with no action attribute
        // throws on the comparison below.
        Iterator iterator = element.getChildren().iterator();
        while (iterator.hasNext())
        {
            Element stepElement = (Element) iterator.next();

            Point point = readPoint(stepElement);
            String action = stepElement.getAttributeValue(ACTION);

            if (action.equalsIgnoreCase(MOVE_TO))
                shape.moveTo(point.x, point.y);
            else if (action.equalsIgnoreCase(LINE_TO))
                shape.lineTo(point.x, point.y);
            else if (action.equalsIgnoreCase(POINT))
            {
                // A point becomes a zero-length segment so that a stroked draw can still mark it.
                // Unknown actions add nothing to the path but still count toward the size.
                shape.moveTo(point.x, point.y);
                shape.lineTo(point.x, point.y);
            }

            minimumX = Math.max(minimumX, point.x);
            minimumY = Math.max(minimumY, point.y);
        }

        return new VectorGlyphReader.ShapeInfo(shape, new Dimension(minimumX, minimumY));
    }

    private static Point readPoint(Element stepElement)
    {
        String x = stepElement.getAttributeValue(X);
        String y = stepElement.getAttributeValue(Y);

        // A missing or non-integer coordinate throws NumberFormatException.
        return new Point(Integer.valueOf(x), Integer.valueOf(y));
    }

    // converts a shape's path to a jdom element
    public static Element writePathIterator(PathIterator pathIterator, String tagName)
    {
        // Steps are cleaned in place before writing, so a move and a line at the same spot are
        // written as a single point step.
        List steps = convertPathIteratorToSteps(pathIterator);
        cleanupSteps(steps);

        Element shapeElement = new Element(tagName);
        Iterator iterator = steps.iterator();
        while (iterator.hasNext())
        {
            ShapeStep shapeStep = (ShapeStep) iterator.next();
            writeOutCoordinate(shapeElement, shapeStep.action, shapeStep.x, shapeStep.y);
        }
        return shapeElement;
    }

    private static List convertPathIteratorToSteps(PathIterator pathIterator)
    {
        List steps = new ArrayList();
        // Two slots hold one point. Only move and line segments are accepted; any other segment
        // type ends in an exception.
        float[] coordinates = new float[2];
        while (!pathIterator.isDone())
        {
            int type = pathIterator.currentSegment(coordinates);

            // Coordinates are truncated toward zero, so 3.7 becomes 3 and -0.5 becomes 0.
            ShapeStep step = new ShapeStep(getStepActionFromPathIterator(type), (int) coordinates[0], (int) coordinates[1]);
            steps.add(step);
            pathIterator.next();
        }

        return steps;
    }

    // looks for cases where the lineTo action immediately follows a moveTo action and they have the
    // same values.  In this case, it changes the pair of steps to a single point step.
    private static void cleanupSteps(List steps)
    {
        if (steps.size() == 0)
            return;

        ShapeStep lastStep = (ShapeStep) steps.get(0);
        for (int index = 1; index < steps.size(); index++)
        {
            ShapeStep currentShapeStep = (ShapeStep) steps.get(index);
            // Reference comparison works because every action in the list is one of the shared
            // constants.
            if (lastStep.action == MOVE_TO && currentShapeStep.action == LINE_TO)
            {
                if (lastStep.x == currentShapeStep.x && lastStep.y == currentShapeStep.y)
                {
                    // Removing the move and stepping index back keeps the loop on the next
                    // unchecked step. For move(1,1), line(1,1), line(3,4), the list becomes
                    // point(1,1), line(3,4), and the next pass compares point(1,1) with line(3,4).
                    steps.remove(index - 1);
                    index--;
                    currentShapeStep.action = POINT;
                }
            }
            lastStep = currentShapeStep;
        }
    }

    private static String getStepActionFromPathIterator(int type)
    {
        if (type == PathIterator.SEG_MOVETO)
            return MOVE_TO;
        if (type == PathIterator.SEG_LINETO)
            return LINE_TO;
        throw new RuntimeException("Unknown path iterator type: " + type);
    }

    private static class ShapeStep
    {
        private int x;
        private int y;
        private String action;

        public ShapeStep(String action, int x, int y)
        {
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Result of readShape: the path, plus the largest x and y among its steps.
     */
    public static class ShapeInfo
    {
        Shape shape;
        Dimension size;

        public ShapeInfo(Shape shape, Dimension size)
        {
            this.shape = shape;
            this.size = size;
        }

        public Shape getShape()
        {
            return shape;
        }

        public Dimension getSize()
        {
            return size;
        }
    }

    private static void writeOutCoordinate(Element shapeElement, String action, int x, int y)
    {
        // Writes one step element with x, y and action attributes, the form that readShape and
        // readPoint parse.
        Element stepElement = new Element(STEP);
        stepElement.setAttribute(X, Integer.toString(x));
        stepElement.setAttribute(Y, Integer.toString(y));
        stepElement.setAttribute(ACTION, action);
        shapeElement.addContent(stepElement);
    }
}
