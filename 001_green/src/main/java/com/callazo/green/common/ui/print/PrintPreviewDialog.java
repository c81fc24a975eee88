/*
 * Builds a modal print-preview dialog around a PagePreview, with a toolbar for zoom, page
 * navigation and closing. The dialog keeps its own page index, checks it against the editor's page
 * count and passes it to the preview, which redraws that page. The zoom combo turns a percentage
 * into a scale for the preview. Language changes update the title, font, tooltips and close
 * button.
 */
package com.callazo.green.common.ui.print;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class PrintPreviewDialog implements InternationalizationObserver {

    private PrintingEditor printingEditor;
    private LanguageInfo languageInfo;
    private JDialog dialog;
    private PagePreview preview;
    /**
     * Zoom choices in percent. Index 3 (75) is selected at start, which matches the preview's
     * starting scale of .75.
     */
    private Integer[] zoomLvls = new Integer[]{new Integer(200),
        new Integer(150),
        new Integer(100),
        new Integer(75),
        new Integer(50)};
    private BuilderButton firstButton;
    private BuilderButton backButton;
    private BuilderButton nextButton;
    private BuilderButton lastButton;
    private InternationalizedButton closeButton;
    private JComboBox zoomCombo;
    /**
     * The page currently shown, kept in step with the preview only through the navigation actions
     * below.
     */
    private int index = 0;

    public PrintPreviewDialog(Frame parentFrame, LanguageInfo languageInfo, PrintingEditor printingEditor) {
        this.languageInfo = languageInfo;
        this.printingEditor = printingEditor;
        setupUI(parentFrame, languageInfo);
    }

    private void setupUI(Frame parentFrame, LanguageInfo languageInfo) {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden.
        dialog = new JDialog(parentFrame, true);
        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("print-preview"));
        dialog.setSize(550, 750);
        dialog.setLocationRelativeTo(parentFrame);

        JPanel dialogPanel = (JPanel) dialog.getContentPane();
        // Created before the button panel because the navigation and zoom actions call into it.
        preview = new PagePreview(printingEditor, languageInfo);

        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                // Runs when the window is closed from its frame, and flushes the preview image.
                preview.cleanup();
            }
        });

        JScrollPane pane = new JScrollPane(preview.getPreview());

        dialogPanel.setLayout(new BorderLayout());
        dialogPanel.add(pane, BorderLayout.CENTER);
        dialogPanel.add(getButtonPanel(), BorderLayout.NORTH);
    }

    /**
     * Refreshes the texts set once during setup. The navigation tooltips are set directly, while
     * the close button updates itself from its localized action.
     */
    public void languageInfoChanged(LanguageInfo newLanguageInfo) {
        dialog.setFont(newLanguageInfo.getFont());
        dialog.setTitle(newLanguageInfo.getText("print-preview"));

        firstButton.setToolTipText(newLanguageInfo.getText("first-tooltip"));
        nextButton.setToolTipText(newLanguageInfo.getText("next-tooltip"));
        backButton.setToolTipText(newLanguageInfo.getText("previous-tooltip"));
        lastButton.setToolTipText(newLanguageInfo.getText("last-tooltip"));
        closeButton.languageInfoChanged(newLanguageInfo);
    }

    public void setVisible(boolean b) {
        dialog.setVisible(b);
    }

    private JPanel getButtonPanel() {
        JPanel buttonPanel = new JPanel();

        LayoutManager layoutManager = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(layoutManager);

        // Each navigation action first updates index and then asks the preview to show that page.
        firstButton = new BuilderButton(new AbstractAction("first",
                                                           languageInfo.getImageIcon("first-page.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                index = 0;
                preview.setPageIndex(index);
            }
        });
        backButton = new BuilderButton(new AbstractAction("previous",
                                                           languageInfo.getImageIcon("move-left.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                // Stops at the first page, so this action never takes index below zero.
                if (index > 0) {
                    preview.setPageIndex(--index);
                }
            }
        });
        nextButton = new BuilderButton(new AbstractAction("next",
                                                           languageInfo.getImageIcon("move-right.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int pages = printingEditor.getPrintInfo().getNumberOfPages();
                // With 5 pages, next moves index from 3 to 4 and then does nothing more, since 4
                // is not less than 4.
                if (index < pages - 1) {
                    preview.setPageIndex(++index);
                }
            }
        });
        lastButton = new BuilderButton(new AbstractAction("last",
                                                           languageInfo.getImageIcon("last-page.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int pages = printingEditor.getPrintInfo().getNumberOfPages();
                // With no pages this sets index to -1, which setPageIndex ignores, so the image
                // shown stays the same.
                index = pages - 1;
                preview.setPageIndex(index);
            }
        });

        zoomCombo = new JComboBox(zoomLvls);
        // Set before the listener is added, so it triggers no setScale; the preview already starts
        // at .75.
        zoomCombo.setSelectedIndex(3);
        zoomCombo.setRenderer(new ZoomRenderer());
        zoomCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                // The listener runs for both the deselected and the newly selected item. Each time
                // it reads the combo's current selection, so the preview ends at the new zoom;
                // choosing 150 gives a scale of 1.5.
                if (event.getItem() != null) {
                    JComboBox cb = (JComboBox)event.getSource();
                    Integer i = (Integer)cb.getSelectedItem();
                    double value = (double)i.intValue() / 100;
                    preview.setScale(value);
                }
            }
        });

        closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "close") {
            public void actionPerformed(ActionEvent actionEvent) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, languageInfo);

        firstButton.setToolTipText(languageInfo.getText("first-tooltip"));
        nextButton.setToolTipText(languageInfo.getText("next-tooltip"));
        backButton.setToolTipText(languageInfo.getText("previous-tooltip"));
        lastButton.setToolTipText(languageInfo.getText("last-tooltip"));

        // Glue at both ends centres the controls. Struts leave fixed gaps of 40 pixels around the
        // navigation group and 20 pixels between its buttons.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(zoomCombo);
        buttonPanel.add(Box.createHorizontalStrut(40));
        buttonPanel.add(firstButton);
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(backButton);
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(nextButton);
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(lastButton);
        buttonPanel.add(Box.createHorizontalStrut(40));
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    private class ZoomRenderer extends JLabel implements ListCellRenderer {
        public ZoomRenderer() {
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // The label text is the localized "percent" string followed by the number, so the
            // value 75 shows as that string with 75 appended.
            setText(languageInfo.getText("percent") + value.toString());
            // Selection colours come from the list, so the renderer matches the list's look.
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return this;
        }
    }
}
