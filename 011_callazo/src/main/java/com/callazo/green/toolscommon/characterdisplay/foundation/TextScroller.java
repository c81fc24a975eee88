/*
 * Slides a fixed-width window across text split into display cells, moving one cell per scroll()
 * call. The text starts at its first cell, runs off the left, shows one blank frame, then
 * re-enters from the right behind space padding and repeats. Text that fits is shown whole and
 * never moves.
 */
package com.callazo.green.toolscommon.characterdisplay.foundation;

import com.callazo.green.toolscommon.characterdisplay.foundation.CharacterProcessor.DisplayCharacters;

import java.util.ArrayList;
import java.util.List;

public class TextScroller
{
    private List<DisplayCharacters> fullDisplayCharacters;

    private List<DisplayCharacters> visibleDisplayCharacters;

    private int numberOfVisibleCharacters;

    private MultiSegmentCharacterRenderer renderer;

    /**
     * Position in the full list shown in the leftmost slot; a negative value means that many
     * leading padding spaces.
     */
    private int currentIndex;

    public TextScroller(int numberOfVisibleCharacters, MultiSegmentCharacterRenderer renderer)
    {
        this.numberOfVisibleCharacters = numberOfVisibleCharacters;
        this.renderer = renderer;
    }

    public void setFullText(String fullText)
    {
        fullDisplayCharacters = CharacterProcessor.generateDisplayCharacters(renderer, fullText);
        // Starting at -1 makes the following scroll() land on index 0, so new text shows from its
        // first cell.
        currentIndex = -1;
        // Until setFullText has been called, scroll() leaves the visible text blank (null).
        scroll();
    }

    public List<DisplayCharacters> getVisibleDisplayCharacters()
    {
        return visibleDisplayCharacters;
    }

    public String getVisibleText()
    {
        return CharacterProcessor.getText(visibleDisplayCharacters);
    }

    public void scroll()
    {
        if(fullDisplayCharacters == null)
        {
            return;
        }

        if(numberOfVisibleCharacters >= fullDisplayCharacters.size())
        {
            visibleDisplayCharacters = fullDisplayCharacters;
            return;
        }

        // With 3 visible cells and groups ABCDE the frames run ABC, BCD, CDE, DE, E, null, "  A",
        // " AB", ABC; the tail is not right-padded.
        currentIndex++;
        if(currentIndex < 0)
        {
            int paddingCount = -currentIndex;
            List<DisplayCharacters> paddingCharactersList = CharacterProcessor.createPadding(paddingCount);
            visibleDisplayCharacters = new ArrayList<>();
            visibleDisplayCharacters.addAll(paddingCharactersList);
            visibleDisplayCharacters.addAll(fullDisplayCharacters.subList(0, numberOfVisibleCharacters - paddingCharactersList.size()));
        }
        else if(currentIndex > fullDisplayCharacters.size() - 1)
        {
            visibleDisplayCharacters = null;
            // The next step then gives n-1 padding spaces followed by one real cell.
            currentIndex = -numberOfVisibleCharacters;
        }
        else
        {
            int endIndex = Math.min(currentIndex + numberOfVisibleCharacters, fullDisplayCharacters.size());
            // A view backed by fullDisplayCharacters, not a copy.
            visibleDisplayCharacters = fullDisplayCharacters.subList(currentIndex, endIndex);
        }
    }
}
