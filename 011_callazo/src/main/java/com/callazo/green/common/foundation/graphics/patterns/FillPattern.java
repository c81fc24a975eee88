/*
 * Subclasses build a small ARGB tile in getPattern, and setPatternPaint wraps it in a TexturePaint
 * anchored at the subclass's offset and sets it on a Graphics2D. paint fills an area of the given
 * size from the origin, then restores the caller's color and paint.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Base for patterns painted by tiling a small generated image.
 */
public abstract class FillPattern implements Pattern
{
   /**
    * Tile size of 8 pixels that subclasses use for their images and their drawing coordinates.
    */
   protected static final int width = 8;
   protected static final int height = 8;


   public abstract BufferedImage getPattern(Color inkColor, Color backgroundColor);


   public void setPatternPaint(Graphics2D g2, Color ink, Color backgroundColor)
   {

      final BufferedImage fillpattern = getPattern(ink, backgroundColor);
      Rectangle r;
      // A null offset anchors the tile at 0,0; any other point shifts the whole repeating texture.
      Point offSet = getOffSet() == null ? new Point(0, 0) : getOffSet();
      // The anchor rectangle uses the image's real size, so a smaller tile such as the 2x2 checker
      // repeats at its own size.
      r = new Rectangle(offSet.x, offSet.y,
         fillpattern.getWidth(), fillpattern.getHeight());

      final Paint fillPaint = new TexturePaint(fillpattern, r);
      g2.setPaint(fillPaint);
   }

   public String toString()
   {
      return getName();
   }

   public void paint(Graphics2D g2, Color ink, Color backColor, Dimension size)
   {
      Color oldInkColor = g2.getColor();
      Paint oldPaint = g2.getPaint();
      Rectangle r = new Rectangle(new Dimension(size.width, size.height));
      setPatternPaint(g2, ink, backColor);
      g2.fill(r);
      // restore the previous color and paint
      g2.setColor(oldInkColor);
      g2.setPaint(oldPaint);
   }
}
