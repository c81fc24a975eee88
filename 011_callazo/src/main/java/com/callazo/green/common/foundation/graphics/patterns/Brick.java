/*
 * Draws an 8x8 brick-bond tile: mortar rows at y 0 and 4, with the vertical joint at x 0 in the
 * upper course and at x 4 in the lower one. Tiling repeats four-pixel courses whose joints
 * alternate by half a tile.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class Brick extends FillPattern
{

   public static String key = "29";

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
            ink = new Color(bgColor.getBlue(), bgColor.getGreen(), bgColor.getRed(), 0);
         }
      }
      gpattern.setColor(ink);
      Line2D.Double line = new Line2D.Double();
      line.setLine(0, 0, 7, 0);
      gpattern.draw(line);
      // The joint covers rows 1 to 3 only, leaving rows 0 and 4 to the horizontal mortar lines.
      line.setLine(0, 1, 0, 3);
      gpattern.draw(line);
      line.setLine(0, 4, 7, 4);
      gpattern.draw(line);
      // Rows 5 to 7 end at the tile edge, where the next tile's row 0 line closes the course.
      line.setLine(4, 5, 4, 7);
      gpattern.draw(line);
      gpattern.dispose();
      return fillpattern;
   }

   public Brick()
   {
   }

   public String getKey()
   {
      return Brick.key;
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
      return "brick";
   }
}
