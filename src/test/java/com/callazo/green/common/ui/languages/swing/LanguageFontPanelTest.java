package com.callazo.green.common.ui.languages.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.util.Locale;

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
}
