/*
 * Caches glyph sets and resolves requests for a font name, style and size against that cache.
 * getGlyphSet first looks for an exact cached match, then for the closest cached set with the same
 * name. Failing both, it builds a font-backed set, preferring a manually loaded font of that name,
 * and appends it to the cache. Name matches against the cache ignore case, but the lookup of
 * manually loaded fonts does not. Other kinds of glyph set enter the cache only through
 * addGlyphSet, which replaces an entry with the same name, style and size.
 */
package com.callazo.green.common.foundation.glyph;

import com.callazo.green.common.foundation.languages.LanguageFontRelations;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GlyphLord
{
    /**
     * Fonts registered by the caller. getGlyphSet searches them by exact name before it builds a
     * font from the name alone.
     */
    private List<Font> manuallyLoadedFonts;
    /**
     * Cache of every set handed out or added. Lookups scan it in insertion order, so earlier
     * entries win ties.
     */
    private List<GlyphSet> glyphSets;

    public GlyphLord()
    {
        manuallyLoadedFonts = new ArrayList<Font>();
        glyphSets = new ArrayList<GlyphSet>();
    }

    public void addManuallyLoadedFont(Font font)
    {
        if (!manuallyLoadedFonts.contains(font))
            manuallyLoadedFonts.add(font);
    }

    public GlyphSet getGlyphSet(String name, int style, int size)
    {
        GlyphSet glyphSet = findClosestMatch(name, style, size);

        // A closest match with the wrong size or style is not returned; a new exact set is built
        // instead.
        if (glyphSet != null && glyphSet.getSize() == size && glyphSet.getStyle() == style)
            return glyphSet;

        Font font = getManuallyLoadedFont(name);
        if (font != null)
        {
            // Both branches produce a set whose getSize equals the requested size, so the next
            // identical request is found in the cache.
            font = font.deriveFont(style, size);
            glyphSet = new FontGlyphSet(font);
        }
        else
            glyphSet = new FontGlyphSet(name, style, size);

        glyphSets.add(glyphSet);
        return glyphSet;
    }

    /**
     * Returns the first entry whose name matches ignoring case and whose size and style equal the
     * request, or null if none does.
     */
    private GlyphSet getExistingGlyphSet(String name, int style, int size)
    {
        GlyphSet glyphSet = null;
        Iterator<GlyphSet> iterator = glyphSets.iterator();
        while (iterator.hasNext() && glyphSet == null)
        {
            glyphSet = iterator.next();
            if (glyphSet.getName().equalsIgnoreCase(name))
            {
                if (glyphSet.getSize() != size || glyphSet.getStyle() != style)
                    glyphSet = null;
            }
            else
                glyphSet = null;
        }
        return glyphSet;
    }

    private GlyphSet findClosestMatch(String name, int style, int size)
    {
        GlyphSet glyphSet = getExistingGlyphSet(name, style, size);
        if (glyphSet != null)
            return glyphSet;

        List<GlyphSet> matchingGlyphSets = getAllGlyphSets(name);
        if (matchingGlyphSets.size() == 0)
            return null;

        // A single candidate with the same name is returned whatever its size or style.
        if (matchingGlyphSets.size() == 1)
            return matchingGlyphSets.get(0);
        
        GlyphSet closestGlyphset = null;
        for (GlyphSet currentGlyphSet : matchingGlyphSets)
        {
            if (isBetterMatch(closestGlyphset, currentGlyphSet, style, size))
                closestGlyphset = currentGlyphSet;
        }
        return closestGlyphset;
    }

    /**
     * Returns true when comparisonGlyphSet should replace closestGlyphset as the best candidate so
     * far.
     */
    private boolean isBetterMatch(GlyphSet closestGlyphset, GlyphSet comparisonGlyphSet, int style, int size)
    {
        if (closestGlyphset == null)
            return true;

        // check for exact match
        if (closestGlyphset.getSize() == size && closestGlyphset.getStyle() == style)
            return false;

        if (comparisonGlyphSet.getSize() == size && comparisonGlyphSet.getStyle() == style)
            return true;

        // prefer smaller sizes to larger ones
        if (comparisonGlyphSet.getSize() > size)
            return false;
        // With the next check, a candidate not above the request wins whenever its size differs
        // from the current best. For a request of 12 with a best of 10, a candidate of 8 wins
        // here; with a best of 8, a candidate of 10 wins on the next check. Style is weighed only
        // when both sizes are equal.
        if (comparisonGlyphSet.getSize() <= size && comparisonGlyphSet.getSize() <  closestGlyphset.getSize())
            return true;
        if (comparisonGlyphSet.getSize() > closestGlyphset.getSize())
            return true;

        if (comparisonGlyphSet.getStyle() == style)
            return true;

        // prefer ones with some overlap to ones without
        if ((comparisonGlyphSet.getStyle() & style) != 0)
        {
            if ((closestGlyphset.getStyle() & style) != 0)
            {
                // Style bits are compared as numbers. With Font.BOLD as 1 and Font.ITALIC as 2, a
                // request for bold italic (3) prefers an italic candidate (2) over a bold one (1).
                int comparisonCloseness = comparisonGlyphSet.getStyle() & style;
                int closestCloseness = closestGlyphset.getStyle() & style;
                return (comparisonCloseness > closestCloseness);
            }
            else
                return true;
        }
        else if ((closestGlyphset.getStyle() & style) != 0)
            return false;

        // no overlap cases: non-bold to bold, bold to non-bold, or bold to italics
        if (closestGlyphset.getStyle() == 0)
            return false; // non-bold to bold
        else if (comparisonGlyphSet.getStyle() == 0)
            return true; // bold to non-bold
        else
            return false; // bold to italics

    }

    private List<GlyphSet> getAllGlyphSets(String name)
    {
        List<GlyphSet> matchingGlyphSets = new ArrayList<GlyphSet>();
        Iterator<GlyphSet> iterator = glyphSets.iterator();
        while (iterator.hasNext())
        {
            GlyphSet glyphSet = iterator.next();
            if (glyphSet.getName().equalsIgnoreCase(name))
                matchingGlyphSets.add(glyphSet);
        }
        return matchingGlyphSets;
    }

    protected void addGlyphSet(GlyphSet glyphSet)
    {
        if (glyphSet == null)
            return;
        // Font-backed sets are created only by getGlyphSet, so this path throws for them.
        if (glyphSet instanceof FontGlyphSet)
            throw new RuntimeException("Illegal Action!");

        // check for duplicates & remove them
        GlyphSet oldGlyphSet = getExistingGlyphSet(glyphSet.getName(), glyphSet.getStyle(), glyphSet.getSize());
        if (oldGlyphSet != null)
        {
            System.out.println("removing previous glyphset for " + glyphSet.getName() + ", " + glyphSet.getSize());
            glyphSets.remove(oldGlyphSet);
        }

        glyphSets.add(glyphSet);
    }

    public List<Integer> getRestrictedSizes(String glyphsetFamilyName)
    {
        List<GlyphSet> glyphSetFamily = getGlyphSetFamily(glyphsetFamilyName);
        // Returns null, not an empty list, when no cached set has this name.
        if (glyphSetFamily.size() == 0)
            return null;
        
        List<Integer> sizes = new ArrayList<Integer>();
        Iterator<GlyphSet> iterator = glyphSets.iterator();
        boolean found = false;
        // Sizes come only from the first cached set with this name. For a font-backed set that is
        // its fixed list of sixteen sizes.
        while (iterator.hasNext() && !found)
        {
            GlyphSet glyphSet = iterator.next();
            if (glyphsetFamilyName.equalsIgnoreCase(glyphSet.getName()))
            {
                sizes.addAll(Arrays.asList(glyphSet.getAvailableSizes()));
                found = true;
            }
        }
        Collections.sort(sizes, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                Integer int1 = (Integer) o1;
                Integer int2 = (Integer) o2;
                if (int1 < int2)
                    return -1;
                else if (int1 > int2)
                    return 1;
                else
                    return 0;
            }
        });
        return sizes;
    }

    private List<GlyphSet> getGlyphSetFamily(String familyName)
    {
        List<GlyphSet> family = new ArrayList<GlyphSet>();
        Iterator<GlyphSet> iterator = glyphSets.iterator();
        while (iterator.hasNext())
        {
            GlyphSet glyphSet = iterator.next();
            if (familyName.equalsIgnoreCase(glyphSet.getName()))
                family.add(glyphSet);
        }
        return family;
    }

    /**
     * Joins three lists and sorts them by name, ignoring case. They are font sets from the
     * language relations at baseSize, one set per manually loaded font, and one set per distinct
     * cached name closest to plain. Duplicates are not removed, and the newly built font sets are
     * not added to the cache.
     */
    public List getAllAvailableGlyphSets(LanguageFontRelations languageFontRelations, int baseSize)
    {
        List<GlyphSet> allGlyphSets = new ArrayList<GlyphSet>();
        allGlyphSets.addAll(getBaseFontGlyphs(languageFontRelations, baseSize));
        allGlyphSets.addAll(getManuallyLoadedFontGlyphs());
        allGlyphSets.addAll(getUniqueTrueGlyphs(baseSize));
        Collections.sort(allGlyphSets, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                GlyphSet glyphSet1 = (GlyphSet)o1;
                GlyphSet glyphSet2 = (GlyphSet)o2;
                return glyphSet1.getName().compareToIgnoreCase(glyphSet2.getName());
            }
        });
        return allGlyphSets;
    }

    private List<GlyphSet> getUniqueTrueGlyphs(int baseSize)
    {
        List<GlyphSet> resultGlyphSets = new ArrayList<GlyphSet>();
        // Names are distinct by exact case, so names that differ only in case each yield an entry.
        // findClosestMatch then resolves each of them ignoring case.
        List<String> uniqueNames = getUniqueGlyphNames();

        for (String name : uniqueNames)
        {
            GlyphSet glyphSet = findClosestMatch(name, Font.PLAIN, baseSize); // best approx
            if (glyphSet != null)
                resultGlyphSets.add(glyphSet);
        }
        return resultGlyphSets;
    }

    private List<String> getUniqueGlyphNames()
    {
        List<String> uniqueNames = new ArrayList<String>();
        Iterator<GlyphSet> iterator = glyphSets.iterator();
        while (iterator.hasNext())
        {
            GlyphSet glyphSet = iterator.next();
            String name = glyphSet.getName();
            if (!uniqueNames.contains(name))
                uniqueNames.add(name);
        }
        return uniqueNames;
    }

    private List<GlyphSet> getBaseFontGlyphs(LanguageFontRelations languageFontRelations, int baseSize)
    {
        List<GlyphSet> resultGlyphSets = new ArrayList<GlyphSet>();
        // Fonts come from the static getFonts call rather than from the instance passed in.
        Collection<Font> fonts = LanguageFontRelations.getFonts();
        for (Font font : fonts)
        {
            // Each font keeps its name and style, but its size is replaced by baseSize, scaled for
            // the screen.
            FontGlyphSet glyphSet = new FontGlyphSet(font.getName(), font.getStyle(), baseSize);
            resultGlyphSets.add(glyphSet);
        }
        return resultGlyphSets;
    }

    private List<GlyphSet> getManuallyLoadedFontGlyphs()
    {
        List<GlyphSet> resultGlyphSets = new ArrayList<GlyphSet>();

        Iterator<Font> iterator = manuallyLoadedFonts.iterator();
        while (iterator.hasNext())
        {
            Font font = iterator.next();
            FontGlyphSet glyphSet = new FontGlyphSet(font);
            resultGlyphSets.add(glyphSet);
        }
        return resultGlyphSets;
    }

    // font names are unique
    private Font getManuallyLoadedFont(String name)
    {
        Iterator<Font> fontIterator = manuallyLoadedFonts.iterator();
        while (fontIterator.hasNext())
        {
            Font font = fontIterator.next();
            // Exact, case-sensitive name match; the first registered font with that name is
            // returned.
            if (name.equals(font.getName()))
            {
                return font;
            }

        }
        return null;
    }
}
