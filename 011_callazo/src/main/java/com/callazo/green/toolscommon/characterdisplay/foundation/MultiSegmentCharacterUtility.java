/*
 * Renders a whole string into an image sized to fit its cells exactly, by grouping the text,
 * sizing a display to the group count and painting it once.
 */
package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

public class MultiSegmentCharacterUtility
{
    public static BufferedImage generateFullSevenSegmentDisplayImage(String baseText, Color color)
    {
        return generateFullMultiSegmentDisplayImage(new SevenSegmentCharacterRenderer(), baseText, 1f, color);
    }

    public static BufferedImage generateFullMultiSegmentDisplayImage(MultiSegmentCharacterRenderer characterRenderer, String baseText, float scalingFactor, Color color)
    {
        // Null or empty text gives a 1x1 image whose only pixel is fully transparent.
        if(baseText == null || baseText.length() == 0) return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

        List<CharacterProcessor.DisplayCharacters> displayCharactersList = CharacterProcessor.generateDisplayCharacters(characterRenderer, baseText);
        // The cell count is the number of groups, not of characters: "12.5" gives 3 cells, so an
        // image 48 by 18 pixels at scale 1.
        MultiSegmentCharacterDisplay characterDisplay = new MultiSegmentCharacterDisplay(displayCharactersList.size(), color, characterRenderer, scalingFactor);
        Dimension dimension = characterDisplay.calculateSize();
        BufferedImage bufferedImage = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = (Graphics2D)bufferedImage.getGraphics();
        characterDisplay.paint(graphics2D, displayCharactersList);

        return bufferedImage;
    }
}
