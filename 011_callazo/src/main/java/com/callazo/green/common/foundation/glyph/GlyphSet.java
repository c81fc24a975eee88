/*
 * Contract for a named, sized and styled set of glyphs that measures text against a
 * FontRenderContext and paints it at a position. GlyphLord caches and matches implementations by
 * name, style and size.
 */
package com.callazo.green.common.foundation.glyph;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public interface GlyphSet
{
    public void paint(Graphics2D graphics, String string, int x, int y);

    public Dimension getDimension(String string, FontRenderContext fontRenderContext);

    public Rectangle2D getStringBounds(String string, FontRenderContext context);

    public Dimension getLargestSingleCharacterDimension(String string, FontRenderContext fontRenderContext);

    public int getBaseline(String string, FontRenderContext fontRenderContext);

    public String getName();

    public int getSize();
    
    public Integer[] getAvailableSizes();

    public int getStyle();
}
