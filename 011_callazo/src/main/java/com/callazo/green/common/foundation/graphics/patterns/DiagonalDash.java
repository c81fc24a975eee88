/*
 * Builds an 8x8 tile of short horizontal steps climbing from bottom-left toward top-right, over an
 * optional background, for FillPattern to repeat.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

public class DiagonalDash extends FillPattern
{
   public static final String key = "6";

   private Point offSet;

   public DiagonalDash()
   {
   }

   public String getKey()
   {
      return DiagonalDash.key;
   }

   public BufferedImage getPattern(Color ink, Color bgColor)
   {
      BufferedImage fillpattern = new BufferedImage(width,
         height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D gpattern = fillpattern.createGraphics();
      gpattern.setComposite(AlphaComposite.Src);
      if (bgColor != null)
      {
         Rectangle r = new Rectangle(0, 0, width, height);
         gpattern.setColor(bgColor);
         gpattern.fill(r);
         if (ink == null)//transparent
         {
            // Alpha-0 ink under Src makes the steps transparent cuts in the background.
            ink = new Color(bgColor.getBlue(), bgColor.getGreen(), bgColor.getRed(), 0);
         }
      }
      gpattern.setColor(ink);
      Line2D.Double line = new Line2D.Double();
      // k is the left x of the current step; the pre-increment in setLine moves it one pixel right
      // for each row.
      int k = 0;
      // With height 8, j runs from 7 down to 1: the steps span (0,7)-(1,7), (1,6)-(2,6), up to
      // (6,1)-(7,1), leaving row 0 empty.
      for (int j = height - 1; j > 0; j--)
      {
         line.setLine(k, j, ++k, j);
         gpattern.draw(line);
      }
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
