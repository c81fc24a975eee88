package com.callazo.green.common.ui.languages.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLordInstance;

public class LanguageFontPanelTest {
    @Test
    public void editingAMovedFontColumnLeavesTheApplicationLanguageAlone() {
        Font font = new Font("Dialog", Font.PLAIN, 12);
        LanguageFontRelation english = new LanguageFontRelation(font, Locale.ENGLISH);
        LanguageFontRelation french = new LanguageFontRelation(font, Locale.FRENCH);
        LanguageFontPanel panel = new LanguageFontPanel(new LanguageFontPanel.Interaction() {
            public Locale getDefaultLocale() {
                return Locale.ENGLISH;
            }

            public void setDefaultLocale(Locale locale) {
            }
        });
        panel.preDisplay(new LanguageFontRelations(new LanguageFontRelation[] {english, french}),
                new LanguageInfo(new ResourceLordInstance(), english));
        JTable table = (JTable) ((JScrollPane) panel.getMainPanel().getComponent(0)).getViewport().getView();

        // the user drags the font column header to the front
        table.moveColumn(2, 0);
        int frenchRow = table.getValueAt(0, 0) == french ? 0 : 1;
        table.editCellAt(frenchRow, 0);

        assertEquals(Locale.ENGLISH, panel.getDefaultLocale());
    }

    @Test
    public void aMovedColumnsWidthIsSavedUnderItsOwnKey() {
        Preferences prefs = Preferences.userNodeForPackage(LanguageFontPanel.class);
        String[] savedWidths = new String[4];
        for (int id = 0; id < 4; id++) {
            savedWidths[id] = prefs.get("column-" + id, null);
        }
        Font font = new Font("Dialog", Font.PLAIN, 12);
        LanguageFontRelation english = new LanguageFontRelation(font, Locale.ENGLISH);
        LanguageFontPanel panel = new LanguageFontPanel(new LanguageFontPanel.Interaction() {
            public Locale getDefaultLocale() {
                return Locale.ENGLISH;
            }

            public void setDefaultLocale(Locale locale) {
            }
        });
        panel.preDisplay(new LanguageFontRelations(new LanguageFontRelation[] {english}),
                new LanguageInfo(new ResourceLordInstance(), english));
        JTable table = (JTable) ((JScrollPane) panel.getMainPanel().getComponent(0)).getViewport().getView();
        try {
            // the user drags the font column to the front and widens it
            table.moveColumn(2, 0);
            table.getColumnModel().getColumn(0).setWidth(234);

            panel.postDisplay(false);

            assertEquals(234, prefs.getInt("column-2", -1));
        } finally {
            for (int id = 0; id < 4; id++) {
                if (savedWidths[id] == null) {
                    prefs.remove("column-" + id);
                } else {
                    prefs.put("column-" + id, savedWidths[id]);
                }
            }
        }
    }
}
