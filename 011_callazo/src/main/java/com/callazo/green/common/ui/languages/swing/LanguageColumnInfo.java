/*
 * Holds one table column's settings: a resource key, a model id, a cell renderer, an optional
 * editor, a header renderer and a width. The display name stays null until languageInfoChanged
 * looks the key up in a LanguageInfo and passes the same change on to the renderer and editor.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Provide information about a particular column in the table
 *
 */
public class LanguageColumnInfo implements InternationalizationObserver {
    private String resourceKey;
    /**
     * Null until the first languageInfoChanged call, so getName returns null for a freshly built
     * column.
     */
    private String name;
    private int id;
    private TableCellRenderer renderer;
    private TableCellEditor editor;
    private TableCellRenderer headerRenderer;
    private int width;

    public LanguageColumnInfo(String resourceKey, int id, TableCellRenderer renderer, TableCellEditor editor, TableCellRenderer headerRenderer, int width) {
        this.headerRenderer = headerRenderer;
        this.resourceKey = resourceKey;
        this.id = id;
        this.renderer = renderer;
        this.editor = editor;
        this.width = width;
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.name = languageInfo.getText(resourceKey);
        // A renderer or editor that is not null is cast to InternationalizationObserver, so it
        // must implement that interface or a ClassCastException is thrown; the header renderer is
        // not updated here.
        if(renderer != null) {
            ((InternationalizationObserver) renderer).languageInfoChanged(languageInfo);
        }
        if(editor != null) {
            ((InternationalizationObserver) editor).languageInfoChanged(languageInfo);
        }
    }

    public TableCellEditor getEditor() {
        return editor;
    }

    public TableCellRenderer getHeaderRenderer() {
        return headerRenderer;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

    public int getWidth() {
        return width;
    };

    public String getResourceKey() {
        return resourceKey;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
