/*
 * Measures and draws text with an AWT font, scaling the requested point size to the screen
 * resolution when the font is built from a name. The size field keeps the requested size while the
 * font carries the scaled one, so callers compare sizes against what they asked for. Each
 * measurement uses the FontRenderContext the caller passes in, and paint sets the font on the
 * graphics before drawing.
 */
package com.callazo.green.common.foundation.glyph;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

public class FontGlyphSet implements GlyphSet
{
    /**
     * Font used for drawing and measuring. When built from a name it holds the dpi-scaled size,
     * not the value in the size field.
     */
    private Font font;
    private int size;

    public FontGlyphSet(String name, int style, int size)
    {
        this.size = size;
        this.font = new Font(name, style, getAdjustedSize(size));
    }

    public FontGlyphSet(Font font)
    {
        // No dpi scaling happens here, so the given font's size serves as both the requested and
        // the drawn size.
        this.size = font.getSize();
        this.font = font;
    }

    // works with java fonts which are configured at 72 dpi
    private int getAdjustedSize(int size)
    {
        int dpi = 96; // default to 96 when headless
        if (!GraphicsEnvironment.isHeadless())
            dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        // At 96 dpi a size of 12 becomes round(12 * 96 / 72.0) = 16. The 72.0 keeps the division
        // in floating point.
        return (int) Math.round(size * dpi / 72.0);
    }

    public String getName()
    {
        return font.getName();
    }

    public int getSize()
    {
        return size;
    }

    public Integer[] getAvailableSizes()
    {
        return new Integer[]{8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72};
    }

    public int getStyle()
    {
        return font.getStyle();
    }

    public void setSize(int size)
    {
        this.size = size;
        font = font.deriveFont(font.getStyle(), getAdjustedSize(size));
    }

    public void setStyle(int style)
    {
        // Reuses the font's current size, which is already scaled, so changing the style does not
        // scale it a second time.
        this.font = font.deriveFont(style, font.getSize());
    }

    public void setStyleAndSize(int style, int size)
    {
        // The size is passed as-is, without the scaling that setSize applies, and the size field
        // is not updated.
        this.font = font.deriveFont(style, size);
    }

    public Dimension getDimension(String text, FontRenderContext fontRenderContext)
    {
        if (text == null || text.length() == 0)
            return new Dimension(0, 0);

        TextLayout textLayout = new TextLayout(text, font, fontRenderContext);
        Rectangle2D rect = textLayout.getBounds();
        LineMetrics lineMetrics = font.getLineMetrics(text, fontRenderContext);
        // Width is the inked bounds of the layout. Height is the line height minus leading, which
        // is ascent plus descent. Both are truncated toward zero.
        return new Dimension((int) rect.getWidth(), (int) (lineMetrics.getHeight() - lineMetrics.getLeading()));
    }

    public Rectangle2D getStringBounds(String text, FontRenderContext fontRenderContext)
    {
        if (text == null || text.length() == 0)
            return new Rectangle(0, 0, 0, 0);
        return font.getStringBounds(text, fontRenderContext);
    }

    public int getBaseline(String text, FontRenderContext fontRenderContext)
    {
        LineMetrics lineMetrics = font.getLineMetrics(text, fontRenderContext);
        return (int) lineMetrics.getAscent();
    }

    public Dimension getLargestSingleCharacterDimension(String text, FontRenderContext fontRenderContext)
    {
        // Width and height are maximized separately, so they may come from different characters.
        // Empty text gives 0 x 0.
        Dimension size = new Dimension();
        char[] charArray = text.toCharArray();
        for (char c : charArray)
        {
            String str = Character.toString(c);
            Dimension s = getDimension(str, fontRenderContext);
            size.width = Math.max(size.width, s.width);
            size.height = Math.max(size.height, s.height);
        }
        return size;
    }

    public void paint(Graphics2D graphics, String text, int x, int y)
    {
        if (text == null || text.equals(""))
            return;

        int currentY = y;
        for (int index = 0; index < text.length(); index++)
        {   // this code supports languages where the baseline moves up and down
            char c = text.charAt(index);
            int baseline = font.getBaselineFor(c);
            // currentY becomes y plus the largest baseline id that Font.getBaselineFor reports for
            // any character. For text that uses only the roman baseline, whose id is 0, the
            // baseline is drawn at y.
            currentY = Math.max(currentY, y + baseline);
        }

        graphics.setFont(font);
        graphics.drawString(text, x, currentY);
    }

    public boolean equals(Object obj)
    {
        // Equality looks only at the font, so two sets with the same font but different size
        // fields compare equal.
        if (obj instanceof FontGlyphSet)
            return (((FontGlyphSet) obj).font.equals(font));
        else
            return false;
    }
}
