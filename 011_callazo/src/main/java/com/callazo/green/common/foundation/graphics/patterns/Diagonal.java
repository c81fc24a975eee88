/*
 * Paints an 8x8 tile holding one anti-diagonal from bottom-left to top-right over an optional
 * background; FillPattern tiles it into continuous diagonal lines rising to the right.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Diagonal extends FillPattern
{

   public static final String key = "24";

   /**
    * Anchor for the tile, with null meaning the origin, used when FillPattern builds its
    * TexturePaint.
    */
   private Point offSet;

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
            // Under the Src composite this alpha-0 ink clears the line's pixels to transparent.
            ink = new Color(bgColor.getBlue(), bgColor.getGreen(), bgColor.getRed(), 0);
         }
      }
      gpattern.setColor(ink);
      Line2D.Double line = new Line2D.Double();
      // Endpoints (0,7) and (7,0) touch opposite tile corners, so the lines of neighbouring tiles
      // meet diagonally without gaps.
      line.setLine(0, 7, 7, 0);
      gpattern.draw(line);
      gpattern.dispose();
      return fillpattern;
   }

   public Diagonal()
   {
   }

   public String getKey()
   {
      return Diagonal.key;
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
      return "diagonal";
   }
}
