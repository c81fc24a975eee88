/*
 * Creates a 2x2 tile with ink on its two diagonal pixels, which FillPattern repeats into a
 * one-pixel checkerboard over an optional background.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Checked extends FillPattern
{
   public static final String key = "2";

   private Point offSet;

   public Checked()
   {
   }

   public String getKey()
   {
      return Checked.key;
   }

   public BufferedImage getPattern(Color ink, Color bgColor)
   {
      // With width and height of 8, dividing by 4 gives a 2x2 image, so the two pixels drawn below
      // alternate with the background.
      BufferedImage fillpattern = new BufferedImage(width / 4, height / 4,
         BufferedImage.TYPE_INT_ARGB);
      Graphics2D gpattern = fillpattern.createGraphics();
      gpattern.setComposite(AlphaComposite.Src);
      if (bgColor != null)
      {
         // The full 8x8 rectangle is clipped to the 2x2 image, so the whole tile is still covered.
         Rectangle r = new Rectangle(0, 0, width, height);
         gpattern.setColor(bgColor);
         gpattern.fill(r);
         if (ink == null)//transparent
         {
            ink = new Color(bgColor.getBlue(), bgColor.getGreen(), bgColor.getRed(), 0);
         }
      }
      gpattern.setColor(ink);
      Line2D.Double line = new Line2D.Double();
      // Zero-length lines set single pixels: (0,0) here and (1,1) next.
      line.setLine(0, 0, 0, 0);
      gpattern.draw(line);
      line.setLine(1, 1, 1, 1);
      gpattern.draw(line);
      gpattern.dispose();
      return fillpattern;
   }

   public void setOffSet(Point offSet)
   {
      this.offSet = offSet;
   }

   public Point getOffSet()
   {
      return offSet;
   }

   public String getName()
   {
      return "checked";
   }
}
