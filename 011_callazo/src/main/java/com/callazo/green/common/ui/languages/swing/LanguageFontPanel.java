/*
 * Builds a Swing panel with a four-column table that has one row per LanguageFontRelation, where
 * the user picks the default locale in a radio-style column and a font and size for each locale.
 * preDisplay builds the UI once and loads the rows and the default locale from Interaction.
 * postDisplay commits any open edit, saves column widths to Preferences and, when asked, writes
 * the relations back and stores the chosen locale. Each column's renderer, editor, title and width
 * come from a LanguageColumnInfo in columnInfoList, looked up by model column. Model.currentLocale
 * is shared state: the radio renderer reads it and the radio editor writes it.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel holding a table of the available locales.
 * <ul>
 * <li>A radio column selects the default locale</li>
 * <li>Combo boxes select the font and font size used for each locale</li>
 * </ul>
 */
public class LanguageFontPanel implements InternationalizationObserver {
    /**
     * Guards setupUI so that repeated preDisplay calls do not rebuild the table or add a second
     * scroll pane; later calls only reload the data and the locale.
     */
    private boolean hasInitialized = false;
    private LanguageFontRelations languageFontRelations;
    private JPanel mainPanel;
    private Table table;
    private Model model;

    private Interaction interaction;
    private HeaderRenderer headerRenderer;

    /**
     * The list position equals the model column index: createInternalColumn adds ids 0 to 3 in
     * order, and addColumns uses the list position as the model index. Every Table lookup relies
     * on this.
     */
    private List columnInfoList = new ArrayList();

    public LanguageFontPanel(Interaction interaction) {
        this.interaction = interaction;
        mainPanel = new JPanel();
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Must run before postDisplay or getDefaultLocale, because table and model stay null until
     * setupUI. setupUI comes first because it creates the model that setData fills.
     */
    public void preDisplay(LanguageFontRelations languageFontRelations, LanguageInfo applicationLanguageInfo) {
        this.languageFontRelations = languageFontRelations;

        setupUI(applicationLanguageInfo);
        model.setData(languageFontRelations);
        // Read by ApplicationRenderer on every paint. It must be non-null before the table paints,
        // because that renderer calls equals on it.
        model.currentLocale = interaction.getDefaultLocale();
    }

    public void postDisplay(boolean saveSettings) {
        // Stopping an active editor pushes its pending combo box choice through Model.setValueAt,
        // so that choice is included in what is saved below.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }

        // Column widths are saved even when saveSettings is false.
        table.saveColumnPositions();

        if (saveSettings) {
            // model.languages is the array taken from getLanguageFontRelations, and edits changed
            // its elements in place through setFont, so the edited array is passed back here.
            languageFontRelations.setLanguageFontRelations(model.languages);
            languageFontRelations.storeLanguageFontProperties();
            interaction.setDefaultLocale(model.currentLocale);
        }
    }

    private void setupUI(LanguageInfo applicationLanguageInfo) {
        if (hasInitialized) {
            return;
        }
        hasInitialized = true;

        setupTable(applicationLanguageInfo);

        // Add the table to a scroll pane
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JScrollPane
                scroll = new JScrollPane(table);
        mainPanel.add(scroll, BorderLayout.CENTER);

        // Runs after table is assigned, so it passes the null check in languageInfoChanged and
        // sets the titles, fonts and row height for the first time.
        languageInfoChanged(applicationLanguageInfo);
    }

    private void setupTable(LanguageInfo applicationLanguageInfo) {
        // Create an instance of the data model
        model = new Model();
        // model is assigned first because the Table constructor reads the outer model field. The
        // model reports zero columns, so JTable creates none by itself, and initializeColumns adds
        // them.
        table = new Table(model, languageFontRelations);
        initializeColumns(applicationLanguageInfo);
    }

    /**
     * Ids run 0, 1, 2, 3 (the last call does not increment), and they must match the cases in
     * Model.setValueAt: 2 is the font and 3 is the size.
     */
    private void initializeColumns(LanguageInfo applicationLanguageInfo) {
        int index = 0;

        headerRenderer = new HeaderRenderer();
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        createInternalColumn("common-application-column-name", index++, new ApplicationRenderer(applicationLanguageInfo), new ApplicationEditor(applicationLanguageInfo), 60, prefs);
        // A null editor makes Table.isCellEditable return false, so the locale column is
        // read-only.
        createInternalColumn("common-locale-column-name", index++, new LocaleRenderer(), null, 60, prefs);
        createInternalColumn("common-font-column-name", index++, new FontRenderer(), new FontEditor(languageFontRelations), 200, prefs);
        createInternalColumn("common-font-size-column-name", index, new FontSizeRenderer(), new FontSizeEditor(), 100, prefs);

        model.addColumns(columnInfoList);
    }

    private void createInternalColumn(String resourceKey, int id, TableCellRenderer renderer, TableCellEditor editor, int defaultWidth, Preferences prefs) {
        // For example, the font column reads key "column-2" and falls back to 200 when no width
        // has been stored. Table.saveColumnPositions writes the same keys under the same package
        // node.
        int width = prefs.getInt("column-" + id, defaultWidth);

        LanguageColumnInfo languageColumnInfo = new LanguageColumnInfo(resourceKey, id, renderer, editor, headerRenderer, width);
        columnInfoList.add(languageColumnInfo);
    }

    /**
     * Does nothing before setupUI has created the table. After that it updates the header font,
     * then each column's name, renderer and editor, then the row height.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        if (table == null) {
            return;
        }

        headerRenderer.languageInfoChanged(languageInfo);
        for (Iterator iterator = columnInfoList.iterator(); iterator.hasNext();) {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) iterator.next();
            languageColumnInfo.languageInfoChanged(languageInfo);
        }

        table.languageInfoChanged(languageInfo);
    }

    public Locale getDefaultLocale() {
        return model.currentLocale;
    }

    /**
     * Custom table class
     */
    private class Table extends JTable implements InternationalizationObserver {
        public Table(Model dataModel, LanguageFontRelations languageFontRelations) {
            super(dataModel);
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            // Loops over model.getColumnCount(), which returns columnCount; nothing in this class
            // changes that field from 0. Header renderers are set on each column in
            // Model.addColumns.
            for (int index = 0; index < model.getColumnCount(); index++) {
                TableColumn column = getColumnModel().getColumn(index);
                column.setHeaderRenderer(headerRenderer);
            }
        }

        /**
         * Renderers, editors and titles are looked up in columnInfoList by model column index, so
         * they move with their column when the user reorders the columns.
         */
        public TableCellRenderer getCellRenderer(int row, int column) {
            // convertColumnIndexToModel maps the view position to the model index, which is also
            // the index into columnInfoList.
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(column));
            return languageColumnInfo.getRenderer();
        }

        public TableCellEditor getCellEditor(int row, int column) {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(column));
            return languageColumnInfo.getEditor();
        }

        public boolean isCellEditable(int row, int column) {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(column));
            // Columns 0, 2 and 3 have editors and are editable; column 1 has none.
            return (languageColumnInfo.getEditor() != null);
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            Font font = languageInfo.getFont();
            // Measures a sample string that has tall and descending glyphs. For example, bounds
            // 15.6 high give (int) 15 + 2 = 17; a small font giving 9 + 2 = 11 is raised to the 14
            // minimum.
            final Rectangle2D rect = font.getStringBounds("qpg,[WMl1f", new FontRenderContext(null, false, false));
            int height = (int) rect.getHeight() + 2;

            height = Math.max(height, 14);
            setRowHeight(height);
        }

        public String getColumnName(int column) {
            // HeaderRenderer calls this with a view index, so the title stays with its column
            // after the columns are dragged.
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(column));
            return languageColumnInfo.getName();
        }

        /**
         * Widths are stored under the model index, which is the id createInternalColumn reads back,
         * so a reordered column still saves its width under its own key.
         */
        public void saveColumnPositions() {
            // getClass() here is Table, but userNodeForPackage uses only the package, so this is
            // the same node initializeColumns reads from.
            Preferences prefs = Preferences.userNodeForPackage(getClass());

            for (int index = 0; index < getColumnCount(); index++) {
                TableColumn column = getColumnModel().getColumn(index);
                prefs.putInt("column-" + column.getModelIndex(), column.getWidth());
            }
        }
    }


    /**
     * Custom model class
     */
    private class Model extends AbstractTableModel {
        /**
         * The row objects. setValueAt replaces fonts on these same objects, and postDisplay passes
         * the array back.
         */
        private LanguageFontRelation[] languages;
        private Locale currentLocale;
        /**
         * Nothing in this class changes this from 0, so the table's columns come only from
         * addColumns on the column model.
         */
        private int columnCount = 0;

        public Model() {
        }

        public void setData(LanguageFontRelations languageFontRelations) {
            languages = languageFontRelations.getLanguageFontRelations();
        }

        /**
         * Reads the outer table field, so it must run after setupTable assigns it. Names are still
         * null here; the visible titles come from HeaderRenderer through getColumnName.
         */
        private void addColumns(List columnInfoList) {
            TableColumnModel columnModel = table.getColumnModel();

            for (int index = 0; index < columnInfoList.size(); index++) {
                LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(index);
                TableColumn tableColumn = new TableColumn(index, languageColumnInfo.getWidth(), languageColumnInfo.getRenderer(), languageColumnInfo.getEditor());
                columnModel.addColumn(tableColumn);
                tableColumn.setHeaderValue(languageColumnInfo.getName());
                if (languageColumnInfo.getHeaderRenderer() != null) {
                    tableColumn.setHeaderRenderer(languageColumnInfo.getHeaderRenderer());
                }
            }
        }

        public void preDisplay() {
            currentLocale = interaction.getDefaultLocale();
        }

        public int getColumnCount() {
            return columnCount;
        }

        public int getRowCount() {
            if (languages == null) {
                return 0;
            }
            return languages.length;
        }

        /**
         * Every column gets the whole LanguageFontRelation for the row, and each renderer or
         * editor picks the part it shows.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (languages == null) {
                return null;
            }
            return languages[rowIndex];
        }

        /**
         * JTable passes the model column index. Column 0 receives Boolean.TRUE from
         * ApplicationEditor and matches no case, because that editor sets the locale itself.
         */
        public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
            LanguageFontRelation languageFontRelation = languages[rowIndex];

            switch (columnIndex) {
                case 2:
                    // The float cast picks deriveFont(float size) rather than deriveFont(int
                    // style). A chosen face takes the row's current size, so Serif chosen for a 12
                    // pt row becomes Serif 12.
                    Font newFont = ((Font) newValue).deriveFont((float) languageFontRelation.getFont().getSize());
                    languageFontRelation.setFont(newFont);
                    break;
                case 3:
                    // Widening the Integer to float again picks the size overload, so choosing 16
                    // keeps the face and style and gives a 16 pt font.
                    float newSize = ((Integer) newValue).intValue();
                    newFont = languageFontRelation.getFont().deriveFont(newSize);
                    languageFontRelation.setFont(newFont);
                    break;
            }
        }
    }

    private class LocaleRenderer implements TableCellRenderer, InternationalizationObserver {
        private JLabel label = new JLabel();

        public LocaleRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;

            // getDisplayName() names the locale in the JVM default locale, not in the
            // application's LanguageInfo.
            label.setText(languageFontRelation.getLocale().getDisplayName());

            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            label.setFont(languageInfo.getFont());
        }
    }

    /**
     * Draws a radio-style icon: the set image on the row whose locale equals Model.currentLocale
     * and the clear image on every other row.
     */
    private class ApplicationRenderer implements TableCellRenderer, InternationalizationObserver {
        private JLabel label;
        private ImageIcon setIcon;
        private ImageIcon clearIcon;

        public ApplicationRenderer(LanguageInfo languageInfo) {
            label = new JLabel();
            label.setBackground(NOT_FOCUSED_BACKGROUND_COLOR);
            label.setHorizontalAlignment(JLabel.CENTER);
            label.setBorder(NOT_FOCUSED_RENDERER_BORDER);

            loadImages(languageInfo);
        }

        private void loadImages(LanguageInfo languageInfo) {
            setIcon = languageInfo.getImageIcon("common-radio-set.gif");
            clearIcon = languageInfo.getImageIcon("common-radio-clear.gif");
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;

            if (model.currentLocale.equals(languageFontRelation.getLocale())) {
                label.setIcon(setIcon);
            } else {
                label.setIcon(clearIcon);
            }

            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            // Reloads both icons, so they can follow the language's image resources.
            loadImages(languageInfo);
        }
    }

    private class FontRenderer implements TableCellRenderer, InternationalizationObserver {
        private JLabel label;

        public FontRenderer() {
            label = new JLabel();
            label.setBorder(NOT_FOCUSED_RENDERER_BORDER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;

            label.setText(languageFontRelation.getFont().getName());

            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            label.setFont(languageInfo.getFont());
        }
    }

    private class FontSizeRenderer implements TableCellRenderer, InternationalizationObserver {
        private JLabel label;

        public FontSizeRenderer() {
            label = new JLabel();
            label.setBorder(NOT_FOCUSED_RENDERER_BORDER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;

            label.setText(Integer.toString(languageFontRelation.getFont().getSize()));

            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            label.setFont(languageInfo.getFont());
        }
    }


    /**
     * These constants are read from UIManager once, when the class is initialized, so they reflect
     * the look and feel active at that moment.
     */
    public static final Color TABLE_TEXT_FOREGROUND_COLOR = UIManager.getColor("Table.textForeground");
    public static final Color NOT_FOCUSED_BACKGROUND_COLOR = UIManager.getColor("Table.background");

    private static final Border FOCUS_BORDER_BASIC = UIManager.getBorder("Table.focusCellHighlightBorder");
    private static final Border NOT_FOCUSED_RENDERER_BORDER = BorderFactory.createEmptyBorder(2, 2, 1, 2);
    /**
     * Wraps the table focus highlight around 1 pixel of padding on the left and right, for the
     * combo box editors.
     */
    private static final Border FOCUSED_EDITOR_BORDER_WITH_BUFFER =
            BorderFactory.createCompoundBorder(
                    FOCUS_BORDER_BASIC,
                    BorderFactory.createEmptyBorder(0, 1, 0, 1));


    /**
     * Sets firingStateChange to true only while item state events are being fired, so
     * FontListRenderer can tell when it is called from inside a selection change.
     */
    private class FontComboBox extends JComboBox {
        private boolean firingStateChange;

        public boolean isFiringStateChange() {
            return firingStateChange;
        }

        public FontComboBox(Vector<Font> items) {
            super(items);
        }


        protected void fireItemStateChanged(ItemEvent e) {
            firingStateChange = true;
            super.fireItemStateChanged(e);
            firingStateChange = false;
        }
    }

    private class FontEditor extends AbstractCellEditor implements TableCellEditor, InternationalizationObserver {
        private FontComboBox comboBox;
        private FontListRenderer fontListRenderer;

        public FontEditor(final LanguageFontRelations languageFontRelations) {
            // The combo box list is a Vector copy of the fonts that
            // LanguageFontRelations.getFonts() returns.
            comboBox = new FontComboBox(new Vector<Font>(LanguageFontRelations.getFonts()));
            fontListRenderer = new FontListRenderer(comboBox);

            comboBox.setBorder(FOCUSED_EDITOR_BORDER_WITH_BUFFER);
            comboBox.setRenderer(fontListRenderer);
            comboBox.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuCanceled(PopupMenuEvent e) {
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // Turns font samples on when the popup opens; stopCellEditing turns them off
                    // again.
                    fontListRenderer.canShowFontSample = true;
                }
            });
        }

        public Object getCellEditorValue() {
            return comboBox.getSelectedItem();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // Starts the combo box on the row's current font, and its selection becomes the Font
            // passed to Model.setValueAt column 2.
            comboBox.setSelectedItem(languageFontRelation.getFont());
            return comboBox;
        }

        public boolean stopCellEditing() {
            // Turning samples off before editing stops means later renders of the closed box show
            // only the font name.
            fontListRenderer.canShowFontSample = false;
            return super.stopCellEditing();
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            comboBox.setFont(languageInfo.getFont());
            fontListRenderer.languageInfoChanged(languageInfo);
        }
    }


    private class FontListRenderer implements ListCellRenderer, InternationalizationObserver {
        private JLabel nameLabel;
        private JLabel sampleLabel;
        private JPanel panel;
        private static final String SAMPLE_TEXT = "(ABC123abc!@#)";
        private boolean canShowFontSample = false;
        private FontComboBox fontComboBox;

        public FontListRenderer(FontComboBox fontComboBox) {
            this.fontComboBox = fontComboBox;
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            nameLabel = new JLabel();
            sampleLabel = new JLabel();

            panel.setOpaque(true);
            panel.add(nameLabel);
            panel.add(Box.createHorizontalStrut(5));
            panel.add(sampleLabel);

            sampleLabel.setText("");
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Font font = (Font) value;

            nameLabel.setText(font.getName());

            // The sample string, in the item's own font, appears only while samples are on and no
            // item state event is being fired; in every other case the sample label is blank.
            if (canShowFontSample) {
                if (!fontComboBox.isFiringStateChange()) {
                    sampleLabel.setText(SAMPLE_TEXT);
                    sampleLabel.setFont(font);
                } else {
                    sampleLabel.setText("");
                }
            } else {
                sampleLabel.setText("");
            }

            // Both labels and the panel copy the list's selection colours, so the whole row
            // highlights as one.
            if (isSelected) {
                panel.setBackground(list.getSelectionBackground());

                nameLabel.setBackground(list.getSelectionBackground());
                nameLabel.setForeground(list.getSelectionForeground());

                sampleLabel.setBackground(list.getSelectionBackground());
                sampleLabel.setForeground(list.getSelectionForeground());
            } else {
                panel.setBackground(list.getBackground());

                nameLabel.setBackground(list.getBackground());
                nameLabel.setForeground(list.getForeground());

                sampleLabel.setBackground(list.getBackground());
                sampleLabel.setForeground(list.getForeground());
            }

            // The label text and sample font can change the preferred widths, so the BoxLayout is
            // laid out again.
            panel.revalidate();
            return panel;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            nameLabel.setFont(languageInfo.getFont());
        }
    }

    /**
     * Provide a font size editor
     */

    private class FontSizeEditor extends AbstractCellEditor implements TableCellEditor, InternationalizationObserver {
        /**
         * Offers the fixed sizes 8 to 22 in steps of 2, as Integer items that Model.setValueAt
         * column 3 turns into a float size.
         */
        private JComboBox comboBox = new JComboBox();

        public FontSizeEditor() {
            comboBox.setBorder(FOCUSED_EDITOR_BORDER_WITH_BUFFER);
            comboBox.addItem(new Integer(8));
            comboBox.addItem(new Integer(10));
            comboBox.addItem(new Integer(12));
            comboBox.addItem(new Integer(14));
            comboBox.addItem(new Integer(16));
            comboBox.addItem(new Integer(18));
            comboBox.addItem(new Integer(20));
            comboBox.addItem(new Integer(22));
        }

        public Object getCellEditorValue() {
            return comboBox.getSelectedItem();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // A new Integer equal by value to a list item selects that item, so a 12 pt font
            // selects the 12 entry.
            comboBox.setSelectedItem(new Integer(languageFontRelation.getFont().getSize()));
            return comboBox;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            comboBox.setFont(languageInfo.getFont());
        }
    }

    /**
     * Turns a click into a radio choice. Starting the edit sets Model.currentLocale to the clicked
     * row, ends the edit at once and repaints, so every radio cell redraws against the new locale.
     */
    private class ApplicationEditor extends AbstractCellEditor implements TableCellEditor, InternationalizationObserver {
        private JLabel label = new JLabel();

        public ApplicationEditor(LanguageInfo languageInfo) {
            label.setBackground(NOT_FOCUSED_BACKGROUND_COLOR);
            label.setHorizontalAlignment(JLabel.CENTER);

            loadImages(languageInfo);
        }

        private void loadImages(LanguageInfo languageInfo) {
            label.setIcon(languageInfo.getImageIcon("common-radio-set.gif"));
        }

        public Object getCellEditorValue() {
            // The returned value is not used, because Model.setValueAt has no case for column 0.
            return Boolean.TRUE;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // The locale is set before stopCellEditing, so the value is already in place when the
            // edit ends and the table repaints.
            model.currentLocale = languageFontRelation.getLocale();
            stopCellEditing();
            table.repaint();
            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            loadImages(languageInfo);
        }
    }

    public class HeaderRenderer implements TableCellRenderer, InternationalizationObserver {
        /**
         * One shared label serves all headers; its text is read from table.getColumnName on every
         * call, so it always shows the current language's names.
         */
        private JLabel label = new JLabel();

        public HeaderRenderer() {
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            label.setFont(label.getFont().deriveFont(Font.PLAIN));
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            String name = table.getColumnName(column);
            label.setText(name);
            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo) {
            label.setFont(languageInfo.getFont());
        }
    }

    /**
     * The caller supplies the default locale read in preDisplay and receives the chosen one in
     * postDisplay when settings are saved.
     */
    public interface Interaction {
        public Locale getDefaultLocale();

        public void setDefaultLocale(Locale locale);
    }
}
