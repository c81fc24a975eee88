/*
 * Builds the General tab of the print dialog: a printer chooser with its status and name, a choice
 * between all pages, the current view or a page range, and a copies count with a collate option.
 * Every interactive control writes its choice into the shared PrintInfo, either as the current
 * service, as a print request attribute or as the current-view flag. The panel registers itself as
 * a PrintInfo listener, so when PrintInfo calls printInfoChanged the status, printer name and
 * range fields are refreshed. Language changes arrive through languageInfoChanged and are passed
 * on to the internationalized widgets.
 */
package com.callazo.green.common.ui.print.dialog;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedSpinner;
import com.callazo.green.common.ui.languages.swing.InternationalizedTitledBorder;
import com.callazo.green.common.ui.print.SpringUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.SheetCollate;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GeneralPanel implements InternationalizationObserver, PrintInfo.Listener {
    /**
     * Root panel handed out by getPanel; its name, set from the "general" text, is what a
     * JTabbedPane uses as the tab title when the panel is added with add(Component).
     */
    private JPanel panel;
    private PrintInfo printInfo;
    private LanguageInfo languageInfo;
    /**
     * Start and end page fields; this inner component is not registered with PrintInfo itself, so
     * printInfoChanged here forwards each change to it.
     */
    private RangeComponent rangeComponent;
    private InternationalizedLabel statusValue;
    private JLabel typeValue;   // contains the value of the printer type (it is not internationalized)
    private InternationalizedRadioButton allButton;
    private InternationalizedRadioButton rangeButton;
    private InternationalizedRadioButton currentViewButton;
    private InternationalizedCheckBox collateBox;
    private InternationalizedSpinner copiesSpinner;
    private InternationalizedLabel nameLabel;
    private InternationalizedLabel statusLabel;
    private InternationalizedLabel typeLabel;
    private InternationalizedTitledBorder printRangeBorder;
    private InternationalizedTitledBorder copiesBorder;
    private InternationalizedLabel numberOfCopiesLabel;
    private InternationalizedTitledBorder printerBorder;
    private JComboBox printerCombo;

    public GeneralPanel(PrintInfo printInfo, LanguageInfo languageInfo) {
        this.printInfo = printInfo;
        this.languageInfo = languageInfo;

        // The listener is added before any widget exists, while printInfoChanged reads
        // statusValue, typeValue and rangeComponent, so nothing in this constructor may change
        // PrintInfo until all three sections are built.
        printInfo.addListener(this);

        panel = new JPanel();
        panel.setName(languageInfo.getText("general"));

        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        // printerPanel must run before printRangePanel, which sizes the range fields from
        // nameLabel's preferred height.
        panel.add(printerPanel());
        panel.add(Box.createVerticalGlue());
        panel.add(printRangePanel());
        panel.add(Box.createVerticalGlue());
        panel.add(copiesPanel());

        // The combo starts on the first service of its array; selecting the current one fires the
        // combo's action listener, which hands the same service back to setCurrentService, so this
        // is done last, after every field printInfoChanged needs is set.
        PrintService printService = printInfo.getCurrentService();
        if (printService != null) {
            printerCombo.setSelectedItem(printService);
        }
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * Fills a two-column SpringLayout grid with three label and value rows (name, status, type);
     * the six components are added row by row to match the 3 by 2 grid given to makeCompactGrid.
     */
    private JPanel printerPanel() {
        JPanel panel = new JPanel(new SpringLayout());

        nameLabel = new InternationalizedLabel("name", languageInfo);
        nameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        panel.add(nameLabel);

        printerCombo = getPrinterCombo();
        // Ties the label to the combo so the label's mnemonic moves focus there.
        nameLabel.setLabelFor(printerCombo);
        panel.add(printerCombo);

        statusLabel = new InternationalizedLabel("status", languageInfo);
        statusLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        panel.add(statusLabel);
        // Given the status key, like the other labels; printInfoChanged later translates the key
        // itself before setting the text.
        statusValue = new InternationalizedLabel(getCurrentServiceStatus(), languageInfo);
        panel.add(statusValue);

        typeLabel = new InternationalizedLabel("type", languageInfo);
        typeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        panel.add(typeLabel);
        typeValue = new JLabel(getPrinterType());
        panel.add(typeValue);

        SpringUtilities.makeCompactGrid(panel,
                                        3, 2,   //rows, cols
                                        4, 4,        //initX, initY
                                        6, 6);       //xPad, yPad

        printerBorder = new InternationalizedTitledBorder("printer", languageInfo);
        panel.setBorder(printerBorder);

        return panel;
    }

    /**
     * Passes the new language to the internationalized widgets listed below; typeValue is left out
     * because it shows the printer's own name, and the panel name is reset so it follows the
     * language too.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        panel.setName(languageInfo.getText("general"));
        allButton.languageInfoChanged(languageInfo);
        rangeButton.languageInfoChanged(languageInfo);
        currentViewButton.languageInfoChanged(languageInfo);
        collateBox.languageInfoChanged(languageInfo);
        copiesSpinner.languageInfoChanged(languageInfo);
        nameLabel.languageInfoChanged(languageInfo);
        statusLabel.languageInfoChanged(languageInfo);
        statusValue.languageInfoChanged(languageInfo);
        typeLabel.languageInfoChanged(languageInfo);
        printRangeBorder.languageInfoChanged(languageInfo);
        copiesBorder.languageInfoChanged(languageInfo);
        numberOfCopiesLabel.languageInfoChanged(languageInfo);
        printerBorder.languageInfoChanged(languageInfo);
        panel.repaint();
    }

    /**
     * The changeFlag is not examined here, so any change refreshes the status, the printer name
     * and the range fields; the status key is translated before setText.
     */
    public void printInfoChanged(int changeFlag) {
        statusValue.setText(languageInfo.getText(getCurrentServiceStatus()));
        typeValue.setText(getPrinterType());
        rangeComponent.printInfoChanged(changeFlag);
        panel.repaint();
    }

    /**
     * Lists every service PrintInfo returns, drawn by PrinterListRenderer. Choosing an entry makes
     * it PrintInfo's current service; the null check skips events fired while nothing is selected,
     * as with an empty service array.
     */
    private JComboBox getPrinterCombo() {
        PrintService[] services = printInfo.getServices();
        final JComboBox serviceCombo = new JComboBox(services);
        serviceCombo.setRenderer(new PrinterListRenderer());
        serviceCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (serviceCombo.getSelectedItem() != null) {
                    printInfo.setCurrentService((PrintService) serviceCombo.getSelectedItem());
                }
            }
        });
        return serviceCombo;
    }

    /**
     * Returns a text key, not display text, and expects PrintInfo to have a current service. The
     * identity comparison works because the standard attribute values are shared constants; a
     * service that does not report the attribute (get returns null) counts as not accepting jobs.
     */
    private String getCurrentServiceStatus() {
        PrintService current = printInfo.getCurrentService();
        PrintServiceAttributeSet psas = current.getAttributes();
        PrinterIsAcceptingJobs printerIsAcceptingJobs = (PrinterIsAcceptingJobs) psas.get(PrinterIsAcceptingJobs.class);

        return printerIsAcceptingJobs == PrinterIsAcceptingJobs.ACCEPTING_JOBS ? "accepting-jobs" : "not-accepting-jobs";
    }

    /**
     * Reads the PrinterName attribute of the current service; the value is shown untranslated in
     * typeValue.
     */
    private String getPrinterType() {
        PrintService current = printInfo.getCurrentService();
        PrintServiceAttributeSet psas = current.getAttributes();
        PrinterName printerName = (PrinterName) psas.get(PrinterName.class);

        return printerName.getValue();
    }

    private JPanel printRangePanel() {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);

        printRangeBorder = new InternationalizedTitledBorder("print-range", languageInfo);
        panel.setBorder(printRangeBorder);

        ButtonGroup group = new ButtonGroup();

        rangeComponent = new RangeComponent();
        // Disabled to match the All button, which starts selected; only the Pages button enables
        // the fields.
        rangeComponent.setEnabled(false);
        // Caps the height at the name label's height plus 10 so the vertical BoxLayout does not
        // stretch the fields, while the width stays unbounded; this reads nameLabel, so
        // printerPanel must already have run.
        rangeComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, nameLabel.getPreferredSize().height + 10));

        allButton = new InternationalizedRadioButton("all", languageInfo);
        allButton.setSelected(true);
        allButton.setMnemonic(KeyEvent.VK_A);
        allButton.setAction(new InternationalizedAbstractAction(languageInfo, "all") {
            public void actionPerformed(ActionEvent e) {
                // Writes one range covering the whole document, e.g. 12 pages gives 1 to 12, and
                // clears the current-view flag.
                int numberOfPages = printInfo.getNumberOfPages();
                printInfo.setPrintAttribute(new PageRanges(1, numberOfPages));
                rangeComponent.setEnabled(false);
                printInfo.unsetPrintCurrentView();
            }
        });

        rangeButton = new InternationalizedRadioButton("pages", languageInfo);
        rangeButton.setMnemonic(KeyEvent.VK_P);
        rangeButton.setAction(new InternationalizedAbstractAction(languageInfo, "pages") {
            public void actionPerformed(ActionEvent e) {
                // Only enables the fields; the range itself is written by getFields when a field
                // loses focus, so until then PrintInfo keeps its previous page range.
                rangeComponent.setEnabled(true);
                printInfo.unsetPrintCurrentView();
            }
        });

        currentViewButton = new InternationalizedRadioButton("current-view", languageInfo);
        currentViewButton.setMnemonic(KeyEvent.VK_C);
        currentViewButton.setAction(new InternationalizedAbstractAction(languageInfo, "current-view") {
            public void actionPerformed(ActionEvent e) {
                // Sets the current-view flag and leaves the last PageRanges attribute in place.
                rangeComponent.setEnabled(false);
                printInfo.setPrintCurrentView();
            }
        });

        // The group makes the three choices mutually exclusive.
        group.add(allButton);
        group.add(currentViewButton);
        group.add(rangeButton);

        JPanel allPanel = new JPanel();

        LayoutManager allLayout = new BoxLayout(allPanel, BoxLayout.X_AXIS);
        allPanel.setLayout(allLayout);
        allPanel.add(allButton);
        allPanel.add(Box.createHorizontalGlue());

        JPanel currentViewPanel = new JPanel();
        LayoutManager currentViewLayout = new BoxLayout(currentViewPanel, BoxLayout.X_AXIS);
        currentViewPanel.setLayout(currentViewLayout);
        currentViewPanel.add(currentViewButton);
        currentViewPanel.add(Box.createHorizontalGlue());

        JPanel rangePanel = new JPanel();
        LayoutManager rangeLayout = new BoxLayout(rangePanel, BoxLayout.X_AXIS);
        rangePanel.setLayout(rangeLayout);
        rangePanel.add(rangeButton);
        rangePanel.add(Box.createHorizontalStrut(5));
        rangePanel.add(rangeComponent);

        panel.add(allPanel);
        panel.add(currentViewPanel);
        panel.add(rangePanel);

        panel.add(Box.createVerticalStrut(8));
        return panel;
    }

    private JPanel copiesPanel() {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);

        JPanel inner = new JPanel();
        LayoutManager innerlayout = new BoxLayout(inner, BoxLayout.X_AXIS);
        inner.setLayout(innerlayout);

        panel.setLayout(layout);

        copiesBorder = new InternationalizedTitledBorder("copies", languageInfo);
        panel.setBorder(copiesBorder);

        inner.add(Box.createHorizontalStrut(5));

        numberOfCopiesLabel = new InternationalizedLabel("number-of-copies", languageInfo);
        inner.add(numberOfCopiesLabel);

        inner.add(Box.createHorizontalStrut(5));

        // Copies run from 1 to 9999 in steps of 1, starting at 1.
        SpinnerNumberModel model = new SpinnerNumberModel(1,      //initial value
                                                          1,      //min
                                                          9999,   //max
                                                          1);     //step
        copiesSpinner = new InternationalizedSpinner();
        copiesSpinner.setModel(model);
        inner.add(copiesSpinner);

        inner.add(Box.createHorizontalStrut(9));

        collateBox = new InternationalizedCheckBox("collate", languageInfo);
        // Checked by default, but disabled further down until more than one copy is asked for.
        collateBox.setSelected(true);
        collateBox.setAlignmentX(4.0F);
        collateBox.setAction(new InternationalizedAbstractAction(languageInfo, "collate") {
            public void actionPerformed(ActionEvent e) {
                // Unchecked maps to UNCOLLATED, checked to COLLATED; the attribute is written only
                // when the box is clicked.
                SheetCollate collate = SheetCollate.UNCOLLATED;
                if (collateBox.isSelected()) {
                    collate = SheetCollate.COLLATED;
                }
                printInfo.setPrintAttribute(collate);
            }
        });

        // Each spinner change writes a new Copies attribute. Collation only matters with several
        // copies, so the box is enabled above 1, e.g. 3 enables it and 1 disables it; its checked
        // state is kept while disabled.
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int value = model.getNumber().intValue();
                if (value > 1) {
                    collateBox.setEnabled(true);
                } else {
                    collateBox.setEnabled(false);
                }

                printInfo.setPrintAttribute(new Copies(value));
            }
        });
        copiesSpinner.setModel(model);

        // Disabled at start because the spinner starts at 1; no Copies or SheetCollate attribute
        // is written here until the user changes one of the controls.
        collateBox.setEnabled(false);
        inner.add(collateBox);

        panel.add(inner);

        panel.add(Box.createVerticalStrut(5));

        return panel;
    }

    /**
     * This class represents the range field in the printer field.
     * It has the following scheme:
     * <p/>
     * [start-num field]   to   [end-num field]
     */
    private class RangeComponent extends JPanel implements PrintInfo.Listener, InternationalizationObserver {
        private JTextField lower;
        private JTextField upper;
        private InternationalizedLabel toLabel;

        public RangeComponent() {
            lower = new JTextField(25);
            lower.setText("1");
            // Both fields start at 1 to the page count read at build time; they validate and write
            // the range only when focus leaves them, so typing alone changes nothing in PrintInfo.
            lower.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    super.focusLost(e);
                    getFields();
                }
            });
            upper = new JTextField(25);
            upper.setText(printInfo.getNumberOfPages() + "");
            upper.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    super.focusLost(e);
                    getFields();
                }
            });
            LayoutManager layout = new BoxLayout(this, BoxLayout.X_AXIS);
            setLayout(layout);

            add(lower);
            toLabel = new InternationalizedLabel("to", languageInfo);
            add(Box.createHorizontalStrut(5));
            add(toLabel);
            add(Box.createHorizontalStrut(5));
            add(upper);
            // Fixed space after the end field, so the two fields do not take up the whole row.
            add(Box.createHorizontalStrut(100));
        }

        /**
         * Both fields get the language font though they hold plain numbers; only the "to" label
         * has text to translate.
         */
        public void languageInfoChanged(LanguageInfo languageInfo) {
            lower.setFont(languageInfo.getFont());
            upper.setFont(languageInfo.getFont());
            toLabel.setFont(languageInfo.getFont());
            toLabel.languageInfoChanged(languageInfo);
        }

        /**
         * JPanel.setEnabled does not reach child components, so the fields and label are switched
         * here explicitly.
         */
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            lower.setEnabled(enabled);
            upper.setEnabled(enabled);
            toLabel.setEnabled(enabled);
        }

        /**
         * Shows only the first range of the PageRanges attribute, e.g. members {{2,5},{8,9}} fill
         * the fields with 2 and 5; expects a PageRanges attribute to be present in the request
         * set.
         */
        public void printInfoChanged(int changeFlag) {
            PrintRequestAttributeSet attributeSet = printInfo.getPrintAttributeSet();
            PageRanges pageRanges = (PageRanges) attributeSet.get(PageRanges.class);
            int[][] ranges = pageRanges.getMembers();
            lower.setText(ranges[0][0] + "");
            upper.setText(ranges[0][1] + "");
        }

        /**
         * Text that does not parse falls back to 1 for the start and the page count for the end,
         * e.g. "x" to "5" becomes 1 to 5. Bounds outside 1 to the page count are reset, and a start
         * past the end is lowered to the end, as PageRanges rejects a start below 1 or an end below
         * the start; the fields are rewritten to show the range used.
         */
        private void getFields() {
            String lowerStr = lower.getText();
            String upperStr = upper.getText();
            int lowerInt = 0;
            int upperInt = 0;

            try {
                lowerInt = Integer.parseInt(lowerStr);
            } catch (Exception ex) {
                lowerInt = 1;
            }

            try {
                upperInt = Integer.parseInt(upperStr);
            } catch (Exception ex) {
                upperInt = printInfo.getNumberOfPages();
            }

            // With 10 pages, a start of "0" or "11" is reset to 1.
            if ((lowerInt < 1) || (lowerInt > printInfo.getNumberOfPages())) {
                lowerInt = 1;
                lower.setText(lowerInt + "");
            }
            if ((upperInt < 1) || (upperInt > printInfo.getNumberOfPages())) {
                upperInt = printInfo.getNumberOfPages();
                upper.setText(upperInt + "");
            }
            // E.g. 7 to 4 becomes 4 to 4.
            if (lowerInt > upperInt) {
                lowerInt = upperInt;
                lower.setText(lowerInt + "");
            }

            // Written on every focus loss, even when the values are unchanged, replacing any
            // PageRanges set by the All button.
            printInfo.setPrintAttribute(new PageRanges(lowerInt, upperInt));
        }
    }

    /**
     * One label is reused for every row: each call refills it with the service name, icon and
     * colours and returns it.
     */
    private class PrinterListRenderer extends JLabel implements ListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            PrintService service = (PrintService) value;
            String serviceName = service.getName();
            setText(serviceName);
            // A JLabel is transparent by default, so without this the selection background would
            // not paint.
            setOpaque(true);

            String imageName = "local-printer.png";
            // Names starting with a backslash, as Windows network printer paths do, get the
            // network icon; all others get the local one.
            if (serviceName.startsWith("\\")) {
                imageName = "network-printer.png";
            }

            // The icon is looked up through languageInfo on every render call.
            ImageIcon image = languageInfo.getImageIcon(imageName);
            setIcon(image);

            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return this;
        }
    }
}
