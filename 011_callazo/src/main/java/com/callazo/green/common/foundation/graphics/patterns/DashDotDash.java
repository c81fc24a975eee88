/*
 * Returns a one-pixel dashed stroke that cycles 8 on, 7 off, 2 on, 7 off, a period of 24 units.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Stroke;

public class DashDotDash extends Dash
{

   public static String key = "3";
   protected int dash1 = 8;
   protected int gap2 = 7;
   protected int dash3 = 2;
   /**
    * Hides the inherited gap of 8, so the stroke below reads 7.
    */
   protected int gap = 7;

   public DashDotDash()
   {
   }

   public Stroke getStroke()
   {
      // The final 1.0f is the dash phase, so drawing starts one unit into the first dash.
      Stroke stroke = new java.awt.BasicStroke(1.0f,
         java.awt.BasicStroke.CAP_SQUARE, java.awt.BasicStroke.JOIN_BEVEL, 0f,
         // an array of alternating dash and space lengths
         new float[]
            {
               this.dash1,
               this.gap2,
               this.dash3,
               this.gap
            },
         1.0f);
      return stroke;
   }

   public String getKey()
   {
      return DashDotDash.key;
   }

   public String getName()
   {
      return "dash dot dash";
   }
}
