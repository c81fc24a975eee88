/*
 * Shows a modal print preview for the PrintInfo held by a PrintingEditor, using a PagePreview
 * inside a scroll pane with a toolbar of zoom and page-navigation controls above it. The dialog
 * keeps its own page index and passes it to PagePreview.setPageIndex, which redraws that page into
 * its backing image. Changing the zoom calls PagePreview.setScale, which rebuilds the image at the
 * new size and redraws the current page. The toolbar buttons are built during construction, so
 * languageInfoChanged can refresh their tooltips afterwards.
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
import java.awt.Dialog;
import java.awt.LayoutManager;
import java.awt.Window;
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

/**
 * PrintPreviewDialog is used to display a print preview of a PrintInfo
 * object. The PrintInfo is obtained from a PrintingEditor object.
 */
public class PrintPreviewDialog implements InternationalizationObserver {
    private PrintingEditor printingEditor;
    private LanguageInfo languageInfo;
    private JDialog dialog;
    private PagePreview preview;
    /**
     * Zoom percentages offered in the combo box. Each is divided by 100 before it is passed to
     * PagePreview.setScale, so 200 becomes a scale of 2.0.
     */
    private Integer[] zoomLvls = {200, 150, 100, 75, 50};
    private BuilderButton firstButton;
    private BuilderButton backButton;
    private BuilderButton nextButton;
    private BuilderButton lastButton;
    private InternationalizedButton closeButton;
    /**
     * Mirrors the page shown by the preview. The navigation actions keep it within 0 to pageCount
     * - 1, because PagePreview.setPageIndex ignores out-of-range values and would leave the two
     * out of step.
     */
    private int index = 0;


    /**
     * Creates a new print-preview window that uses the specified
     * editor and language info to display the print preview.
     * @param parent the owner window
     * @param languageInfo LanguageInfo
     * @param editor PrintingEditor
     */
    public PrintPreviewDialog(Window parent, LanguageInfo languageInfo, PrintingEditor editor) {
        this.languageInfo = languageInfo;
        this.printingEditor = editor;
        setupUI(parent, languageInfo);
    }

    //--------------------------------------------
    // initialize methods
    //--------------------------------------------
    private void setupUI(Window parent, LanguageInfo languageInfo) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is hidden.
        dialog = new JDialog(parent, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("print-preview"));
        dialog.setSize(550,750);
        dialog.setLocationRelativeTo(parent);
        JPanel contentPane = (JPanel) dialog.getContentPane();

        // The preview must exist before getButtonPanel runs, because the zoom listener and the
        // navigation actions call it.
        preview = new PagePreview(printingEditor, languageInfo);
        // Flushes the preview's backing image when the window is closed from its frame.
        dialog.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                preview.cleanup();
            }
        });

        JScrollPane scrollPane = new JScrollPane(preview.getPreview());
        contentPane.setLayout(new BorderLayout());
        contentPane.add(scrollPane, BorderLayout.CENTER);
        contentPane.add(getButtonPanel(), BorderLayout.NORTH);
    }

    /**
     * Updates the font and button labels to match new current language
     * @param languageInfo LanguageInfo
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        // Updates the title, font and navigation tooltips with the same keys that setupUI and
        // getButtonPanel use. The close button refreshes its own text.
        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("print-preview"));
        firstButton.setToolTipText(languageInfo.getText("first-tooltip"));
        nextButton.setToolTipText(languageInfo.getText("next-tooltip"));
        backButton.setToolTipText(languageInfo.getText("previous-tooltip"));
        lastButton.setToolTipText(languageInfo.getText("last-tooltip"));
        closeButton.languageInfoChanged(languageInfo);
    }

    /**
     * Set visible is passed true. Set not visible if passed false.
     * @param visible boolean
     */
    public void setVisible(boolean visible) {
        dialog.setVisible(visible);
    }

    private JPanel getButtonPanel() {
        JPanel buttonPanel = new JPanel();
        LayoutManager layout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(layout);

        // Jumps to the first page. If there are no pages, PagePreview ignores index 0 and the view
        // stays as it is.
        firstButton = new BuilderButton(new AbstractAction("first", languageInfo.getImageIcon("first-page.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                PrintPreviewDialog.this.index = 0;
                PrintPreviewDialog.this.preview.setPageIndex(PrintPreviewDialog.this.index);
            }
        });

        backButton = new BuilderButton(new AbstractAction("previous", languageInfo.getImageIcon("move-left.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                // Decrements only while above zero, so the page index never goes negative.
                if(PrintPreviewDialog.this.index > 0){
                    PrintPreviewDialog.this.preview.setPageIndex(--PrintPreviewDialog.this.index);
                }
            }
        });

        nextButton = new BuilderButton(new AbstractAction("next", languageInfo.getImageIcon("move-right.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                // Reads the page count on every click, so the limit follows the current PrintInfo.
                // For example, with 3 pages, index 1 moves to 2, and at index 2 the check 2 < 2
                // fails and nothing happens.
                int numOfPages = printingEditor.getPrintInfo().getNumberOfPages();
                if (PrintPreviewDialog.this.index < (numOfPages - 1)) {
                    PrintPreviewDialog.this.preview.setPageIndex(++PrintPreviewDialog.this.index);
                }
            }
        });

        lastButton = new BuilderButton(new AbstractAction("last", languageInfo.getImageIcon("last-page.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int numOfPages = printingEditor.getPrintInfo().getNumberOfPages();
                // With zero pages this sets the index to -1. PagePreview ignores that value, and
                // the back and next guards then stay false.
                PrintPreviewDialog.this.index = numOfPages - 1;
                PrintPreviewDialog.this.preview.setPageIndex(PrintPreviewDialog.this.index);
            }
        });

        JComboBox list = new JComboBox(zoomLvls);
        // Index 3 selects 75, which matches the 0.75 scale that PagePreview starts with.
        list.setSelectedIndex(3);
        list.setRenderer(new ZoomRenderer());
        list.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                // Ignores item events that carry no item.
                if(e.getItem() == null){
                    return;
                }
                JComboBox box = (JComboBox) e.getSource();
                Integer zoom = (Integer) box.getSelectedItem();
                // Converts the chosen percentage to a scale factor, so 150 becomes 1.5.
                double realZoom = zoom.intValue()/100.0;
                preview.setScale(realZoom);
            }
        });

        closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "close") {
            public void actionPerformed(ActionEvent actionEvent) {
                // Hides the dialog first so a blocked setVisible(true) call returns, then frees
                // the window's native resources.
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, languageInfo);

        firstButton.setToolTipText(languageInfo.getText("first-tooltip"));
        nextButton.setToolTipText(languageInfo.getText("next-tooltip"));
        backButton.setToolTipText(languageInfo.getText("previous-tooltip"));
        lastButton.setToolTipText(languageInfo.getText("last-tooltip"));

        // Glue at both ends centers the controls. The struts put 40-pixel gaps between groups and
        // 20-pixel gaps between the navigation buttons.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(list);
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

    /**
     * Reuses one JLabel for every combo cell. It is opaque so the selection background it sets is
     * actually painted.
     */
    private class ZoomRenderer extends JLabel implements ListCellRenderer{
        public ZoomRenderer() {
            setOpaque(true);
        }
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                        boolean isSelected, boolean cellHasFocus) {
            // Puts the localized "percent" text in front of the number, so the value 75 shows as
            // that text followed by 75.
            setText(languageInfo.getText("percent") + value.toString());
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return this;
        }
    }


}
