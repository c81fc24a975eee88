/*
 * Draws text from a table of per-character vector glyphs and reports fixed text metrics for it.
 * Glyphs are registered one character at a time with add, and the metrics come from initialize,
 * which must run before painting or measuring. paint steps through the text at a fixed pitch and
 * shifts the graphics origin to each glyph in turn. The measuring methods use only the stored
 * metrics and never look at the glyphs themselves.
 */
package com.callazo.green.common.foundation.glyph;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class VectorGlyphSet implements GlyphSet {
    private HashMap glyphMap = new HashMap();
	private int widestCharacterWidth;
	private int tallestCharacterHeight;		// aka the font height
	private int kerning;
	private String name;
	private int size;
	private int style;
	private int baseline;
	private int spacing;
    private int boundsXOffset;

    public VectorGlyphSet() { }

    public void initialize(String name, int size, int widestCharacterWidth, int tallestCharacterHeight, int kerning, int baseline, int style, int spacing, int boundsXOffset) {
		this.name = name;
		this.size = size;
		this.widestCharacterWidth = widestCharacterWidth;
		this.tallestCharacterHeight = tallestCharacterHeight;
		this.kerning = kerning;
		this.baseline = baseline;
		this.style = style;
		this.spacing = spacing;
        this.boundsXOffset = boundsXOffset;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	/**
	 * The same five sizes come back for every instance, whatever size it was initialized with.
	 */
	public Integer[] getAvailableSizes() {
		return new Integer[] { new Integer(5), new Integer(6), new Integer(7), new Integer(8), new Integer(15) };
	}

	public int getStyle() {
		return style;
	}

    public void add(char character, VectorGlyph vectorGlyph) {
        glyphMap.put(new Character(character), vectorGlyph);
    }

    public void paint(Graphics2D graphics, String text, int x, int y) {
        if (text == null || text.equals(""))
            return;

        // The caller's y is the baseline, so subtracting it moves the origin to the glyph top:
        // with baseline 7 and y 20, glyphs are drawn from 13.
        x -= boundsXOffset;
        y -= baseline;

        for (int index=0; index<text.length(); ++index) {
            char c = text.charAt(index);
            Glyph glyph = (Glyph) glyphMap.get(new Character(c));
            // A character with no registered glyph draws nothing but still takes up its advance
            // below, leaving a gap.
            if (null != glyph) {
            	graphics.translate(x, y);
            	glyph.paint(graphics);
            	// Undoing the translation leaves the caller's transform unchanged once the loop
            	// ends.
            	graphics.translate(-x, -y);
            }
            // The pitch is the same for every character: with spacing 6 and kerning 1, the third
            // character starts 14 past the first.
            x += spacing + kerning;
        }
    }

	public Dimension getDimension(String text, FontRenderContext fontRenderContext) {
		if (text == null || text.length() == 0)
			return new Dimension(0,0);

		// Width uses spacing only, with no kerning: for "abc" with spacing 6, widest 8 and offset
		// 1, it is 18 + 2 - 1 = 19.
		int generalWidth = spacing * text.length();
		int extension = widestCharacterWidth - spacing;
		return new Dimension(generalWidth + extension - boundsXOffset, tallestCharacterHeight);
	}

	public Rectangle2D getStringBounds(String text, FontRenderContext fontRenderContext) {
        Dimension dimension = getDimension(text, fontRenderContext);
		// y is adjusted by modifying baseline and assuming the vertical metrics are ok.
		int top = 0 - tallestCharacterHeight + (tallestCharacterHeight - baseline);
        return new Rectangle(new Point(boundsXOffset, top), dimension);
	}

	/**
	 * The text is ignored, and the result is always the stored widest width by the tallest height.
	 */
	public Dimension getLargestSingleCharacterDimension(String text, FontRenderContext fontRenderContext) {
		return new Dimension(widestCharacterWidth, tallestCharacterHeight);
	}

	public int getKerning() {
		return kerning;
	}

	public int getTallestCharacterHeight() {
		return tallestCharacterHeight;
	}

	public int getWidestCharacterWidth() {
		return widestCharacterWidth;
	}

	public int getBaseline(String text, FontRenderContext fontRenderContext) {
		return baseline;
	}

	public int getSpacing() {
		return spacing;
	}

    public int getBoundsXOffset() {
        return boundsXOffset;
    }

    /**
     * The name is compared ignoring case, and style and the glyph map play no part, so sets that
     * differ only in boldness are equal.
     */
    public boolean equals(Object obj) {
		if (obj instanceof VectorGlyphSet) {
			VectorGlyphSet other = (VectorGlyphSet) obj;
			return other.name.equalsIgnoreCase(name)
			 && other.size == size
			 && other.widestCharacterWidth == widestCharacterWidth
			 && other.tallestCharacterHeight == tallestCharacterHeight
			 && other.spacing == spacing
			 && other.kerning == kerning
             && other.boundsXOffset == boundsXOffset
			 && other.baseline == baseline;
		}

		return false;
	}

    public String toString() {
		String boldText = "";
		String italicsText = "";

		if ((style & Font.BOLD) != 0)
			boldText = "bold";
		if ((style & Font.ITALIC) != 0)
			italicsText = "italics";
		// A style with neither flag still adds both separating spaces, so the result ends in two
		// spaces.
		return name + " " + size + " " + boldText + " " + italicsText;
	}
}
