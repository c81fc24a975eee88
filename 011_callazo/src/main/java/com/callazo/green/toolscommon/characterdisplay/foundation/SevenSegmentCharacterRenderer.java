/*
 * Draws characters in the style of a seven-segment display with a decimal point. Eight segment
 * outlines are built once as static shapes in cell coordinates. The constructor maps each
 * supported character to the segments it lights, and paint fills those shapes in the current
 * color. The display classes take the cell size from getSize and call canBeRenderedInOneCharacter
 * to decide whether a dot joins the previous character's cell.
 */
package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SevenSegmentCharacterRenderer implements MultiSegmentCharacterRenderer
{
    /**
     * Base for the segment shapes: the constructor passes an empty path to createSegmentShape and
     * keeps the result, so each shape is built once, when its static field is initialised.
     */
    private static abstract class Segment
    {
        private GeneralPath segmentShape;

        protected Segment()
        {
            segmentShape = new GeneralPath();
            createSegmentShape(segmentShape);
        }

        /**
         * Runs inside the base constructor, before any subclass field initialisers, so an
         * implementation should use only its parameter, as every one here does.
         */
        protected abstract void createSegmentShape(GeneralPath shape);
    }

    /**
     * Static, so every renderer instance shares the same shapes. Horizontal bars are hexagons
     * spanning x 1 to 9 and 2 units thick; this one covers y 0 to 2, with pointed ends at (1,1)
     * and (9,1) where the vertical bars meet it.
     */
    private static Segment top = new Segment()
    {

        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(1, 1);
            shape.lineTo(2, 0);
            shape.lineTo(8, 0);
            shape.lineTo(9, 1);
            shape.lineTo(8, 2);
            shape.lineTo(2, 2);
            shape.closePath();
        }
    };

    /**
     * Same hexagon moved to y 8 to 10; its points at y 9 meet all four vertical bars.
     */
    private static Segment middle = new Segment()
    {

        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(1, 9);
            shape.lineTo(2, 8);
            shape.lineTo(8, 8);
            shape.lineTo(9, 9);
            shape.lineTo(8, 10);
            shape.lineTo(2, 10);
            shape.closePath();
        }
    };

    /**
     * Covers y 16 to 18, pointed at y 17.
     */
    private static Segment bottom = new Segment()
    {

        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(1, 17);
            shape.lineTo(2, 16);
            shape.lineTo(8, 16);
            shape.lineTo(9, 17);
            shape.lineTo(8, 18);
            shape.lineTo(2, 18);
            shape.closePath();
        }
    };

    /**
     * Vertical bars are hexagons 2 units wide; this one spans x 0 to 2 and y 1 to 9, with its tips
     * touching the top and middle bars' points.
     */
    private static Segment topLeft = new Segment()
    {
        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(1, 1);
            shape.lineTo(0, 2);
            shape.lineTo(0, 8);
            shape.lineTo(1, 9);
            shape.lineTo(2, 8);
            shape.lineTo(2, 2);
            shape.closePath();
        }
    };

    /**
     * Mirror of topLeft at x 8 to 10.
     */
    private static Segment topRight = new Segment()
    {
        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(9, 1);
            shape.lineTo(10, 2);
            shape.lineTo(10, 8);
            shape.lineTo(9, 9);
            shape.lineTo(8, 8);
            shape.lineTo(8, 2);
            shape.closePath();
        }
    };

    /**
     * Spans y 9 to 17, from the middle bar's point down to the bottom bar's.
     */
    private static Segment bottomLeft = new Segment()
    {
        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(1, 9);
            shape.lineTo(0, 10);
            shape.lineTo(0, 16);
            shape.lineTo(1, 17);
            shape.lineTo(2, 16);
            shape.lineTo(2, 10);
            shape.closePath();
        }
    };

    private static Segment bottomRight = new Segment()
    {
        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(9, 9);
            shape.lineTo(10, 10);
            shape.lineTo(10, 16);
            shape.lineTo(9, 17);
            shape.lineTo(8, 16);
            shape.lineTo(8, 10);
            shape.closePath();
        }
    };

    /**
     * A 2 by 2 square at x 12 to 14, y 16 to 18, right of the digit area (x 0 to 10), so it can
     * share a cell with a digit without overlapping it.
     */
    private static Segment dot = new Segment()
    {
        @Override
        protected void createSegmentShape(GeneralPath shape)
        {
            shape.moveTo(12, 18);
            shape.lineTo(12, 16);
            shape.lineTo(14, 16);
            shape.lineTo(14, 18);
            shape.closePath();
        }
    };

    /**
     * Maps each character to its lit segments; a missing key means the character draws nothing.
     * Alias entries hold the same list object as their source.
     */
    private HashMap<Character, List<Segment>> characterSegmentMap = new HashMap<>();
    private Dimension size;

    public SevenSegmentCharacterRenderer()
    {
        // 14 by 18 covers the digit area, which is 10 wide, plus the dot column at x 12 to 14;
        // every segment ends by y 18.
        this.size = new Dimension(14,18);

        // Keys are case-sensitive, and letters with no entry in either case, such as K, M, Q, W or
        // X, paint as a blank cell.
        initializeCharacter('A',
                top,
                middle,
                topLeft,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('B',
                top,
                middle,
                bottom,
                topLeft,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('b',
                topLeft,
                bottomLeft,
                middle,
                bottom,
                bottomRight);

        initializeCharacter('C',
                top,
                bottom,
                topLeft,
                bottomLeft);

        initializeCharacter('c',
                middle,
                bottom,
                bottomLeft);

        initializeCharacter('D',
                top,
                bottom,
                topLeft,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('d',
                middle,
                bottom,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('E',
                top,
                middle,
                bottom,
                topLeft,
                bottomLeft);

        initializeCharacter('F',
                top,
                middle,
                topLeft,
                bottomLeft);

        initializeCharacter('G',
                top,
                bottom,
                topLeft,
                bottomLeft,
                bottomRight);

        initializeCharacter('g',
                top,
                middle,
                bottom,
                topLeft,
                topRight,
                bottomRight);

        initializeCharacter('H',
                middle,
                topLeft,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('h',
                middle,
                topLeft,
                bottomLeft,
                bottomRight);

        // 'I' lights the left bars while '1' lights the right ones, which keeps the two apart.
        initializeCharacter('I',
                topLeft,
                bottomLeft);

        initializeCharacter('J',
                bottom,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('l',
                bottom,
                topLeft,
                bottomLeft);

        initializeCharacter('L',
                bottom,
                topLeft,
                bottomLeft);

        initializeCharacter('n',
                middle,
                bottomLeft,
                bottomRight);

        initializeCharacter('O',
                top,
                bottom,
                topLeft,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('o',
                middle,
                bottom,
                bottomLeft,
                bottomRight);

        initializeCharacter('P',
                top,
                middle,
                topLeft,
                topRight,
                bottomLeft);

        initializeCharacter('r',
                middle,
                bottomLeft);

        initializeCharacter('S',
                top,
                middle,
                bottom,
                topLeft,
                bottomRight);

        initializeCharacter('t',
                middle,
                bottom,
                topLeft,
                bottomLeft);

        initializeCharacter('U',
                bottom,
                topLeft,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('u',
                bottom,
                bottomLeft,
                bottomRight);

        initializeCharacter('V',
                bottom,
                topLeft,
                topRight,
                bottomLeft,
                bottomRight);

        initializeCharacter('v',
                bottom,
                bottomLeft,
                bottomRight);

        initializeCharacter('Y',
                middle,
                bottom,
                topLeft,
                topRight,
                bottomRight);

        initializeCharacter('Z',
                top,
                middle,
                bottom,
                topRight,
                bottomLeft);

        initializeCharacter('1',
                topRight,
                bottomRight);

        initializeCharacter('3',
                top,
                middle,
                bottom,
                topRight,
                bottomRight);

        initializeCharacter('4',
                middle,
                topLeft,
                topRight,
                bottomRight);

        initializeCharacter('5',
                top,
                middle,
                bottom,
                topLeft,
                bottomRight);

        initializeCharacter('6',
                top,
                middle,
                bottom,
                topLeft,
                bottomLeft,
                bottomRight);

        initializeCharacter('7',
                top,
                topRight,
                bottomRight);

        // A dot lights only the dot square; after a non-dot it is drawn in that character's cell.
        initializeCharacter('.',
                dot);

        initializeCharacter('-',
                middle);

        initializeCharacter('=',
                middle,
                bottom);

        initializeCharacter('_',
                bottom);

        // Each alias copies whatever list its source holds at this moment, so the source must
        // already be registered above; otherwise the alias gets null and is unsupported. '0'
        // reuses 'D' and '8' reuses 'B', which light the same segments.
        initializeCharacter('0', 'D');
        initializeCharacter('2', 'Z');
        initializeCharacter('8', 'B');
        initializeCharacter('9', 'g');

        initializeCharacter('a', 'A');
        initializeCharacter('e', 'E');
        initializeCharacter('f', 'F');
        initializeCharacter('i', 'I');
        initializeCharacter('j', 'J');
        // For N, R and T the upper-case key borrows the lower-case pattern instead.
        initializeCharacter('N', 'n');
        initializeCharacter('p', 'P');
        initializeCharacter('R', 'r');
        initializeCharacter('s', 'S');
        initializeCharacter('T', 't');
        initializeCharacter('y', 'Y');
        initializeCharacter('z', 'Z');
    }

    /**
     * Arrays.asList wraps the varargs array as a fixed-size list; registering a character again
     * replaces its earlier entry.
     */
    private void initializeCharacter(char character, Segment ... enabledSegments)
    {
        List<Segment> segmentList = Arrays.asList(enabledSegments);
        characterSegmentMap.put(character, segmentList);
    }

    /**
     * Shares the source list rather than copying it; re-registering the source later does not
     * update the alias, since put replaces the map value and not the list.
     */
    private void initializeCharacter(char character, char otherCharacter)
    {
        List<Segment> enabledSegments = characterSegmentMap.get(otherCharacter);
        characterSegmentMap.put(character, enabledSegments);
    }

    @Override
    public Dimension getSize()
    {
        return size;
    }

    /**
     * Fills the segments in cell units at the current origin, using the graphics' color and
     * transform; unsupported characters, including space, leave the cell empty.
     */
    @Override
    public void paint(Graphics2D graphics2D, char c)
    {
        List<Segment> enabledSegments = characterSegmentMap.get(c);

        if(enabledSegments != null)
        {
            Iterator<Segment> iterator = enabledSegments.iterator();
            while(iterator.hasNext())
            {
                Segment segment = iterator.next();
                graphics2D.fill(segment.segmentShape);
            }
        }
    }

    /**
     * Only a dot after a non-dot shares a cell, because the dot square lies outside the digit
     * area: "5." is one cell, ".." is two, and nothing joins after a dot.
     */
    @Override
    public boolean canBeRenderedInOneCharacter(char currentCharacter, char nextCharacter)
    {
        if(nextCharacter == '.') return currentCharacter != '.';
        return false;
    }

    /**
     * True only when the character has a non-null segment list, so an alias made before its source
     * reports false.
     */
    public boolean supports(char c)
    {
        List<Segment> segmentList = characterSegmentMap.get(c);
        return segmentList != null;
    }
}
