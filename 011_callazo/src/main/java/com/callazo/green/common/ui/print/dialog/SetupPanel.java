/*
 * Builds the "setup" page of a print dialog as a Swing panel with media size and tray combos,
 * orientation and color radio buttons, and four margin fields. User choices go straight to the
 * shared PrintInfo through setPrintAttribute, or to the Margins object it hands out. The
 * constructor registers this object as a PrintInfo listener and builds the nested panels, which
 * fill the component fields that the handlers and update methods later read. When PrintInfo
 * reports a printer change, the combos are refilled from the new service's supported Media values,
 * orientation buttons follow its supported orientations, and color appearance is forced to match
 * its ColorSupported attribute. Language changes are passed on to every internationalized border,
 * label and button held in the fields.
 */
package com.callazo.green.common.ui.print.dialog;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedTitledBorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.ColorSupported;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Holds no print settings of its own: each control reads from or writes to printInfo, and the root
 * panel is exposed through getPanel.
 */
public class SetupPanel implements InternationalizationObserver, PrintInfo.Listener {
    private PrintInfo printInfo;
    private LanguageInfo languageInfo;

    private JPanel panel;
    private InternationalizedRadioButton monochromeButton;
    private InternationalizedRadioButton colorButton;
    private JComboBox sizeCombo;
    private JComboBox sourceCombo;
    /**
     * The combo models are kept as fields so updateMedia can empty and refill them in place, which
     * leaves the combos, renderers and listeners untouched.
     */
    private DefaultComboBoxModel sizeComboModel;
    private DefaultComboBoxModel sourceComboModel;
    private InternationalizedTitledBorder mediaBorder;
    private InternationalizedLabel sizeLabel;
    private InternationalizedLabel sourceLabel;
    private InternationalizedTitledBorder orientationBorder;
    private InternationalizedLabel portraitLabel;
    private InternationalizedRadioButton portraitButton;
    private InternationalizedLabel landscapeLabel;
    private InternationalizedRadioButton landscapeButton;
    private InternationalizedTitledBorder marginsBorder;
    private InternationalizedLabel leftLabel;
    private InternationalizedLabel rightLabel;
    private InternationalizedLabel topLabel;
    private InternationalizedLabel bottomLabel;
    private InternationalizedTitledBorder colorBorder;

    public SetupPanel(PrintInfo printInfo, LanguageInfo languageInfo) {
        this.printInfo = printInfo;
        this.languageInfo = languageInfo;
        panel = new JPanel();
        printInfo.addChangeListener(this, true);
        LayoutManager layout = new BoxLayout(this.panel,BoxLayout.Y_AXIS);
        // The root panel is not an internationalized component, so its name is set from the
        // "setup" text here and set again by hand in languageInfoChanged.
        this.panel.setName(languageInfo.getText("setup"));
        this.panel.setLayout (layout);
        // Media choices sit on top, and the orientation, color and margins row sits below; the
        // glue after each part takes up any extra height.
        panel.add(mediaPanel());
        panel.add(Box.createVerticalGlue());
        panel.add(marginsOrientationColorPanel());
        panel.add(Box.createVerticalGlue());
    }

    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.panel.setName(languageInfo.getText("setup"));
        mediaBorder.languageInfoChanged(languageInfo);
        sizeLabel.languageInfoChanged(languageInfo);
        sourceLabel.languageInfoChanged(languageInfo);
        orientationBorder.languageInfoChanged(languageInfo);
        portraitLabel.languageInfoChanged(languageInfo);
        portraitButton.languageInfoChanged(languageInfo);
        landscapeLabel.languageInfoChanged(languageInfo);
        landscapeButton.languageInfoChanged(languageInfo);
        marginsBorder.languageInfoChanged(languageInfo);
        leftLabel.languageInfoChanged(languageInfo);
        rightLabel.languageInfoChanged(languageInfo);
        topLabel.languageInfoChanged(languageInfo);
        bottomLabel.languageInfoChanged(languageInfo);
        colorBorder.languageInfoChanged(languageInfo);
        monochromeButton.languageInfoChanged(languageInfo);
        colorButton.languageInfoChanged(languageInfo);
        panel.repaint();
    }

    @Override
    public void printInfoChanged(int changeFlag) {
            if (changeFlag == PrintInfo.PRINTER_CHANGE) {
                updateMedia();
                updateColor();
                panel.repaint();
            }
    }

    /**
     * Lays out a two-by-two grid of size and tray rows. Both combos are filled from the one Media
     * array the current service reports for printable documents with the current request
     * attributes.
     */
    private JPanel mediaPanel() {
        JPanel mediaPanel = new JPanel(new SpringLayout());
        mediaBorder = new InternationalizedTitledBorder("media",languageInfo) ;
        mediaPanel.setBorder(mediaBorder);
        sizeLabel = new InternationalizedLabel("size",languageInfo);
        sizeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        mediaPanel.add(sizeLabel);

        PrintRequestAttributeSet printRequestAttributeSet = printInfo.getPrintAttributeSet();
        printInfo.getServices();
        PrintService currentService = printInfo.getCurrentService();

        // The Media category mixes paper sizes, trays and plain media names in one array; the two
        // filters below split out sizes and trays, and names are dropped.
        Media[] mediaAttributes = (Media[]) currentService.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PRINTABLE, printRequestAttributeSet);

        sizeComboModel = new DefaultComboBoxModel(getSizeAttributes(mediaAttributes).toArray());
        sizeCombo = new JComboBox(sizeComboModel);
        sizeCombo.setRenderer(new PrintAttributeListRenderer());
        // The selected size is written to PrintInfo on each combo action. The null check covers an
        // empty model, for example a service that reports no MediaSizeName values.
        sizeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Media selectedSize = (Media) sizeCombo.getSelectedItem();
                if (selectedSize != null) {
                    printInfo.setPrintAttribute(selectedSize);
                }
            }
        });
        // A maximum of unbounded width but only the preferred height lets the combo widen with the
        // panel without growing taller than one row.
        Dimension size = sizeCombo.getPreferredSize();
        sizeCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        mediaPanel.add(sizeCombo);

        sourceComboModel = new DefaultComboBoxModel(getSourceAttributes(mediaAttributes).toArray());
        sourceCombo = new JComboBox(sourceComboModel);
        sourceCombo.setRenderer(new PrintAttributeListRenderer());
        // With a single tray (or none) there is nothing to choose, so the combo is only enabled
        // when the model holds two or more entries, e.g. 1 tray gives false and 3 trays give true.
        sourceCombo.setEnabled(sourceComboModel.getSize() > 1);
        sourceCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Media selectedSource = (Media) sourceCombo.getSelectedItem();
                if (selectedSource != null) {
                    printInfo.setPrintAttribute(selectedSource);
                }
            }
        });
        size = sourceCombo.getPreferredSize();
        sourceCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        sourceLabel = new InternationalizedLabel("source",languageInfo);
        sourceLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        mediaPanel.add(sourceLabel);
        mediaPanel.add(sourceCombo);

        // Components fill the grid in the order they were added: size label, size combo, source
        // label, source combo, giving rows of label and combo with an initial offset of 4,4 and
        // padding of 6 across and 8 down.
        SpringUtilities.makeCompactGrid(mediaPanel, 2, 2, 4, 4, 6, 8);
        return mediaPanel;
    }

    /**
     * Rebuilds both combos for the service that is now current, then reapplies the shown size,
     * resets the tray combo's enabled state and checks orientation.
     */
    private void updateMedia() {
        printInfo.getServices();
        PrintService currentService = printInfo.getCurrentService();
        PrintRequestAttributeSet pras = printInfo.getPrintAttributeSet();
        Media[] medias = (Media[]) currentService.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PRINTABLE, pras);
        // After removeAllElements, the first element added becomes the selected item, so the combo
        // fires its action and writes that first size (and later that first tray) into PrintInfo.
        sizeComboModel.removeAllElements();
        List<Media> sizeList = getSizeAttributes(medias);
        for (Object nextSize : sizeList) {
            sizeComboModel.addElement(nextSize);
        }
        sourceComboModel.removeAllElements();
        List<Media> trayList = getSourceAttributes(medias);
        for (Object nextTray : trayList) {
            sourceComboModel.addElement(nextTray);
        }
        // The first listed tray has just replaced the size in the Media category, so the size the
        // combo shows is applied again, as the orientation actions do.
        Media selectedSize = (Media) sizeCombo.getSelectedItem();
        if (selectedSize != null) {
            printInfo.setPrintAttribute(selectedSize);
        }
        sourceCombo.setEnabled(sourceComboModel.getSize() > 1);
        // Orientation is checked against the same service and attribute set that were just used
        // for the media lists.
        updateOrientation(currentService,pras);
        // The new lists can hold longer entries than the old ones, so both combos are laid out
        // again.
        sizeCombo.revalidate();
        sourceCombo.revalidate();
    }

    /**
     * Enables each orientation button only if the service lists that orientation. If the
     * orientation in PrintInfo is no longer listed, landscape is selected when available and
     * portrait otherwise; for example, a service that lists only LANDSCAPE while PORTRAIT is
     * current ends with portrait disabled and landscape selected. setSelected changes only the
     * buttons and does not run their actions, so PrintInfo is not written here.
     */
    private void updateOrientation(PrintService service, PrintRequestAttributeSet pras) {
        OrientationRequested[] supportedOrientations = (OrientationRequested[]) service.getSupportedAttributeValues(OrientationRequested.class, DocFlavor.SERVICE_FORMATTED.PRINTABLE, pras);
        OrientationRequested currentOrientation = printInfo.getOrientation();
        List<OrientationRequested> orientations = new ArrayList<>(Arrays.asList(supportedOrientations));
        portraitButton.setEnabled(orientations.contains(OrientationRequested.PORTRAIT));
        landscapeButton.setEnabled(orientations.contains(OrientationRequested.LANDSCAPE));
        if (!orientations.contains(currentOrientation)) {
            if (orientations.contains(OrientationRequested.LANDSCAPE)) {
                landscapeButton.setSelected(true);
            }else {
                portraitButton.setSelected(true);
            }
        }
    }

    /**
     * The eight cells fill a two-by-four grid as strut, icon label, radio button, strut per row,
     * which gives a portrait row above a landscape row.
     */
    private JPanel orientationPanel() {
        JPanel panel = new JPanel(new SpringLayout());
        orientationBorder = new InternationalizedTitledBorder("orientation",languageInfo);
        panel.setBorder(orientationBorder);
        ButtonGroup orientationGroup = new ButtonGroup();
        panel.add(Box.createHorizontalStrut(8));
        portraitLabel = new InternationalizedLabel(null,"portrait.png",languageInfo);
        panel.add(portraitLabel);
        portraitButton = new InternationalizedRadioButton("portrait",languageInfo);
        // setAction gives the button the action's text key, and a click writes PORTRAIT to
        // PrintInfo and then applies the size shown in the combo again, the same step updateMedia
        // takes after refilling.
        portraitButton.setAction(new InternationalizedAbstractAction(languageInfo,"portrait") {
            @Override
            public void actionPerformed(ActionEvent e) {
                printInfo.setPrintAttribute(OrientationRequested.PORTRAIT);
                Media selectedSize = (Media) sizeCombo.getSelectedItem();
                if (selectedSize != null) {
                    printInfo.setPrintAttribute(selectedSize);
                }
            }
        });
        // Portrait starts selected on screen only; nothing is written to PrintInfo until a button
        // is clicked or updateColor and updateMedia run.
        portraitButton.setSelected(true);
        panel.add(portraitButton);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(Box.createHorizontalStrut(8));
        landscapeLabel = new InternationalizedLabel(null,"landscape.png",languageInfo);
        panel.add(landscapeLabel);
        landscapeButton = new InternationalizedRadioButton("landscape",languageInfo);
        // Mirrors the portrait action with LANDSCAPE, again reapplying the combo's size after the
        // orientation.
        landscapeButton.setAction(new InternationalizedAbstractAction(languageInfo,"landscape") {
            @Override
            public void actionPerformed(ActionEvent e) {
                printInfo.setPrintAttribute(OrientationRequested.LANDSCAPE);
                Media selectedSize = (Media) sizeCombo.getSelectedItem();
                if (selectedSize != null) {
                    printInfo.setPrintAttribute(selectedSize);
                }
            }
        });
        panel.add(landscapeButton);
        panel.add(Box.createHorizontalStrut(8));
        // The group makes the two buttons exclusive, so selecting one through setSelected in
        // updateOrientation clears the other.
        orientationGroup.add(portraitButton);
        orientationGroup.add(landscapeButton);
        SpringUtilities.makeCompactGrid(panel, 2, 4, 4, 4, 10, 10);
        return panel;
    }

    /**
     * Stacks the orientation box above the color box so together they form the left column of the
     * lower row.
     */
    private JPanel orientationColorPanel() {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel,BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.add(orientationPanel());
        panel.add(colorPanel());
        return panel;
    }

    /**
     * Places the orientation-and-color column to the left of the margins box.
     */
    private JPanel marginsOrientationColorPanel() {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel,BoxLayout.X_AXIS);
        panel.setLayout(layout);
        panel.add(orientationColorPanel());
        panel.add(marginsPanel());
        return panel;
    }

    /**
     * The border is on the outer panel, while the glue above and below centers the inner grid
     * vertically. Cells fill in the order left, right, top, bottom, giving left and right on the
     * first row and top and bottom on the second.
     */
    private JPanel marginsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        JPanel marginPanel = new JPanel(new SpringLayout());
        marginsBorder = new InternationalizedTitledBorder("margins" ,languageInfo);
        panel.setBorder(marginsBorder);
        // The Margins object is read once, and every margin field writes to this same instance.
        PrintInfo.Margins margins = printInfo.getMargins();
        marginPanel.add(createLeftMargin(margins));
        marginPanel.add(createRightMargin(margins));
        marginPanel.add(createTopMargin(margins));
        marginPanel.add(createBottomMargin(margins));
        SpringUtilities.makeCompactGrid(marginPanel, 2, 2, 4, 4, 10, 28);
        panel.add(Box.createVerticalGlue());
        panel.add(marginPanel);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Builds a label above a text field for the left margin. The value is only committed when the
     * field loses focus: text that Double.parseDouble accepts is stored, while anything else, such
     * as an empty field or "abc", throws and the field is reset to the stored left margin.
     */
    private JPanel createLeftMargin(PrintInfo.Margins margins) {
        JPanel leftPanel = new JPanel();
        LayoutManager leftLayout = new BoxLayout(leftPanel, BoxLayout.Y_AXIS);
        leftPanel.setLayout(leftLayout);
        leftLabel = new InternationalizedLabel("left",languageInfo);
        leftPanel.add(leftLabel);
        final JTextField leftField = new JTextField();
        leftField.setText(margins.getLeft() + "");
        leftField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    double value = Double.parseDouble(leftField.getText());
                    margins.setLeft(value);
                } catch (Exception ex) {
                    leftField.setText(margins.getLeft() + "");
                }
            }
        });
        Dimension size = leftField.getPreferredSize();
        leftField.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        leftPanel.add(leftField);
        return leftPanel;
    }

    /**
     * Same label-above-field pattern as the left margin, reading and writing the right margin.
     */
    private JPanel createRightMargin(PrintInfo.Margins margins) {
        JPanel rightPanel = new JPanel();
        LayoutManager rightLayout = new BoxLayout(rightPanel, BoxLayout.Y_AXIS);
        rightPanel.setLayout(rightLayout);
        rightLabel = new InternationalizedLabel("right",languageInfo);
        rightPanel.add(rightLabel);
        final JTextField rightField = new JTextField();
        rightField.setText(margins.getRight() + "");
        rightField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    double value = Double.parseDouble(rightField.getText());
                    margins.setRight(value);
                } catch (Exception ex) {
                    rightField.setText(margins.getRight() + "");
                }
            }
        });
        Dimension size = rightField.getPreferredSize();
        rightField.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        rightPanel.add(rightField);
        return rightPanel;
    }

    /**
     * Same label-above-field pattern as the left margin, reading and writing the top margin.
     */
    private JPanel createTopMargin(PrintInfo.Margins margins) {
        JPanel topPanel = new JPanel();
        LayoutManager topLayout = new BoxLayout(topPanel, BoxLayout.Y_AXIS);
        topPanel.setLayout(topLayout);
        topLabel = new InternationalizedLabel("top",languageInfo);
        topPanel.add(topLabel);
        final JTextField topField = new JTextField();
        topField.setText(margins.getTop() + "");
        topField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    double value = Double.parseDouble(topField.getText());
                    margins.setTop(value);
                } catch (Exception ex) {
                    topField.setText(margins.getTop() + "");
                }
            }
        });
        Dimension size = topField.getPreferredSize();
        topField.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        topPanel.add(topField);
        return topPanel;
    }

    /**
     * Same label-above-field pattern as the left margin, reading and writing the bottom margin.
     */
    private JPanel createBottomMargin(PrintInfo.Margins margins) {
        JPanel bottomPanel = new JPanel();
        LayoutManager bottomLayout = new BoxLayout(bottomPanel, BoxLayout.Y_AXIS);
        bottomPanel.setLayout(bottomLayout);
        bottomLabel = new InternationalizedLabel("bottom",languageInfo);
        bottomPanel.add(bottomLabel);
        final JTextField bottomField = new JTextField();
        bottomField.setText(margins.getBottom() + "");
        bottomField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    double value = Double.parseDouble(bottomField.getText());
                    margins.setBottom(value);
                } catch (Exception ex) {
                    bottomField.setText(margins.getBottom() + "");
                }
            }
        });
        Dimension size = bottomField.getPreferredSize();
        bottomField.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        bottomPanel.add(bottomField);
        return bottomPanel;
    }


    /**
     * Puts the two color radio buttons side by side in a one-by-two grid. updateColor is called
     * last because it needs both buttons to exist, and it sets the starting selection and writes
     * the matching Chromaticity.
     */
    private JPanel colorPanel() {
        JPanel colorPanel = new JPanel(new SpringLayout());
        colorBorder = new InternationalizedTitledBorder("color-appearance",languageInfo);
        colorPanel.setBorder(colorBorder);
        ButtonGroup colorAppearanceGroup = new ButtonGroup();
        monochromeButton = new InternationalizedRadioButton("monochrome",languageInfo);
        monochromeButton.setAction(new InternationalizedAbstractAction(languageInfo,"monochrome") {
            @Override
            public void actionPerformed(ActionEvent e) {
                printInfo.setPrintAttribute(Chromaticity.MONOCHROME);
            }
        });
        colorPanel.add(monochromeButton);
        colorButton = new InternationalizedRadioButton("color",languageInfo);
        colorButton.setAction(new InternationalizedAbstractAction(languageInfo,"color") {
            @Override
            public void actionPerformed(ActionEvent e) {
                printInfo.setPrintAttribute(Chromaticity.COLOR);
            }
        });
        colorPanel.add(colorButton);
        colorAppearanceGroup.add(monochromeButton);
        colorAppearanceGroup.add(colorButton);
        SpringUtilities.makeCompactGrid(colorPanel, 1, 2, 4, 4, 6, 8);
        updateColor();
        return colorPanel;
    }

    /**
     * Overrides any earlier choice each time it runs: a color-capable service gets both buttons
     * enabled with color selected, and any other service gets monochrome selected with both
     * buttons disabled. The Chromaticity is written to PrintInfo directly, because setSelected
     * does not run the buttons' actions.
     */
    private void updateColor() {
        if (colorEnabled()) {
            colorButton.setEnabled(true);
            monochromeButton.setEnabled(true);
            colorButton.setSelected(true);
            printInfo.setPrintAttribute(Chromaticity.COLOR);
        }else{
            monochromeButton.setSelected(true);
            colorButton.setEnabled(false);
            monochromeButton.setEnabled(false);
            printInfo.setPrintAttribute(Chromaticity.MONOCHROME);
        }
    }

    /**
     * A service that does not report ColorSupported yields null here, which is not SUPPORTED, so
     * it is treated as monochrome.
     */
    private boolean colorEnabled() {
        PrintService service = printInfo.getCurrentService();
        PrintServiceAttributeSet psas = service.getAttributes();
        ColorSupported colorSupported = (ColorSupported) psas.get(ColorSupported.class);
        return colorSupported == ColorSupported.SUPPORTED;
    }

    /**
     * Always returns the single panel built in the constructor, so callers embed the same instance
     * that the listeners update.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Keeps only MediaSizeName entries, in the order the service listed them, and returns an empty
     * list when there are none.
     */
    private List<Media> getSizeAttributes(Media[] medias) {
        List<Media> attributes = new ArrayList<Media>();
        for (Media media : medias) {
            if (media instanceof MediaSizeName) {
                attributes.add(media);
            }
        }
        return attributes;
    }

    /**
     * Keeps only MediaTray entries, in the order the service listed them; sizes and plain media
     * names are skipped.
     */
    private List<Media> getSourceAttributes(Media[] medias) {
        List<Media> attributes = new ArrayList<Media>();
        for (Media media : medias) {
            if (media instanceof MediaTray) {
                attributes.add(media);
            }
        }
        return attributes;
    }

    /**
     * One JLabel is reused for every cell. For each value it is given the display name that
     * PrintInfo looks up from the value's string form, plus the list's selection colors.
     */
    private class PrintAttributeListRenderer extends JLabel implements ListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The attribute's toString is the lookup key, for example "iso-a4" for
            // MediaSizeName.ISO_A4. A null value, as in an empty combo, becomes an empty key.
            String key = (value == null ? "" : value.toString());
            String name = printInfo.lookupPrintAttributeName(key);
            // When the lookup returns null or only blanks, the raw key is shown instead, so
            // "iso-a4" would appear as it is.
            if (name == null || "".equalsIgnoreCase(name.trim())) {
                name = key;
            }
            // JLabel is not opaque by default, and without this the selection background set below
            // would not be painted.
            setOpaque(true);
            setText(name);
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return this;
        }

    }
}
