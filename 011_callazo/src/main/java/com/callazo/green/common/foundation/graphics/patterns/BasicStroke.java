/*
 * Supplies a solid one-pixel-wide stroke as the plain line choice among the dash patterns.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Stroke;

public class BasicStroke extends Dash
{

   public static String key = "-99";

   public BasicStroke()
   {
   }

   public Stroke getStroke()
   {
      // Fully qualified because this class's own name shadows java.awt.BasicStroke here.
      return new java.awt.BasicStroke(1.0f);
   }

   public String getName()
   {
      return "basic stroke";
   }
}
