/*
 * Draws an 8x8 tile with ink in columns 0, 6 and 7, over an optional background, for FillPattern
 * to repeat into vertical stripes. When tiled, columns 6 and 7 meet column 0 of the next tile,
 * which gives a three-pixel stripe every eight pixels.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class BigLittleStripe extends FillPattern
{

   public static final String key = "10";

   /**
    * Tile anchor read by FillPattern.setPatternPaint; if it is left null, the tile starts at the
    * origin.
    */
   private Point offSet;

   public BigLittleStripe()
   {
   }

   public String getKey()
   {
      return BigLittleStripe.key;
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
         if (ink == null)//transparent
         {
            // With no ink, an alpha of 0 under the Src composite writes transparent pixels, so the
            // lines become holes in the background.
            ink = new Color(bgColor.getBlue(), bgColor.getGreen(), bgColor.getRed(), 0);
         }
      }
      gpattern.setColor(ink);
      Line2D.Double line = new Line2D.Double();
      line.setLine(0, 0, 0, 7);
      gpattern.draw(line);
      line.setLine(6, 0, 6, 7);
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
      return "big-little stripe";
   }


}
