/*
 * Builds the Setup tab of a print dialog: a media section with paper-size and tray choices, an
 * orientation section, a colour section and four margin fields, all bound to a shared PrintInfo.
 * The constructor builds each section once and stores its labels, borders and buttons in fields,
 * so languageInfoChanged can relabel them and printInfoChanged can refill them later. Media and
 * colour choices come from the print service that PrintInfo currently holds. Every user choice is
 * pushed straight into PrintInfo as a print attribute or a margin value, so PrintInfo is the only
 * state shared with the rest of the dialog.
 */
package com.callazo.green.common.ui.print.dialog;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedTitledBorder;
import com.callazo.green.common.ui.print.SpringUtilities;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Iterator;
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

public class SetupPanel implements InternationalizationObserver, PrintInfo.Listener {
    /**
     * Shared model that every control writes to; this panel also listens to it for service
     * changes.
     */
    private PrintInfo printInfo;
    private LanguageInfo languageInfo;
    private JPanel panel;

    private InternationalizedRadioButton monochromeButton;
    private InternationalizedRadioButton colorButton;

    /**
     * The size and source combos read from the two models below, which updateMedia empties and
     * refills in place rather than creating new combos.
     */
    private JComboBox sizeCombo;
    private JComboBox sourceCombo;
    private DefaultComboBoxModel sizeComboModel;
    private DefaultComboBoxModel sourceComboModel;

    /**
     * The titled borders and labels below are created by the section builders and stored here only
     * so languageInfoChanged can reach them.
     */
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

    /**
     * Registers as a listener and then builds the sections top to bottom: media first, then a row
     * with orientation and colour beside the margins, with vertical glue after each to absorb
     * extra height.
     */
    public SetupPanel(PrintInfo inPrintInfo, LanguageInfo inLanguageInfo) {
        printInfo = inPrintInfo;
        languageInfo = inLanguageInfo;

        panel = new JPanel();

        inPrintInfo.addListener(this);

        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setName(inLanguageInfo.getText("setup"));
        panel.setLayout(layout);

        panel.add(mediaPanel());
        panel.add(Box.createVerticalGlue());
        panel.add(marginsOrientationColorPanel());
        panel.add(Box.createVerticalGlue());
    }

    /**
     * Relabels every stored component in place; any new captioned control must be added here as
     * well, or it keeps its old language after a switch.
     */
    public void languageInfoChanged(LanguageInfo inLanguageInfo) {
        panel.setName(inLanguageInfo.getText("setup"));
        mediaBorder.languageInfoChanged(inLanguageInfo);
        sizeLabel.languageInfoChanged(inLanguageInfo);
        sourceLabel.languageInfoChanged(inLanguageInfo);

        orientationBorder.languageInfoChanged(inLanguageInfo);
        portraitLabel.languageInfoChanged(inLanguageInfo);
        portraitButton.languageInfoChanged(inLanguageInfo);
        landscapeLabel.languageInfoChanged(inLanguageInfo);
        landscapeButton.languageInfoChanged(inLanguageInfo);

        marginsBorder.languageInfoChanged(inLanguageInfo);
        leftLabel.languageInfoChanged(inLanguageInfo);
        rightLabel.languageInfoChanged(inLanguageInfo);
        topLabel.languageInfoChanged(inLanguageInfo);
        bottomLabel.languageInfoChanged(inLanguageInfo);

        colorBorder.languageInfoChanged(inLanguageInfo);
        monochromeButton.languageInfoChanged(inLanguageInfo);
        colorButton.languageInfoChanged(inLanguageInfo);

        panel.repaint();
    }

    /**
     * Any other flag value is ignored here, so margin or attribute changes made elsewhere are not
     * reflected back into these controls.
     */
    public void printInfoChanged(int inChangeFlag) {
        // 1 signals that the current print service changed
        if (inChangeFlag == 1) {
            updateMedia();
            updateColor();
            panel.repaint();
        }
    }

    /**
     * Asks the current service which Media values it supports for printable documents under the
     * current request attributes, then splits that list into paper sizes and trays for the two
     * combos.
     */
    private JPanel mediaPanel() {
        JPanel mediaPanel = new JPanel(new SpringLayout());
        mediaBorder = new InternationalizedTitledBorder("media", languageInfo);
        mediaPanel.setBorder(mediaBorder);

        sizeLabel = new InternationalizedLabel("size", languageInfo);
        sizeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        mediaPanel.add(sizeLabel);

        PrintRequestAttributeSet prar = printInfo.getPrintAttributeSet();
        // Called before getCurrentService; its return value is not used.
        printInfo.getServices();
        PrintService ps = printInfo.getCurrentService();
        Media[] medias = (Media[]) ps.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PRINTABLE, prar);

        sizeComboModel = new DefaultComboBoxModel(getAttributes(true, medias).toArray());
        sizeCombo = new JComboBox(sizeComboModel);
        sizeCombo.setRenderer(new PrintAttributeListRenderer());
        sizeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                storeMedia(sizeCombo);
            }
        });
        mediaPanel.add(sizeCombo);

        sourceComboModel = new DefaultComboBoxModel(getAttributes(false, medias).toArray());
        sourceCombo = new JComboBox(sourceComboModel);
        sourceCombo.setRenderer(new PrintAttributeListRenderer());
        sourceCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                storeMedia(sourceCombo);
            }
        });
        // With zero or one tray there is nothing to choose, so the source combo is disabled; for
        // example two trays leave it enabled.
        sourceCombo.setEnabled(sourceComboModel.getSize() > 1);

        sourceLabel = new InternationalizedLabel("source", languageInfo);
        sourceLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        // Children are added in row order (size label, size combo, source label, source combo) so
        // the 2 by 2 grid puts each label to the left of its combo.
        mediaPanel.add(sourceLabel);
        mediaPanel.add(sourceCombo);

        SpringUtilities.makeCompactGrid(mediaPanel, 2, 2, 4, 4, 6, 8);

        return mediaPanel;
    }

    /**
     * Same query as mediaPanel, but against the newly chosen service, refilling the existing
     * models so the combos keep their listeners.
     */
    private void updateMedia() {
        printInfo.getServices();
        PrintService ps = printInfo.getCurrentService();
        PrintRequestAttributeSet pras = printInfo.getPrintAttributeSet();
        Media[] medias = (Media[]) ps.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PRINTABLE, pras);

        // Adding the first element to an emptied DefaultComboBoxModel selects it and makes the
        // combo fire its action listener, so each refill stores its first entry through
        // storeMedia.
        sizeComboModel.removeAllElements();
        Iterator sizeIterator = getAttributes(true, medias).iterator();
        while (sizeIterator.hasNext()) {
            Object nextSize = sizeIterator.next();
            sizeComboModel.addElement(nextSize);
        }

        sourceComboModel.removeAllElements();
        Iterator trayIterator = getAttributes(false, medias).iterator();
        while (trayIterator.hasNext()) {
            Object nextTray = trayIterator.next();
            sourceComboModel.addElement(nextTray);
        }
        // The first listed tray has just replaced the size in the Media category, so the size the
        // combo shows is stored again.
        storeMedia(sizeCombo);

        sourceCombo.setEnabled(sourceComboModel.getSize() > 1);
        sizeCombo.revalidate();
        sourceCombo.revalidate();
    }

    /**
     * A size and a tray both belong to the Media category, so whichever combo fires last decides
     * the Media value sent to PrintInfo; an empty combo has no selection and stores nothing.
     */
    private void storeMedia(JComboBox combo) {
        Object selected = combo.getSelectedItem();
        if (selected != null) {
            printInfo.setPrintAttribute((Media) selected);
        }
    }

    /**
     * Eight children fill a 2 by 4 grid in row order: strut, portrait icon, portrait button,
     * strut, then the same for landscape.
     */
    private JPanel orientationPanel() {
        JPanel panel = new JPanel(new SpringLayout());
        orientationBorder = new InternationalizedTitledBorder("orientation", languageInfo);
        panel.setBorder(orientationBorder);

        ButtonGroup orientationGroup = new ButtonGroup();

        panel.add(Box.createHorizontalStrut(8));

        portraitLabel = new InternationalizedLabel(null, "portrait.png", languageInfo);
        panel.add(portraitLabel);
        portraitButton = new InternationalizedRadioButton("portrait", languageInfo);
        portraitButton.setAction(new InternationalizedAbstractAction(languageInfo, "portrait") {
            public void actionPerformed(ActionEvent ae) {
                printInfo.setPrintAttribute(OrientationRequested.PORTRAIT);
            }
        });
        // setSelected fires no action, so portrait is only shown as chosen; no orientation
        // attribute is stored until the user clicks one of the buttons.
        portraitButton.setSelected(true);
        panel.add(portraitButton);

        panel.add(Box.createHorizontalStrut(8));

        panel.add(Box.createHorizontalStrut(8));

        landscapeLabel = new InternationalizedLabel(null, "landscape.png", languageInfo);
        panel.add(landscapeLabel);
        landscapeButton = new InternationalizedRadioButton("landscape", languageInfo);
        landscapeButton.setAction(new InternationalizedAbstractAction(languageInfo, "landscape") {
            public void actionPerformed(ActionEvent ae) {
                printInfo.setPrintAttribute(OrientationRequested.LANDSCAPE);
            }
        });
        panel.add(landscapeButton);

        panel.add(Box.createHorizontalStrut(8));

        // The button group keeps exactly one of the two orientations selected at a time.
        orientationGroup.add(portraitButton);
        orientationGroup.add(landscapeButton);

        SpringUtilities.makeCompactGrid(panel, 2, 4, 4, 4, 10, 10);

        return panel;
    }

    /**
     * Stacks orientation above colour, forming the left column of the lower row.
     */
    private JPanel orientationColorPanel() {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.add(orientationPanel());
        panel.add(colorPanel());

        return panel;
    }

    /**
     * Places the orientation and colour column to the left of the margins section.
     */
    private JPanel marginsOrientationColorPanel() {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(layout);
        panel.add(orientationColorPanel());
        panel.add(marginsPanel());

        return panel;
    }

    /**
     * The single Margins object is passed to all four builders, so each field edits its own side
     * of the same object; the 2 by 2 grid puts left and right on the first row and top and bottom
     * on the second.
     */
    private JPanel marginsPanel() {
        JPanel panel = new JPanel(new SpringLayout());
        marginsBorder = new InternationalizedTitledBorder("margins", languageInfo);
        panel.setBorder(marginsBorder);
        final PrintInfo.Margins margins = printInfo.getMargins();

        panel.add(createLeftMargin(margins));
        panel.add(createRightMargin(margins));
        panel.add(createTopMargin(margins));
        panel.add(createBottomMargin(margins));

        SpringUtilities.makeCompactGrid(panel, 2, 2, 4, 4, 10, 28);

        return panel;
    }

    /**
     * A label above a text field holding the string form of the current left margin.
     */
    private JPanel createLeftMargin(final PrintInfo.Margins margins) {
        JPanel leftPanel = new JPanel();
        LayoutManager leftLayout = new BoxLayout(leftPanel, BoxLayout.Y_AXIS);
        leftPanel.setLayout(leftLayout);

        leftLabel = new InternationalizedLabel("left", languageInfo);
        leftPanel.add(leftLabel);

        final JTextField leftField = new JTextField();

        leftField.setText(margins.getLeft() + "");

        // The value is only committed when the field loses focus. Text such as "1.5" is parsed and
        // stored; text that fails to parse, or a setter that throws, puts the last stored value
        // back into the field.
        leftField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                try {
                    double value = Double.parseDouble(leftField.getText());
                    margins.setLeft(value);
                } catch (Exception e) {
                    leftField.setText(margins.getLeft() + "");
                }
            }
        });

        leftPanel.add(leftField);

        return leftPanel;
    }

    /**
     * Same as the left margin but bound to the right side of the Margins object.
     */
    private JPanel createRightMargin(final PrintInfo.Margins margins) {
        JPanel rightPanel = new JPanel();
        LayoutManager rightLayout = new BoxLayout(rightPanel, BoxLayout.Y_AXIS);
        rightPanel.setLayout(rightLayout);

        rightLabel = new InternationalizedLabel("right", languageInfo);
        rightPanel.add(rightLabel);

        final JTextField rightField = new JTextField();

        rightField.setText(margins.getRight() + "");

        // Parses on focus loss and restores the stored right margin on any failure.
        rightField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                try {
                    double value = Double.parseDouble(rightField.getText());
                    margins.setRight(value);
                } catch (Exception e) {
                    rightField.setText(margins.getRight() + "");
                }
            }
        });

        rightPanel.add(rightField);

        return rightPanel;
    }

    /**
     * Same pattern for the top margin.
     */
    private JPanel createTopMargin(final PrintInfo.Margins margins) {
        JPanel topPanel = new JPanel();
        LayoutManager topLayout = new BoxLayout(topPanel, BoxLayout.Y_AXIS);
        topPanel.setLayout(topLayout);

        topLabel = new InternationalizedLabel("top", languageInfo);
        topPanel.add(topLabel);

        final JTextField topField = new JTextField();

        topField.setText(margins.getTop() + "");

        // Parses on focus loss and restores the stored top margin on any failure.
        topField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                try {
                    double value = Double.parseDouble(topField.getText());
                    margins.setTop(value);
                } catch (Exception e) {
                    topField.setText(margins.getTop() + "");
                }
            }
        });

        topPanel.add(topField);

        return topPanel;
    }

    /**
     * Same pattern for the bottom margin.
     */
    private JPanel createBottomMargin(final PrintInfo.Margins margins) {
        JPanel bottomPanel = new JPanel();
        LayoutManager bottomLayout = new BoxLayout(bottomPanel, BoxLayout.Y_AXIS);
        bottomPanel.setLayout(bottomLayout);

        bottomLabel = new InternationalizedLabel("bottom", languageInfo);
        bottomPanel.add(bottomLabel);

        final JTextField bottomField = new JTextField();

        bottomField.setText(margins.getBottom() + "");

        // Parses on focus loss and restores the stored bottom margin on any failure.
        bottomField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                try {
                    double value = Double.parseDouble(bottomField.getText());
                    margins.setBottom(value);
                } catch (Exception e) {
                    bottomField.setText(margins.getBottom() + "");
                }
            }
        });

        bottomPanel.add(bottomField);

        return bottomPanel;
    }

    /**
     * Builds a single row with monochrome and colour buttons, each storing its Chromaticity
     * attribute when clicked.
     */
    private JPanel colorPanel() {
        JPanel colorPanel = new JPanel(new SpringLayout());
        colorBorder = new InternationalizedTitledBorder("color-appearance", languageInfo);
        colorPanel.setBorder(colorBorder);

        final ButtonGroup colorAppearanceGroup = new ButtonGroup();

        monochromeButton = new InternationalizedRadioButton("monochrome", languageInfo);
        monochromeButton.setAction(new InternationalizedAbstractAction(languageInfo, "monochrome") {
            public void actionPerformed(ActionEvent ae) {
                printInfo.setPrintAttribute(Chromaticity.MONOCHROME);
            }
        });

        colorPanel.add(monochromeButton);

        colorButton = new InternationalizedRadioButton("color", languageInfo);

        colorButton.setAction(new InternationalizedAbstractAction(languageInfo, "color") {
            public void actionPerformed(ActionEvent ae) {
                printInfo.setPrintAttribute(Chromaticity.COLOR);
            }
        });

        colorPanel.add(colorButton);

        colorAppearanceGroup.add(monochromeButton);
        colorAppearanceGroup.add(colorButton);

        SpringUtilities.makeCompactGrid(colorPanel, 1, 2, 4, 4, 6, 8);

        // Must run after both buttons exist, because it enables, disables and selects them and
        // stores the starting chromaticity for the current service.
        updateColor();

        return colorPanel;
    }

    /**
     * A colour-capable service gets both buttons enabled with colour selected and stored. Any
     * other service gets monochrome selected and stored and both buttons disabled. Because this
     * also runs on each service change, an earlier monochrome choice is replaced by colour
     * whenever the new service supports colour.
     */
    private void updateColor() {
        if (colorEnabled()) {
            colorButton.setEnabled(true);
            monochromeButton.setEnabled(true);
            colorButton.setSelected(true);
            printInfo.setPrintAttribute(Chromaticity.COLOR);
        } else {
            monochromeButton.setSelected(true);
            colorButton.setEnabled(false);
            monochromeButton.setEnabled(false);
            printInfo.setPrintAttribute(Chromaticity.MONOCHROME);
        }
    }

    /**
     * A service that does not report ColorSupported at all gives null from the attribute set,
     * which counts as not supporting colour.
     */
    private boolean colorEnabled() {
        PrintService ps = printInfo.getCurrentService();
        PrintServiceAttributeSet psas = ps.getAttributes();
        ColorSupported colorSupported = (ColorSupported) psas.get(ColorSupported.class);
        return colorSupported == ColorSupported.SUPPORTED;
    }

    /**
     * Returns the panel built in the constructor; every call returns the same instance.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Keeps the input order and selects by subclass: with [ISO_A4, NA_LETTER, MAIN], sizes give
     * [ISO_A4, NA_LETTER] and trays give [MAIN]. Media that are neither MediaSizeName nor
     * MediaTray, such as MediaName, appear in neither list.
     */
    private List<Media> getAttributes(boolean isMediaSize, Media[] media) {
        List<Media> attributes = new ArrayList<Media>();

        for (Media aMedia : media) {
            if ((isMediaSize && (aMedia instanceof MediaSizeName)) || (!isMediaSize && aMedia instanceof MediaTray)) {
                attributes.add(aMedia);
            }
        }

        return attributes;
    }

    /**
     * One JLabel is reused for every cell. It shows the name PrintInfo finds for the attribute's
     * string form, for example ISO_A4 looked up as "iso-a4". When no name is found or the name is
     * blank, the raw string is shown instead.
     */
    private class PrintAttributeListRenderer extends JLabel implements ListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // A null value, as for an empty combo, is looked up with an empty key instead of
            // failing.
            String key = value == null ? "" : value.toString();
            String name = printInfo.lookupPrintAttributeName(key);

            if (name == null || "".equalsIgnoreCase(name.trim())) {
                name = key;
            }

            // A JLabel is transparent by default, so without this call the selection background
            // set below would never be painted.
            setOpaque(true);
            setText(name);
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

            return this;
        }
    }
}
