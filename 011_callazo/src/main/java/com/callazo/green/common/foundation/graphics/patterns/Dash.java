/*
 * Abstract base for stroke patterns: subclasses supply a java.awt Stroke, and this class keeps an
 * optional offset point plus default dash and gap lengths of 8.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Point;
import java.awt.Stroke;

public abstract class Dash extends StrokePattern
{
   public static String key = "0";
   protected int dash = 8;
   protected int gap = 8;
   private Point offSet;

   public Dash()
   {
   }

   public String getKey()
   {
      return Dash.key;
   }

   public abstract Stroke getStroke();

   public void setOffSet(Point offSet)
   {
      this.offSet = offSet;
   }

   public Point getOffSet()
   {
      return offSet;
   }
}
