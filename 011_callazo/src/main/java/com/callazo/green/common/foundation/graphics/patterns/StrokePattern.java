package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Stroke;

/**
 * Base for patterns drawn as a line stroke rather than a tiled fill.
 */
public abstract class StrokePattern implements Pattern
{
   public abstract Stroke getStroke();

   /**
    * Makes the pattern print as its name wherever it is turned into text.
    */
   public String toString()
   {
      return getName();
   }
}
