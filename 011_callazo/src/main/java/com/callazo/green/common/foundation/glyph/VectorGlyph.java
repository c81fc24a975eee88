/*
 * Wraps one shape and paints it by stroking its outline with the graphics' current stroke and
 * paint.
 */
package com.callazo.green.common.foundation.glyph;

import java.awt.Graphics2D;
import java.awt.Shape;

public class VectorGlyph implements Glyph
{
    private Shape glyphShape;

    public VectorGlyph(Shape glyphShape)
    {
        this.glyphShape = glyphShape;
    }

    public void paint(Graphics2D g)
    {
        g.draw(glyphShape);
    }
}
