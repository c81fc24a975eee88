/*
 * Paints three adjacent anti-diagonals, on x+y of 7, 8 and 9, into an 8x8 tile, so FillPattern's
 * tiling gives three-pixel diagonal bands over an optional background.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Diagonal3 extends FillPattern
{

   public static final String key = "26";
   private Point offSet;

   public Diagonal3()
   {
   }

   public String getKey()
   {
      return Diagonal3.key;
   }

   public BufferedImage getPattern(Color ink, Color bgColor)
   {
      BufferedImage fillpattern = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D gpattern = fillpattern.createGraphics();
      // Src makes the alpha-0 ink used for a null ink write transparent pixels instead of blending
      // to nothing.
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
      line.setLine(0, 7, 7, 0);
      gpattern.draw(line);
      line.setLine(1, 7, 7, 1);
      gpattern.draw(line);
      // Pixel (0,0) carries the x+y=8 line in from the tile to the left, as in Diagonal2.
      line.setLine(0, 0, 0, 0);
      gpattern.draw(line);
      // On x+y=9 this runs from (2,7) to (7,2); its points (8,1) and (9,0) fall in the next tile.
      line.setLine(2, 7, 7, 2);
      gpattern.draw(line);
      // That wrapped part appears here as the short line from (0,1) to (1,0).
      line.setLine(0, 1, 1, 0);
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
      return "diagonal dash";
   }
}
