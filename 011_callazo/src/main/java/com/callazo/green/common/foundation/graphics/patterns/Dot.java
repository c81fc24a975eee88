/*
 * Produces an 8x8 tile whose only ink is the pixel at (0,0), on an optional background, so
 * FillPattern fills areas with a grid of dots spaced eight pixels apart.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Dot extends FillPattern
{

   public static final String key = "31";

   /**
    * Shifts where the dot grid starts; FillPattern substitutes (0,0) when it is null.
    */
   private Point offSet;

   public Dot()
   {
   }

   public String getKey()
   {
      return Dot.key;
   }

   public BufferedImage getPattern(Color ink, Color bgColor)
   {
      BufferedImage fillpattern = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D gpattern = fillpattern.createGraphics();
      gpattern.setComposite(AlphaComposite.Src);
      if (bgColor != null)
      {
         Rectangle r = new Rectangle(0, 0, width, height);
         gpattern.setColor(bgColor);
         gpattern.fill(r);
         // With a background but no ink, the dot is written transparent through the Src composite.
         if (ink == null)//transparent
         {
            ink = new Color(bgColor.getBlue(), bgColor.getGreen(), bgColor.getRed(), 0);
         }
      }
      gpattern.setColor(ink);
      Line2D.Double line = new Line2D.Double();
      // A line from a point to itself sets just that pixel.
      line.setLine(0, 0, 0, 0);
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
      return "dot";
   }
}
