package com.callazo.green.core.pagebuilders;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A logic image with an alpha channel, as LogicPageBuilder_lvl5 reads it from a control program,
 * reduced to an indexed palette with opaque black made transparent.
 */
public class LogicPageImageProcessorTest
{
    @Test(timeout = 20000)
    public void imageWithAFullAlphaGradient()
    {
        BufferedImage image = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 256; x++)
            image.setRGB(x, 0, (x << 24) | 0x336699);

        // Opaque black is the colour made transparent. The image holds no black, so only its own
        // alpha decides transparency.
        BufferedImage reduced = new LogicPageImageProcessor().processImage(image, 0xFF000000);

        assertTrue(reduced.getColorModel() instanceof IndexColorModel);
        assertEquals(256, reduced.getWidth());
        // Both ends of the gradient must survive the palette reduction.
        assertEquals(0xFF, reduced.getRGB(255, 0) >>> 24);
        assertEquals(0, reduced.getRGB(0, 0) >>> 24);
    }
}
