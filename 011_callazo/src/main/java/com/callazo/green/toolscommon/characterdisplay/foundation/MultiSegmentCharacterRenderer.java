/*
 * Contract for drawing one character cell at the graphics origin and for deciding which character
 * pairs share a cell.
 */
package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface MultiSegmentCharacterRenderer
{
    public Dimension getSize();

    public boolean canBeRenderedInOneCharacter(char currentCharacter, char nextCharacter);

    public void paint(Graphics2D graphics2D, char c);
}
