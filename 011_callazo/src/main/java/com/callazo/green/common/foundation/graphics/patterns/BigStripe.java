/*
 * Builds an 8x8 tile with ink in columns 0 and 7 only, which FillPattern repeats; neighbouring
 * tiles join these into one two-pixel vertical stripe per eight pixels.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class BigStripe extends FillPattern
{
   public static final String key = "9";
   private Point offSet;

   public BigStripe()
   {
   }

   public String getKey()
   {
      return BigStripe.key;
   }

   public BufferedImage getPattern(Color ink, Color bgColor)
   {
      BufferedImage fillpattern = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D gpattern = fillpattern.createGraphics();
      // Src replaces pixels, alpha included, instead of blending them, so each color drawn lands
      // exactly as given.
      gpattern.setComposite(AlphaComposite.Src);
      if (bgColor != null)
      {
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
      // A vertical line from y 0 to 7 covers the whole tile height, so stripes run unbroken across
      // tiles.
      line.setLine(0, 0, 0, 7);
      gpattern.draw(line);
      line.setLine(7, 0, 7, 7);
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
      return "big stripe";
   }


}
