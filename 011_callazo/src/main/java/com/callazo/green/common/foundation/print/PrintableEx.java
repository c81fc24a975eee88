/*
 * Contract for content that PrintInfo lays out. It reports a name and a scale, page counts for a
 * page rectangle in total, across and down, its full bounds and current view, and draws one page
 * at a time.
 */
package com.callazo.green.common.foundation.print;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public interface PrintableEx {

       String getName();
       void setPrintScale(double printScale);
       double getPrintScale();
       int calculateNumberOfPages(Rectangle2D.Double pageBounds);
       int numberOfPagesWide(Rectangle2D.Double pageBounds);
       int numberOfPagesTall(Rectangle2D.Double pageBounds);
       Rectangle getBounds();
       Rectangle getCurrentView();
       void setClipping(boolean clip);
       void print(Graphics pg, java.awt.geom.Rectangle2D.Double pageBounds, int pageIndex);
}
