/*
 * Describes one table column: a resource key for its display name, an integer id, a cell renderer
 * and editor, a header renderer and a width. languageInfoChanged resolves the name and forwards
 * the language to the renderer and editor. getName returns null until that first call, because the
 * constructor does not resolve the name.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class LanguageColumnInfo implements InternationalizationObserver
{
    private String resourceKey;
    private String name;
    private int    id;
    private TableCellRenderer renderer;
    private TableCellEditor   editor;
    private TableCellRenderer headerRenderer;
    private int width;

    public LanguageColumnInfo(String resourceKey, int id, TableCellRenderer renderer, TableCellEditor editor, TableCellRenderer headerRenderer, int width)
    {
        this.headerRenderer = headerRenderer;
        this.resourceKey = resourceKey;
        this.id = id;
        this.renderer = renderer;
        this.editor = editor;
        this.width = width;
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        name = languageInfo.getText(resourceKey);
        // A non-null renderer or editor must also implement InternationalizationObserver, or the
        // cast throws ClassCastException. The header renderer is not passed the new language.
        if (renderer != null)
        {
            ((InternationalizationObserver)renderer).languageInfoChanged(languageInfo);
        }
        if (editor != null)
        {
            ((InternationalizationObserver)editor).languageInfoChanged(languageInfo);
        }
    }

    public TableCellEditor getEditor()
    {
        return editor;
    }

    public TableCellRenderer getHeaderRenderer()
    {
        return headerRenderer;
    }

    public TableCellRenderer getRenderer()
    {
        return renderer;
    }

    public int getWidth()
    {
        return width;
    }

    public String getResourceKey()
    {
        return resourceKey;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
