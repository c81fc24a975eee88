/*
 * Builds a category bit mask by OR-ing the categories named in a comma-separated list, and matches
 * a node sharing at least one bit. For example, names giving bits 1 and 4 make mask 5, so a node
 * with categories 4 matches. Empty text leaves mask 0, which never matches.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.StringTokenizer;

import org.jdom.Element;

public class Categories implements Matcher
{
    private int categories;

    public Categories(Element sourceElem)
    {
        String cats = sourceElem.getTextTrim();
        StringTokenizer strtok = new StringTokenizer(cats, ",");
        while (strtok.hasMoreTokens()) {
            String catName = strtok.nextToken().trim();
            try {
                categories |= NodeType.toCategory(catName);
            } catch (NodeType.CategoryTypeException e) {
                throw new UpgradeFailedException("Unknown category "+catName+" specified in upgrade data.", e);
            }
        }
    }

    public boolean isMatch(CoreNode node)
    {
        return (node.getCategories() & categories) != 0;
    }
}
