/*
 * Produces an 8x8 tile with a three-pixel vertical band in columns 3 to 5, on an optional
 * background, for FillPattern to repeat. Unlike the stripes built from edge columns, this band
 * lies wholly inside one tile.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class BigStripe2 extends FillPattern
{

   public static final String key = "14";
   /**
    * Anchor point for the texture, read through getOffSet by FillPattern; null anchors it at 0,0.
    */
   private Point offSet;

   public BigStripe2()
   {
   }

   public String getKey()
   {
      return BigStripe2.key;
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
            // A null ink with a background yields an alpha-0 color, which the Src composite writes
            // as transparent band pixels.
            ink = new Color(bgColor.getBlue(), bgColor.getGreen(), bgColor.getRed(), 0);
         }
      }
      gpattern.setColor(ink);
      Line2D.Double line = new Line2D.Double();
      line.setLine(3, 0, 3, 7);
      gpattern.draw(line);
      line.setLine(4, 0, 4, 7);
      gpattern.draw(line);
      line.setLine(5, 0, 5, 7);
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
      return "big stripe 2";
   }


}
