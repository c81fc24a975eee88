/*
 * A drawable unit that renders itself onto a supplied graphics context.
 */
package com.callazo.green.common.foundation.glyph;

import java.awt.Graphics2D;

public interface Glyph
{
    public void paint(Graphics2D g);
}
