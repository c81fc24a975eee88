/*
 * Builds a Swing table that lists each language-font pairing in four columns: a radio-style marker
 * for the application's chosen locale, the locale's display name, the font face and the font size.
 * preDisplay must run first, because it builds the table once, loads the pairings into the model
 * and reads the current default locale from the Interaction callback. Every cell in a row receives
 * the whole LanguageFontRelation, and each column's renderer or editor picks the field it shows;
 * the font and size editors write back through the model's setValueAt. postDisplay finishes any
 * edit, stores column widths in user preferences and, when asked, saves the pairings and the
 * chosen locale.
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

public class LanguageFontPanel implements InternationalizationObserver
{
    /**
     * Guards setupUI so the components and column list are built only once, even when preDisplay
     * is called repeatedly.
     */
    private boolean hasInitialized = false;
    /**
     * Set by preDisplay before setupUI runs, because the font editor reads its font list from this
     * object during column setup.
     */
    private LanguageFontRelations languageFontRelations;
    private JPanel mainPanel;
    private Table table;
    private Model model;
    private Interaction interaction;
    private HeaderRenderer headerRenderer;

    /** used as a holding container durring initialization **/
    private List columnInfoList = new ArrayList();

    /**
     * Looked up from the current look and feel when the class loads; UIManager returns null if the
     * key is not defined.
     */
    public static final Color TABLE_TEXT_FOREGROUND_COLOR =
            UIManager.getColor("Table.textForeground");
    public static final Color NOT_FOCUSED_BACKGROUND_COLOR =
            UIManager.getColor("Table.background");

    /**
     * Focus border of the look and feel, wrapped by FOCUSED_EDITOR_BORDER_WITH_BUFFER so the combo
     * box editors show the same frame as a focused table cell.
     */
    private static final Border FOCUS_BORDER_BASIC =
            UIManager.getBorder("Table.focusCellHighlightBorder");

    /**
     * Insets are top 2, left 2, bottom 1, right 2, giving renderer labels a small gap from the
     * cell edges.
     */
    private static final Border NOT_FOCUSED_RENDERER_BORDER =
            BorderFactory.createEmptyBorder(2,2,1,2);

    /**
     * Adds one pixel of space on the left and right inside the focus border so combo box text does
     * not touch the frame.
     */
    private static final Border FOCUSED_EDITOR_BORDER_WITH_BUFFER =
            BorderFactory.createCompoundBorder(FOCUS_BORDER_BASIC, BorderFactory.createEmptyBorder(0,1,0,1));

    /**
     * Callback through which the panel reads the default locale when shown and writes the chosen
     * one back when settings are saved.
     */
    public interface Interaction
    {
        Locale getDefaultLocale();
        void setDefaultLocale(Locale locale);
    }

    /**
     * Only stores the callback and creates an empty panel; the table and its columns are built on
     * the first preDisplay call.
     */
    public LanguageFontPanel(Interaction interaction)
    {
        this.interaction = interaction;
        mainPanel = new JPanel();
    }

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    /**
     * Order matters: the relations field is set before setupUI because the font editor built there
     * lists its fonts, and setData follows setupUI because the model is created there. On later
     * calls setupUI does nothing, but the rows and current locale are reloaded each time.
     */
    public void preDisplay(LanguageFontRelations languageFontRelations, LanguageInfo applicationLanguageInfo)
    {
        this.languageFontRelations = languageFontRelations;
        setupUI(applicationLanguageInfo);
        model.setData(languageFontRelations);
        model.currentLocale = interaction.getDefaultLocale();
    }

    /**
     * Expects preDisplay to have run, since the table is created there. Stopping the active editor
     * first pushes a pending font or size choice into the model through setValueAt before anything
     * is saved. Column widths are stored whether or not saveSettings is true.
     */
    public void postDisplay(boolean saveSettings)
    {
        //finish editing cells
        if (table.getCellEditor() != null)
            table.getCellEditor().stopCellEditing();

        table.saveColumnPositions();
        if (saveSettings)
        {
            // Writes the model's row array, with any font edits, back to the relations object and
            // persists it; the locale chosen through the application column goes to the callback.
            languageFontRelations.setLanguageFontRelations(model.languages);
            languageFontRelations.storeLanguageFontProperties();
            interaction.setDefaultLocale(model.currentLocale);
        }
    }

    /**
     * Creates and initializes the UI componentes.  If setupUI has
     * already been called, method returns with no action.
     *
     * Note that this method never gets called until it is absolutely
     * needed.
     */
    private void setupUI(LanguageInfo applicationLanguageInfo)
    {
        if (hasInitialized) return;
        hasInitialized = true;

        setupTable(applicationLanguageInfo);
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // create scrollable view for table
        JScrollPane scroll = new JScrollPane(table);
        mainPanel.add(scroll, BorderLayout.CENTER);

        // Applies the application language right away so header text, fonts, icons and row height
        // are correct on first display.
        languageInfoChanged(applicationLanguageInfo);
    }

    /**
     * Called from setupUI
     */
    private void setupTable(LanguageInfo applicationLanguageInfo)
    {
        // The model must exist before the Table is built, since the Table constructor reads the
        // panel's model field.
        model = new Model();
        table = new Table(model, languageFontRelations);
        // Columns are added after the table exists, because Model.addColumns puts them into the
        // table's column model.
        initializeColumns(applicationLanguageInfo);
    }

    /**
     * Called from setupTable
     */
    private void initializeColumns(LanguageInfo applicationLanguageInfo)
    {
        // One header renderer is shared by all columns and handed to each LanguageColumnInfo.
        headerRenderer = new HeaderRenderer();
        // i is the id of each column; it runs 0 to 3 in creation order, which is also each entry's
        // position in columnInfoList.
        int i = 0;
        // Same package node that saveColumnPositions writes, so widths stored on close are read
        // back here.
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        /* application column */
        createInternalColumn("common-application-column-name", i++,
                new ApplicationRenderer(applicationLanguageInfo),
                new ApplicationEditor(applicationLanguageInfo),
                60,
                prefs);

        /* locale column */
        createInternalColumn("common-locale-column-name", i++,
                new LocaleRenderer(),
                null,
                60,
                prefs);

        /* font column */
        createInternalColumn("common-font-column-name", i++,
                new FontRenderer(),
                new FontEditor(languageFontRelations),
                200,
                prefs);

        /* fontsize column */
        createInternalColumn("common-font-size-column-name", i,
                new FontSizeRenderer(),
                new FontSizeEditor(),
                100,
                prefs);

        // Turns the collected entries into TableColumns; columnInfoList is kept afterwards for the
        // Table's per-cell lookups and for languageInfoChanged.
        model.addColumns(columnInfoList);
    }

    /**
     * Appends the column's entry to columnInfoList, so call order fixes its list position, which
     * the Table's lookups treat as the model index; id is expected to equal that position. Width
     * comes from preference key "column-" plus id: with no saved value the font column (id 2) gets
     * 200, and after a save it gets whatever was stored under "column-2".
     */
    private void createInternalColumn(String resourceKey,
                                      int id,
                                      TableCellRenderer renderer,
                                      TableCellEditor editor,
                                      int defaultWidth,
                                      Preferences prefs)
    {
            int width = prefs.getInt("column-" + id, defaultWidth);
            LanguageColumnInfo languageColumnInfo =
                    new LanguageColumnInfo(resourceKey,
                                            id,
                                            renderer,
                                            editor,
                                            headerRenderer,
                                            width);
            columnInfoList.add(languageColumnInfo);
    }

    /**
     * Does nothing until setupUI has built the table, since the header renderer and column entries
     * do not exist before then. Each column entry receives the new language info, then the table
     * recomputes its row height.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        if (table == null)
            return;

        headerRenderer.languageInfoChanged(languageInfo);

        Iterator iterator = columnInfoList.iterator();
        while (iterator.hasNext())
        {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) iterator.next();
            languageColumnInfo.languageInfoChanged(languageInfo);
        }

        table.languageInfoChanged(languageInfo);
    }

    /**
     * Returns the locale picked in the application column, which can differ from the callback's
     * value until postDisplay saves it; model is null before the first preDisplay.
     */
    public Locale getDefaultLocale()
    {
        return model.currentLocale;
    }

    //--------------------------------------------------------------------
    //                          LanguageFontPanel members

    /**
     * Main language table
     */
    private class Table extends JTable implements InternationalizationObserver
    {
        /**
         * Auto resize is off so columns keep the widths read from preferences and the table
         * scrolls horizontally instead of squeezing them.
         */
        public Table(Model model, LanguageFontRelations languageFontRelations)
        {
            super(model);
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            for (int i = 0; i < LanguageFontPanel.this.model.getColumnCount(); i++)
            {
                TableColumn column = getColumnModel().getColumn(i);
                column.setHeaderRenderer(headerRenderer);
            }

        }

        /**
         * Picks the renderer by model index so it follows a column the user drags elsewhere; if
         * the font column is dragged to view position 0, convertColumnIndexToModel(0) gives 2 and
         * the font renderer is used.
         */
        public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex)
        {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(columnIndex));
            return languageColumnInfo.getRenderer();
        }

        public TableCellEditor getCellEditor(int rowIndex, int columnIndex)
        {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(columnIndex));
            return languageColumnInfo.getEditor();
        }

        /**
         * A column is editable exactly when it has an editor, so the locale column, created with a
         * null editor, is read-only.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(columnIndex));
            return languageColumnInfo.getEditor() != null;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            // Row height follows the application font so each row fits its text.
            Font font = languageInfo.getFont();

            // The sample holds descending, bracket and tall characters, so its bounds cover most
            // of the font's vertical extent. A bounds height of 15.7 gives 15 + 2 = 17 pixels,
            // while 9.8 gives 11 and is raised to the 14 pixel minimum.
            Rectangle2D r2d = font.getStringBounds("qpg,[WMl1f", new FontRenderContext(null, false, false));
            int rowHeight = (int) r2d.getHeight() + 2;
            rowHeight = Math.max(rowHeight, 14); // minimum row height
            setRowHeight(rowHeight);
        }

        /**
         * Header text comes from the column's entry by model index, so it follows reordered
         * columns and changes after languageInfoChanged.
         */
        public String getColumnName(int col)
        {
            LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(convertColumnIndexToModel(col));
            return languageColumnInfo.getName();
        }

        /**
         * Writes keys "column-0" to "column-3" under the same package node that initializeColumns
         * reads. The key uses the model index, so a reordered column still saves its width under
         * its own id.
         */
        public void saveColumnPositions()
        {
            // Table lives in the same package as the outer class, so this resolves to the node
            // initializeColumns reads.
            Preferences prefs = Preferences.userNodeForPackage(getClass());

            // columns are added to the column model directly, so count them there
            for (int i = 0; i < getColumnCount(); i++)
            {
                TableColumn column = getColumnModel().getColumn(i);
                prefs.putInt("column-" + column.getModelIndex(), column.getWidth());
            }
        }

    }

    /**
     * Used by the table
     */
    private class Model extends AbstractTableModel
    {
        /**
         * Index i of this array is table row i, and every cell in that row receives the whole
         * element as its value.
         */
        private LanguageFontRelation[] languages;
        /**
         * Locale marked in the application column; read by ApplicationRenderer and replaced by
         * ApplicationEditor when a row is clicked.
         */
        private Locale currentLocale;
        private int columnCount = 0;

        public Model()
        {
        }

        /**
         * Should be called prior to the use of this form
         */
        public void setData(LanguageFontRelations languageFontRelations)
        {
            // Stores the array returned by the relations object; postDisplay hands this same array
            // back when saving.
            this.languages = languageFontRelations.getLanguageFontRelations();
        }

        /**
         * Creates one TableColumn per entry with the list position as model index, so entry i must
         * describe column i. Width, renderer and editor come from the entry, and a header renderer
         * is set only when the entry has one.
         */
        private void addColumns(List columnInfoList)
        {
            TableColumnModel columnModel = table.getColumnModel();
            for (int i = 0; i < columnInfoList.size(); i++)
            {
                LanguageColumnInfo languageColumnInfo = (LanguageColumnInfo) columnInfoList.get(i);
                TableColumn tableColumn = new TableColumn(i,
                                                           languageColumnInfo.getWidth(),
                                                           languageColumnInfo.getRenderer(),
                                                           languageColumnInfo.getEditor());
                columnModel.addColumn(tableColumn);
                tableColumn.setHeaderValue(languageColumnInfo.getName());
                if (languageColumnInfo.getHeaderRenderer() != null)
                    tableColumn.setHeaderRenderer(languageColumnInfo.getHeaderRenderer());
            }
        }

        /**
         * Should be called prior to pop up display of this form
         */
        public void preDisplay()
        {
            currentLocale = interaction.getDefaultLocale();
        }

        public int getColumnCount()
        {
            return columnCount;
        }

        public int getRowCount()
        {
            // Before setData the table is simply empty rather than failing.
            if (languages == null)
                return 0;

            return languages.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (languages == null)
                return null;

            // The column index is ignored: every cell gets the whole relation, and the column's
            // renderer or editor picks what to show.
            return languages[rowIndex];
        }

        /**
         * Called by the table when an editor stops, with the model column index. Only the font (2)
         * and size (3) columns change the relation; a value from the application column (0) has no
         * case here, since ApplicationEditor sets the locale itself.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            LanguageFontRelation languageFontRelation = languages[rowIndex];

            switch (columnIndex)
            {
                case 2:
                    // font column
                    Font newFont = ((Font) aValue).deriveFont((float) languageFontRelation.getFont().getSize());
                    languageFontRelation.setFont(newFont);
                    break;

                case 3:
                    // font-size column
                    float newSize = (float) ((Integer) aValue).intValue();
                    Font newSizedFont = languageFontRelation.getFont().deriveFont(newSize);
                    languageFontRelation.setFont(newSizedFont);
                    break;
            }

        }

    }

    /**
     * Used by the table
     */
    private class LocaleRenderer implements TableCellRenderer, InternationalizationObserver
    {
        /**
         * One label is reused for every cell this renderer paints, so each call must set its text.
         */
        private JLabel label;

        public LocaleRenderer()
        {
            label = new JLabel();
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // Shown in the JVM's default display locale, so Locale.FRANCE appears as "French
            // (France)" in an English environment.
            label.setText(languageFontRelation.getLocale().getDisplayName());
            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            // The label follows the application font.
            label.setFont(languageInfo.getFont());
        }

    }

    private class ApplicationRenderer implements TableCellRenderer, InternationalizationObserver
    {
        private JLabel label;
        /**
         * Icons for the selected and unselected marker; they are reloaded from the language info
         * whenever the language changes.
         */
        private ImageIcon setIcon;
        private ImageIcon clearIcon;

        public ApplicationRenderer(LanguageInfo languageInfo)
        {
            label = new JLabel();

            label.setBackground(NOT_FOCUSED_BACKGROUND_COLOR);
            label.setHorizontalAlignment(JLabel.CENTER);
            label.setBorder(NOT_FOCUSED_RENDERER_BORDER);
            loadImages(languageInfo);
        }

        private void loadImages(LanguageInfo languageInfo)
        {
            setIcon = languageInfo.getImageIcon("common-radio-set.gif");
            clearIcon = languageInfo.getImageIcon("common-radio-clear.gif");
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // A row shows the set icon when its locale equals model.currentLocale and the clear
            // icon otherwise; currentLocale must be non-null, since equals is called on it.
            if (model.currentLocale.equals(languageFontRelation.getLocale()))
                label.setIcon(setIcon);
            else
                label.setIcon(clearIcon);
            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            loadImages(languageInfo);
        }
    }


    private class FontRenderer implements TableCellRenderer, InternationalizationObserver
    {
        private JLabel label;

        public FontRenderer()
        {
            label = new JLabel();
            label.setBorder(NOT_FOCUSED_RENDERER_BORDER);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            label.setText(languageFontRelation.getFont().getName());
            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            label.setFont(languageInfo.getFont());
        }
    }

    private class FontSizeRenderer implements TableCellRenderer, InternationalizationObserver
    {
        private JLabel label;

        public FontSizeRenderer()
        {
            label = new JLabel();
            label.setBorder(NOT_FOCUSED_RENDERER_BORDER);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            label.setText(Integer.toString(languageFontRelation.getFont().getSize()));
            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            label.setFont(languageInfo.getFont());
        }
    }

    /**
     * Combo box that reports, through isFiringStateChange, whether it is in the middle of sending
     * item-state events to its listeners.
     */
    private class FontComboBox extends JComboBox
    {
        private boolean firingStateChange;

        public boolean isFiringStateChange()
        {
            return firingStateChange;
        }

        public FontComboBox(Object[] items)
        {
            super(items);
        }

        protected void fireItemStateChanged(ItemEvent e)
        {
            // The flag wraps the superclass call so the list renderer can tell rendering during
            // item-state notification from ordinary painting.
            firingStateChange = true;
            super.fireItemStateChanged(e);    
            firingStateChange = false;
        }
    }

    private class FontEditor extends AbstractCellEditor implements TableCellEditor,  InternationalizationObserver
    {
        private FontComboBox comboBox;
        private FontListRenderer fontListRenderer;

        public FontEditor(LanguageFontRelations languageFontRelations)
        {
            // The choices are the fonts reported by the relations object at construction, and the
            // same combo box is reused for every row.
            comboBox = new FontComboBox(languageFontRelations.getFonts());

            fontListRenderer = new FontListRenderer(comboBox);
            comboBox.setBorder(FOCUSED_EDITOR_BORDER_WITH_BUFFER);
            comboBox.setRenderer(fontListRenderer);
            // Font samples are enabled when the popup opens and turned off again in
            // stopCellEditing, so samples appear only once the user opens the list during an edit.
            comboBox.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuCanceled(PopupMenuEvent e)
                {
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                    fontListRenderer.canShowFontSample = true;
                }
            });
        }

        /**
         * Returns the selected Font, which setValueAt applies at the row's current size.
         */
        public Object getCellEditorValue()
        {
            return comboBox.getSelectedItem();
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column)
        {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // Preselects the row's font so the list opens on the current choice.
            comboBox.setSelectedItem(languageFontRelation.getFont());
            return comboBox;
        }

        public boolean stopCellEditing()
        {
            // Clears the sample flag before the superclass notifies the table, so the combo box
            // renders without samples once editing ends.
            fontListRenderer.canShowFontSample = false;
            return super.stopCellEditing();
        }

        /**
         * The combo box and the name labels follow the application font; sample labels keep the
         * font of the entry they show.
         */
        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            comboBox.setFont(languageInfo.getFont());
            fontListRenderer.languageInfoChanged(languageInfo);
        }

    }

    /**
     * Renders each list entry as a name label, a 5-pixel strut and a sample label, reusing one
     * panel for every entry.
     */
    private class FontListRenderer implements ListCellRenderer, InternationalizationObserver
    {
        private JLabel nameLabel;
        private JLabel sampleLabel;
        private JPanel panel;
        private static final String SAMPLE_TEXT = "(ABC123abc!@#)";
        /**
         * Set by the popup listener in FontEditor and cleared by FontEditor.stopCellEditing.
         */
        private boolean canShowFontSample = false;
        private FontComboBox fontComboBox;

        public FontListRenderer(FontComboBox fontComboBox)
        {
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

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            Font font = (Font) value;
            nameLabel.setText(font.getName());
            // The sample is drawn in the entry's own font only while samples are allowed and the
            // combo box is not sending item-state events; otherwise the sample label is emptied so
            // the reused panel keeps no stale sample.
            if (canShowFontSample && !fontComboBox.isFiringStateChange())
            {
                sampleLabel.setText(SAMPLE_TEXT);
                sampleLabel.setFont(font);
            }
            else
            {
                sampleLabel.setText("");
            }

            // Both labels copy the list's colors because the panel is reused and would otherwise
            // keep the colors of the entry rendered before.
            if (isSelected)
            {
                panel.setBackground(list.getSelectionBackground());
                nameLabel.setBackground(list.getSelectionBackground());
                nameLabel.setForeground(list.getSelectionForeground());
                sampleLabel.setBackground(list.getSelectionBackground());
                sampleLabel.setForeground(list.getSelectionForeground());
            }
            else
            {
                panel.setBackground(list.getBackground());
                nameLabel.setBackground(list.getBackground());
                nameLabel.setForeground(list.getForeground());
                sampleLabel.setBackground(list.getBackground());
                sampleLabel.setForeground(list.getForeground());
            }

            // Label text widths change from one entry to the next, so the layout is redone before
            // the panel is returned.
            panel.revalidate();
            return panel;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            nameLabel.setFont(languageInfo.getFont());
        }
    }

    /**
     * Size editor limited to the fixed sizes 8 to 22 in steps of 2; its value is the chosen
     * Integer, which setValueAt applies to the row's font.
     */
    private class FontSizeEditor extends AbstractCellEditor implements TableCellEditor, InternationalizationObserver
    {
        private JComboBox comboBox;

        public FontSizeEditor()
        {
            comboBox = new JComboBox();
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

        public Object getCellEditorValue()
        {
            return comboBox.getSelectedItem();
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column)
        {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // Preselects the row's current size; the combo box matches by equals, so a new Integer
            // of the same value selects the list entry.
            comboBox.setSelectedItem(new Integer(languageFontRelation.getFont().getSize()));
            return comboBox;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            comboBox.setFont(languageInfo.getFont());
        }

    }

    /**
     * Editor for the application column that acts on a single click rather than showing a
     * component to edit.
     */
    private class ApplicationEditor extends AbstractCellEditor implements TableCellEditor, InternationalizationObserver
    {
        private JLabel label;

        public ApplicationEditor(LanguageInfo languageInfo)
        {
            label = new JLabel();
            label.setBackground(NOT_FOCUSED_BACKGROUND_COLOR);
            label.setHorizontalAlignment(JLabel.CENTER);
            loadImages(languageInfo);
        }

        private void loadImages(LanguageInfo languageInfo)
        {
            label.setIcon(languageInfo.getImageIcon("common-radio-set.gif"));
        }

        /**
         * Constant value; setValueAt has no case for column 0, so nothing is written to the row.
         */
        public Object getCellEditorValue()
        {
            return Boolean.TRUE;
        }


        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column)
        {
            LanguageFontRelation languageFontRelation = (LanguageFontRelation) value;
            // Selection happens here: the row's locale becomes the current one, editing stops at
            // once, and the whole table repaints so the row marked before shows the clear icon
            // again.
            model.currentLocale = languageFontRelation.getLocale();
            stopCellEditing();
            table.repaint();

            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            loadImages(languageInfo);
        }

    }

    /**
     * Header renderer shared by all columns; its label uses plain style inside a raised bevel.
     */
    public class HeaderRenderer implements TableCellRenderer, InternationalizationObserver
    {
        private JLabel label;

        public HeaderRenderer()
        {
            label = new JLabel();
            label.setBorder(BorderFactory.createRaisedBevelBorder());
            label.setFont(label.getFont().deriveFont(Font.PLAIN));
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            // Text comes from Table.getColumnName, which looks up the entry by model index.
            final String name = table.getColumnName(column);
            label.setText(name);
            return label;
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            // The header text follows the application font.
            label.setFont(languageInfo.getFont());
        }
    }


}
