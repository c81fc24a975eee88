/*
 * Lays out a row of display cells left to right and paints them with one renderer, color and
 * scale. calculateSize gives the pixel area for charactersToDisplay cells, and paint draws a list
 * of groups into that area starting at the graphics origin.
 */
package com.callazo.green.toolscommon.characterdisplay.foundation;

import com.callazo.green.toolscommon.characterdisplay.foundation.CharacterProcessor.DisplayCharacters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.List;

public class MultiSegmentCharacterDisplay
{
    private int charactersToDisplay;
    private Color color;
    private MultiSegmentCharacterRenderer renderer;
    private int bufferSize;
    private float scalingFactor = 1f;

    public MultiSegmentCharacterDisplay(int charactersToDisplay, Color color, MultiSegmentCharacterRenderer renderer, float scalingFactor)
    {
        this.charactersToDisplay = charactersToDisplay;
        this.color = color;
        this.renderer = renderer;
        this.scalingFactor = scalingFactor;

        // The gap between cells is a quarter of the cell width, truncated: a width of 14 gives 3.
        bufferSize = renderer.getSize().width / 4;
    }

    public void paint(Graphics2D g, List<DisplayCharacters> displayCharactersList)
    {
        if(displayCharactersList == null) return;

        // Works on a copy so that the scale, color and translations do not reach the caller's
        // Graphics2D; the copy is disposed at the end.
        Graphics2D graphics2D = (Graphics2D) g.create();

        graphics2D.scale(scalingFactor, scalingFactor);

        Dimension characterSize = renderer.getSize();
        graphics2D.setColor(color);

        Iterator<DisplayCharacters> iterator = displayCharactersList.iterator();
        while(iterator.hasNext())
        {
            DisplayCharacters displayCharacters = iterator.next();
            // Every character of a group is painted at the same origin, so a digit and its
            // trailing dot share one cell.
            List<Character> characterList = displayCharacters.getCharacters();

            Iterator<Character> characterIterator = characterList.iterator();
            while(characterIterator.hasNext())
            {
                Character c = characterIterator.next();
                renderer.paint(graphics2D, c);
            }

            // This shift comes after the scale, so it is scaled too. Every group in the list is
            // drawn; its length is not checked against charactersToDisplay.
            graphics2D.translate(characterSize.width + bufferSize, 0);
        }

        graphics2D.dispose();
    }

    public int getCharactersToDisplay()
    {
        return charactersToDisplay;
    }

    public Dimension calculateSize()
    {
        Dimension characterSize = renderer.getSize();
        // The last cell has no trailing gap: 3 cells of width 14 with gap 3 give 3*17-3 = 48,
        // which is then scaled and truncated to int.
        int characterWidth = charactersToDisplay * (characterSize.width + bufferSize) - bufferSize;
        int width = (int)(characterWidth * scalingFactor);
        int height = (int)(characterSize.height * scalingFactor);
        return new Dimension(width, height);
    }

    public MultiSegmentCharacterRenderer getRenderer()
    {
        return renderer;
    }
}
