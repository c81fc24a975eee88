/*
 * Supplies a one-pixel dashed stroke with one long dash and two short ones: 8 on, 4 off, 2 on, 4
 * off, 2 on, 4 off, repeating every 24 units.
 */
package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Stroke;

public class DashDotDotDash extends Dash
{

   public static String key = "4";
   protected int dash1 = 8;
   protected int gap3 = 4;
   protected int dash2 = 2;
   protected int gap2 = 4;
   protected int dash3 = 2;
   /**
    * Declares its own gap of 4, hiding the gap of 8 from Dash for the last space.
    */
   protected int gap = 4;

   public DashDotDotDash()
   {
   }

   public Stroke getStroke()
   {
      // Square caps stretch each dash by half the line width at both ends, and the phase of 1
      // starts drawing one unit into the first dash.
      Stroke stroke = new java.awt.BasicStroke(1.0f,
         java.awt.BasicStroke.CAP_SQUARE, java.awt.BasicStroke.JOIN_BEVEL, 0f,
         // an array of alternating dash and space lengths
         new float[]
            {
               this.dash1,
               this.gap3,
               this.dash2,
               this.gap2,
               this.dash3,
               this.gap
            },
         1.0f);
      return stroke;
   }

   public String getKey()
   {
      return DashDotDotDash.key;
   }

   public String getName()
   {
      return "dash dot dot dash";
   }
}
