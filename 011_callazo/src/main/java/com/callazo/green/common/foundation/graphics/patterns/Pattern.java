package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Point;

/**
 * A line or fill pattern known by its key, with an offset that lines adjacent shapes' patterns up.
 */
public interface Pattern
{
   String getKey();

   /**
    * StrokePattern uses this name as its toString text.
    */
   String getName();

   void setOffSet(Point offSet);

   /**
    * Null when no offset was set.
    */
   Point getOffSet();
}
