/*
 * Builds the General tab of a print dialog: a printer chooser with its status, a page-range choice
 * (all pages, current view, or a from/to range) and a copies spinner with a collate box. Each user
 * action writes a setting or print attribute into the shared PrintInfo. The panel also listens to
 * PrintInfo, so the status text and range fields are refreshed when PrintInfo reports a change.
 * Language changes are pushed to each internationalized child through languageInfoChanged. The
 * constructor builds the sections in the order printer, range, copies, and printerPanel must run
 * before printRangePanel because the range row takes its height from nameLabel.
 */
package com.callazo.green.common.ui.print.dialog;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedSpinner;
import com.callazo.green.common.ui.languages.swing.InternationalizedTitledBorder;

import java.awt.Component;
import java.awt.Cursor;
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

/**
 * General Panel
 */
public class GeneralPanel implements InternationalizationObserver, PrintInfo.Listener
{
    private JPanel panel;
    private PrintInfo printInfo;
    private LanguageInfo languageInfo;
    private RangeComponent rangeComponent;
    private InternationalizedLabel statusValue;
    private InternationalizedRadioButton allButton;
    private InternationalizedRadioButton rangeButton;
    private InternationalizedRadioButton currentViewButton;
    private InternationalizedCheckBox collateBox;
    private InternationalizedSpinner copiesSpinner;
    private InternationalizedLabel nameLabel;
    private InternationalizedLabel statusLabel;
    private InternationalizedTitledBorder printRangeBorder;
    private InternationalizedTitledBorder copiesBorder;
    private InternationalizedLabel numberOfCopiesLabel;
    private InternationalizedTitledBorder printerBorder;
    private JComboBox printerCombo;

    /**
     * Creates the general panel
     *
     * @param printInfo The print information
     * @param languageInfo Language Info
     */
    public GeneralPanel(PrintInfo printInfo, LanguageInfo languageInfo)
    {
        this.printInfo = printInfo;
        this.languageInfo = languageInfo;
        // The panel registers as a listener here, and printInfoChanged later uses statusValue and
        // rangeComponent, which the builder calls below assign.
        printInfo.addChangeListener(this, true);
        panel = new JPanel();
        // The tab's name is the translated "general" text, and languageInfoChanged resets it to
        // follow the language.
        panel.setName(languageInfo.getText("general"));

        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.add(printerPanel());

        // Glue between the three sections takes up spare vertical space, so the sections keep
        // their preferred heights.
        panel.add(Box.createVerticalGlue());
        panel.add(printRangePanel());
        panel.add(Box.createVerticalGlue());
        panel.add(copiesPanel());

        // Selecting the current service makes the combo fire its action listener, so the
        // wait-cursor worker in getPrinterCombo runs once during construction.
        PrintService printService = printInfo.getCurrentService();
        if (printService != null)
            printerCombo.setSelectedItem(printService);
    }

    /**
     * Return the panel
     *
     * @return The panel
     */
    public JPanel getPanel()
    {
        return panel;
    }

    // Generates the printers panel.
    private JPanel printerPanel()
    {
        // The SpringLayout is laid out as a 2 by 2 grid: the name label with the printer combo,
        // then the status label with the status value.
        JPanel panel = new JPanel(new SpringLayout());

        nameLabel = new InternationalizedLabel("name", languageInfo);
        // Trailing alignment right-aligns each label against the control beside it.
        nameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        panel.add(nameLabel);

        printerCombo = getPrinterCombo();
        nameLabel.setLabelFor(printerCombo);
        panel.add(printerCombo);

        statusLabel = new InternationalizedLabel("status", languageInfo);
        statusLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        panel.add(statusLabel);

        // The label is built from a language key ("accepting-jobs" or "not-accepting-jobs"), while
        // printInfoChanged later sets already translated text.
        statusValue = new InternationalizedLabel(getCurrentServiceStatus(), languageInfo);
        panel.add(statusValue);

        // Makes a grid of 2 rows and 2 columns, starting at x and y offsets of 4, with 6 pixels of
        // padding between cells.
        SpringUtilities.makeCompactGrid(panel, 2, 2, 4, 4, 6, 6);
        printerBorder = new InternationalizedTitledBorder("printer", languageInfo);
        panel.setBorder(printerBorder);

        return panel;
    }

    /**
     * Process language change
     *
     * @param languageInfo LanguageInfo
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Each internationalized child rereads its own key, then the whole panel is repainted so
        // the new texts show.
        panel.setName(languageInfo.getText("general"));
        allButton.languageInfoChanged(languageInfo);
        rangeButton.languageInfoChanged(languageInfo);
        currentViewButton.languageInfoChanged(languageInfo);
        collateBox.languageInfoChanged(languageInfo);
        copiesSpinner.languageInfoChanged(languageInfo);
        nameLabel.languageInfoChanged(languageInfo);
        statusLabel.languageInfoChanged(languageInfo);
        statusValue.languageInfoChanged(languageInfo);
        printRangeBorder.languageInfoChanged(languageInfo);
        copiesBorder.languageInfoChanged(languageInfo);
        numberOfCopiesLabel.languageInfoChanged(languageInfo);
        printerBorder.languageInfoChanged(languageInfo);
        panel.repaint();
    }

    /**
     * Process print change
     *
     * @param changeFlag Changed flag
     */
    public void printInfoChanged(int changeFlag)
    {
        // The status is recomputed on every change, whatever the flag, and it is translated here
        // because setText takes display text rather than a key.
        statusValue.setText(languageInfo.getText(getCurrentServiceStatus()));
        // The flag is passed on so the range fields can reload the first range held in PrintInfo's
        // PageRanges.
        rangeComponent.printInfoChanged(changeFlag);
        panel.repaint();
    }

    // Gets Combo Box with all Print Services.
    private JComboBox getPrinterCombo()
    {
        // The combo lists the services in the order PrintInfo returns them, and each item is drawn
        // by PrinterListRenderer.
        PrintService[] services = printInfo.getServices();

        final JComboBox serviceCombo;
        serviceCombo = new JComboBox(services);
        serviceCombo.setRenderer(new PrinterListRenderer());
        // Each selection hands setCurrentService to a SwingWorker: start shows a wait cursor on
        // the panel, construct makes the change, and finished restores the default cursor.
        serviceCombo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // A null selection, as with an empty service list, starts no worker.
                if (serviceCombo.getSelectedItem() != null)
                {
                    SwingWorker worker = new SwingWorker()
                    {
                        public void start()
                        {
                            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            super.start();
                        }

                        public Object construct()
                        {
                            printInfo.setCurrentService((PrintService)serviceCombo.getSelectedItem());
                            return null;
                        }

                        public void finished()
                        {
                            panel.setCursor(Cursor.getDefaultCursor());
                            super.finished();
                        }
                    };
                    worker.start();
                }
            }
        });
        // Width is unbounded so BoxLayout can stretch the combo across the row, and height is
        // capped at the size read here.
        Dimension size = serviceCombo.getSize();
        serviceCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        return serviceCombo;
    }

    // Gets status for a Print Service.
    private String getCurrentServiceStatus()
    {
        // This returns a language key, not display text, and having no current service counts as
        // not accepting jobs.
        PrintService current = printInfo.getCurrentService();
        if (current == null)
            return "not-accepting-jobs";
        PrintServiceAttributeSet psas = current.getAttributes();
        PrinterIsAcceptingJobs printerIsAcceptingJobs = (PrinterIsAcceptingJobs)psas.get(PrinterIsAcceptingJobs.class);
        // Comparing by identity works because PrinterIsAcceptingJobs values are shared constants.
        // A service that does not report the attribute gets null and is shown as not accepting
        // jobs.
        return printerIsAcceptingJobs == PrinterIsAcceptingJobs.ACCEPTING_JOBS ? "accepting-jobs" : "not-accepting-jobs";
    }

    // Builds the print range panel.
    private JPanel printRangePanel()
    {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        printRangeBorder = new InternationalizedTitledBorder("print-range", languageInfo);
        panel.setBorder(printRangeBorder);

        ButtonGroup group = new ButtonGroup();

        // The range fields start disabled because "All" is the button selected by default.
        rangeComponent = new RangeComponent();
        rangeComponent.setEnabled(false);
        // The range row is capped at the name label's height plus 10 pixels, so it cannot grow
        // taller in the vertical BoxLayout.
        rangeComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE,
            nameLabel.getPreferredSize().height + 10));

        allButton = new InternationalizedRadioButton("all", languageInfo);
        allButton.setSelected(true);
        allButton.setMnemonic(KeyEvent.VK_A);
        allButton.setAction(new InternationalizedAbstractAction(languageInfo, "all")
        {
             public void actionPerformed(ActionEvent e)
             {
                 // "All" writes a range from page 1 to the page count, for example 1-12 for a
                 // 12-page document, and clears the current-view mode.
                 int numberOfPages = printInfo.getNumberOfPages();
                 printInfo.setPrintAttribute(new PageRanges(1, numberOfPages));
                 rangeComponent.setEnabled(false);
                 printInfo.unsetPrintCurrentView();
             }
        });

        rangeButton = new InternationalizedRadioButton("pages", languageInfo);
        rangeButton.setMnemonic(KeyEvent.VK_P);
        rangeButton.setAction(new InternationalizedAbstractAction(languageInfo, "pages")
        {
             public void actionPerformed(ActionEvent e)
             {
                 // "Pages" only enables the fields and leaves the current range alone; a new
                 // PageRanges is written when a field loses focus, through getFields.
                 rangeComponent.setEnabled(true);
                 printInfo.unsetPrintCurrentView();
             }
        });

        currentViewButton = new InternationalizedRadioButton("current-view", languageInfo);
        currentViewButton.setMnemonic(KeyEvent.VK_C);
        currentViewButton.setAction(new InternationalizedAbstractAction(languageInfo, "current-view")
        {
             public void actionPerformed(ActionEvent e)
             {
                 // "Current view" disables the fields and sets the current-view mode in PrintInfo,
                 // leaving the stored PageRanges as it is.
                 rangeComponent.setEnabled(false);
                 printInfo.setPrintCurrentView();
             }
        });

        // The button group keeps the three choices exclusive, so one of them is selected at a
        // time.
        group.add(allButton);
        group.add(currentViewButton);
        group.add(rangeButton);

        JPanel allPanel = new JPanel();
        LayoutManager allLayout = new BoxLayout(allPanel, BoxLayout.X_AXIS);
        allPanel.setLayout(allLayout);
        allPanel.add(allButton);
        // Horizontal glue pushes each radio button to the left edge of its row.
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
        // A 5-pixel gap separates the "Pages" button from the from/to fields.
        rangePanel.add(Box.createHorizontalStrut(5));
        rangePanel.add(rangeComponent);

        panel.add(allPanel);
        panel.add(currentViewPanel);
        panel.add(rangePanel);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    // The copies panel.
    private JPanel copiesPanel()
    {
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

        // The copies count starts at 1 and runs from 1 to 9999 in steps of 1.
        final SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 9999, 1);

        copiesSpinner = new InternationalizedSpinner();
        copiesSpinner.setModel(model);
        Dimension size = copiesSpinner.getPreferredSize();

        // Like the combo, the spinner may stretch in width but keeps its preferred height.
        copiesSpinner.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        inner.add(copiesSpinner);

        inner.add(Box.createHorizontalStrut(9));

        collateBox = new InternationalizedCheckBox("collate", languageInfo);
        collateBox.setSelected(true);
        collateBox.setAlignmentX((float)InternationalizedCheckBox.RIGHT);
        collateBox.setAction(new InternationalizedAbstractAction(languageInfo, "collate")
        {
             public void actionPerformed(ActionEvent e)
             {
                 // UNCOLLATED is the default and is replaced by COLLATED only when the box is
                 // ticked, so each click stores one SheetCollate value.
                 SheetCollate collate = SheetCollate.UNCOLLATED;
                 if (collateBox.isSelected())
                     collate = SheetCollate.COLLATED;
                 printInfo.setPrintAttribute(collate);
             }
        });

        // Every spinner change stores a new Copies attribute. For example, 3 enables collate and
        // stores Copies(3), while 1 disables collate but leaves the last SheetCollate attribute in
        // PrintInfo.
        model.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                int value = model.getNumber().intValue();
                if (value > 1)
                {
                    collateBox.setEnabled(true);
                }
                else
                    collateBox.setEnabled(false);
                printInfo.setPrintAttribute(new Copies(value));
            }
        });
        copiesSpinner.setModel(model);

        // The box is disabled here because the model starts at one copy, and collating applies
        // only to several copies.
        collateBox.setEnabled(false);
        inner.add(collateBox);
        panel.add(inner);
        panel.add(Box.createVerticalStrut(5));

        return panel;
    }

    // Printer List Renderer
    private class PrinterListRenderer extends JLabel implements ListCellRenderer
    {
        /**
         * One JLabel is reused for every cell: its text, icon and colours are reset on each call
         * before it is returned.
         */
        public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
        {
            PrintService service = (PrintService)value;
            String serviceName = service.getName();
            setText(serviceName);
            setOpaque(true);
            // A name that starts with a backslash gets the network-printer icon; any other name
            // gets the local-printer icon, and the image is loaded through languageInfo.
            String imageName = serviceName.startsWith("\\") ? "network-printer.png" : "local-printer.png";
            ImageIcon image = languageInfo.getImageIcon(imageName);
            setIcon(image);

            // The selection colours come from the list, so the highlight matches the look and
            // feel.
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return this;
        }
    }

    // Range Component.
    private class RangeComponent extends JPanel implements PrintInfo.Listener, InternationalizationObserver
    {
        /**
         * The lower field starts at "1" and the upper field at the page count; both commit their
         * text through getFields when they lose focus.
         */
        private JTextField lower = new JTextField(25);
        private JTextField upper;
        private InternationalizedLabel toLabel;

        public RangeComponent()
        {
            lower.setText("1");
            lower.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent e)
                {
                    super.focusLost(e);
                    getFields();
                }
            });
            Dimension size = lower.getPreferredSize();
            lower.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                size.height));

            upper = new JTextField(25);
            upper.setText(Integer.toString(printInfo.getNumberOfPages()));
            upper.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent e)
                {
                    super.focusLost(e);
                    getFields();
                }
            });
            size = upper.getPreferredSize();
            upper.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                size.height));
            LayoutManager layout = new BoxLayout(this, BoxLayout.X_AXIS);
            setLayout(layout);
            add(lower);
            toLabel = new InternationalizedLabel("to", languageInfo);
            add(Box.createHorizontalStrut(10));
            add(toLabel);
            add(Box.createHorizontalStrut(10));
            add(upper);
            add(Box.createHorizontalStrut(20));
            add(Box.createHorizontalGlue());
        }

        public void languageInfoChanged(LanguageInfo languageInfo)
        {
            // The text fields are not internationalized components, so the new language's font is
            // applied to them directly.
            lower.setFont(languageInfo.getFont());
            upper.setFont(languageInfo.getFont());
            toLabel.setFont(languageInfo.getFont());
            toLabel.languageInfoChanged(languageInfo);
        }

        /**
         * Disabling the container alone would leave its children editable, so the enabled state is
         * passed on to both fields and the "to" label.
         */
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            lower.setEnabled(enabled);
            upper.setEnabled(enabled);
            toLabel.setEnabled(enabled);
        }

        /**
         * Only the first range is shown. For example, stored ranges 2-5 and 8 fill the fields with
         * 2 and 5.
         */
        public void printInfoChanged(int changeFlag)
        {
            PrintRequestAttributeSet attributeSet = printInfo.getPrintAttributeSet();
            PageRanges pageRanges = (PageRanges)attributeSet.get(PageRanges.class);
            int[][] ranges = pageRanges.getMembers();
            lower.setText(Integer.toString(ranges[0][0]));
            upper.setText(Integer.toString(ranges[0][1]));
        }

        // Retrieves the amounts of pages to be printed specified by the user.
        private void getFields()
        {
            int lowerInt,upperInt;
            String lowerStr = lower.getText();
            String upperStr = upper.getText();
            try
            {
                // Text that is not a number falls back to page 1 for the lower bound and to the
                // page count for the upper bound.
                lowerInt = Integer.parseInt(lowerStr);
            }
            catch (Exception ex) {lowerInt = 1;}
            try
            {
                upperInt = Integer.parseInt(upperStr);
            }
            catch (Exception ex) {upperInt = printInfo.getNumberOfPages();}
            // Each bound is clamped to 1 through the page count, and any field that was corrected
            // is rewritten so it shows the value actually used.
            if ((lowerInt < 1) || (lowerInt > printInfo.getNumberOfPages()))
            {
               lowerInt = 1;
               lower.setText(Integer.toString(lowerInt));
            }
            if ((upperInt < 1) || (upperInt > printInfo.getNumberOfPages()))
            {
                upperInt = printInfo.getNumberOfPages();
                upper.setText(Integer.toString(upperInt));
            }
            // A reversed range collapses to one page. With 10 pages, "7" to "3" becomes 3-3, and
            // "0" to "15" becomes 1-10.
            if (lowerInt > upperInt)
            {
                lowerInt = upperInt;
                lower.setText(Integer.toString(lowerInt));
            }
            // The range is written to PrintInfo after every focus loss, even when neither field
            // was changed.
            printInfo.setPrintAttribute(new PageRanges(lowerInt, upperInt));
        }
    }

}
