/*
 * Prepares table elements and builds one Layout per table, caching each layout by its element. A
 * table processed on its own and then again as a nested table therefore gets one layout. Each
 * initProcessing call first flattens tr nested in tr and td nested in td, and for panel tables
 * moves the middle cell's content out. It then builds or fetches the layout.
 */
package com.callazo.green.common.pageconversions.graphics.process.tables;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class TableLayoutManager implements ITableLayoutManager
{
    /**
     * Entries are added only after Layout.getInstance returns, so a table whose layout failed is
     * tried again on the next call.
     */
    private Map layouts = new HashMap();

    /**
     * The returned Layout is discarded; only the changes made to the table matter here.
     */
    public void handleInitialProcessing(Element tableEntity)
    {
        initProcessing(tableEntity);
    }

    /**
     * Returns null for a non-table element, and also when building the layout throws a
     * RuntimeException, which is printed. The fix-up and panel steps run on every call, even when
     * a layout is already cached.
     */
    Layout initProcessing(Element table)
    {
        if("table".equals(InputElementUtilities.getExtendedElementName(table)))
        {
            fixUpTable(table);

            removePanelContents(table);

            try
            {
                return registerTable(table);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    private void fixUpTable(Element table)
    {
        fixUpTableElementChildren(table, "tr");

        List rows = table.getChildren("tr");

        for(Iterator iterator = rows.iterator(); iterator.hasNext();)
        {
            fixUpTableElementChildren((Element) iterator.next(), "td");
        }
    }

    /**
     * Moves any childrenType elements found inside a like child up to sit directly after it; for
     * example, a tr containing a tr becomes two sibling rows. JDOM's getChildren list is live, so
     * moved elements are visited later in the loop and deeper nesting is flattened too. The copy
     * avoids removing from the sub-list while iterating over it.
     */
    private void fixUpTableElementChildren(Element tableElementEntity, String childrenType)
    {
        List childEntities = tableElementEntity.getChildren(childrenType);

        for(int i = 0; i < childEntities.size(); i++)
        {
            Element childEntity = (Element) childEntities.get(i);
            List subChildEntities = childEntity.getChildren(childrenType);
            List copySubChildEntities = new ArrayList();
            copySubChildEntities.addAll(subChildEntities);
            for(Iterator iterator = copySubChildEntities.iterator(); iterator.hasNext();)
            {
                Element subChild = (Element) iterator.next();
                childEntity.removeContent(subChild);
            }
            tableElementEntity.addContent(tableElementEntity.indexOf(childEntity) + 1, copySubChildEntities);
        }
    }

    /**
     * For a panel table whose middle cell has no image part, the cell's content moves into a new
     * div appended to the table's parent. The cell instead gets a blank image sized from the
     * parent's style height and width, defaulting to 160 and 260.
     */
    private void removePanelContents(Element table)
    {
        TableUtilities util = new TableUtilities();

        if(util.isTablePanel(table))
        {
            Element middleCell = util.getMiddlePanelCell(table);

            if(!util.hasImageChildPanelPart(middleCell))
            {
                List middleCellChildren = middleCell.removeContent();

                Element panelParent = (Element) table.getParent();

                Element newChildParent = new Element("div");

                panelParent.addContent(newChildParent);

                // offset the moved contents over the panel
                newChildParent.setAttribute("style", "top: 20; left: 20;");

                newChildParent.addContent(middleCellChildren);

                Element newImageChild = new Element("img");

                String panelParentStyle = panelParent.getAttributeValue("style");

                String height = null;

                String width = null;

                if(panelParentStyle != null)
                {
                    Map styleComponents = StyleUtilities.parsePropertyString(panelParentStyle);

                    if(styleComponents.containsKey("height"))
                    {
                        height = (String) styleComponents.get("height");
                    }

                    if(styleComponents.containsKey("width"))
                    {
                        width = (String) styleComponents.get("width");
                    }
                }

                if(height == null)
                {
                    height = "160";
                }

                if(width == null)
                {
                    width = "260";
                }

                newImageChild.setAttribute("src", "../../../_common/lvl5/includes/symbols/common/pnl_blank.gif");

                newImageChild.setAttribute("height", height);

                newImageChild.setAttribute("width", width);

                middleCell.addContent(newImageChild);
            }
        }
    }

    /**
     * A second call for the same table returns the cached Layout without rebuilding it.
     */
    private Layout registerTable(Element table)
    {
        if(!layouts.keySet().contains(table))
        {
            layouts.put(table, Layout.getInstance(table, this));
        }
        return (Layout) layouts.get(table);
    }

}
