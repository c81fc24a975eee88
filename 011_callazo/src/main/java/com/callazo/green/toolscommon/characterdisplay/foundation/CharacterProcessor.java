/*
 * Splits text into display cells, each a DisplayCharacters group of one or more characters painted
 * in a single character position, and joins groups back into a string. generateDisplayCharacters
 * asks the renderer whether each character may share the previous one's cell, createPadding makes
 * blank cells for scrolling, and getText flattens a group list back to text.
 */
package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CharacterProcessor
{
    /**
     * Keeps only the newest group open: a character joins it when the renderer accepts the pair
     * (last character of the group, new character), otherwise it starts a new group. With the
     * seven-segment renderer, "1.5.." gives "1.", "5." and "." because a dot joins only a non-dot.
     */
    public static List<DisplayCharacters> generateDisplayCharacters(MultiSegmentCharacterRenderer renderer, String baseText)
    {
        List<DisplayCharacters> displayCharacters = new ArrayList<>();
        // Null or empty text returns an empty list, which also keeps charAt(0) below from failing.
        if(baseText == null || baseText.isEmpty()) return displayCharacters;

        DisplayCharacters lastDisplayCharacters = new DisplayCharacters(baseText.charAt(0));
        displayCharacters.add(lastDisplayCharacters);
        for(int i = 1; i < baseText.length(); i++)
        {
            char c = baseText.charAt(i);
            if(lastDisplayCharacters.canBeRenderedInSameCharacter(renderer, c))
            {
                lastDisplayCharacters.addChar(c);
            }
            else
            {
                lastDisplayCharacters = new DisplayCharacters(c);
                displayCharacters.add(lastDisplayCharacters);
            }
        }

        return displayCharacters;
    }

    /**
     * Each padding cell holds one space; a zero or negative count returns an empty list.
     */
    public static List<DisplayCharacters> createPadding(int charsToPad)
    {
        List<DisplayCharacters> displayCharacters = new ArrayList<>();
        for (int i = 0; i < charsToPad; i++)
        {
            displayCharacters.add(new DisplayCharacters(' '));
        }
        return displayCharacters;
    }

    /**
     * One display cell, with its characters kept in insertion order.
     */
    public static class DisplayCharacters
    {
        private List<Character> characters = new ArrayList<>();

        public DisplayCharacters(char ... c)
        {
            for(char character : c)
            {
                characters.add(character);
            }
        }

        private void addChar(char c)
        {
            characters.add(c);
        }

        /**
         * Read-only view of the live list, so later addChar calls show through but callers cannot
         * alter the group.
         */
        public List<Character> getCharacters()
        {
            return Collections.unmodifiableList(characters);
        }

        /**
         * Only the group's last character is compared, so a renderer that accepts chains could
         * grow a group past two characters.
         */
        private boolean canBeRenderedInSameCharacter(MultiSegmentCharacterRenderer renderer, char c)
        {
            char previousCharacter = characters.get(characters.size() - 1);
            return renderer.canBeRenderedInOneCharacter(previousCharacter, c);
        }

        public void buildText(StringBuilder sb)
        {
            for(int i = 0; i < characters.size(); i++)
            {
                char c = characters.get(i);
                sb.append(c);
            }
        }

        /**
         * Equality and hash follow the character list, so groups with the same characters in the
         * same order are equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DisplayCharacters that = (DisplayCharacters) o;

            if (characters != null ? !characters.equals(that.characters) : that.characters != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return characters != null ? characters.hashCode() : 0;
        }

        /**
         * A single character prints bare and longer groups print in list form, e.g. "[5, .]".
         */
        @Override
        public String toString()
        {
            if(characters == null) return "[null]";
            if(characters.size() == 0) return "[empty]";
            if(characters.size() == 1) return characters.get(0).toString();

            return characters.toString();
        }
    }

    /**
     * Concatenates every group in order; a null list gives an empty string, as happens for
     * TextScroller's blank frame.
     */
    public static String getText(List<DisplayCharacters> displayCharacterList)
    {
        StringBuilder sb = new StringBuilder();
        if(displayCharacterList != null)
        {
            Iterator<DisplayCharacters> iterator = displayCharacterList.iterator();
            while(iterator.hasNext())
            {
                DisplayCharacters displayCharacters = iterator.next();
                displayCharacters.buildText(sb);
            }
        }

        return sb.toString();
    }
}
