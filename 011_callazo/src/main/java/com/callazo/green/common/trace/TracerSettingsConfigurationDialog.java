/*
 * Builds a modal dialog that shows the tracer's display options and its default trace colour and
 * level, and writes the edits back only when the Close button runs close(). The constructor seeds
 * every control from the TracerSettings object and from CJTrace's current defaults, then packs the
 * finished layout. While the dialog is open, the colour button's foreground holds the pending
 * default colour. close() copies each control into the settings and into CJTrace, then disposes
 * the window, which lets the blocked showDialog call return.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

class TracerSettingsConfigurationDialog extends JDialog {
    private final TracerSettings settings;

    private JCheckBox saveClassSettingsUponExitCheckBox;
    private JCheckBox addToTopCheckBox;
    private JCheckBox showFullClassPathCheckBox;
    private JCheckBox showTimestampsCheckBox;
    private ButtonGroup defaultLevelGroup;
    private JSpinner maxRowsSpinner;
    private JCheckBox defaultColorRandomCheckBox;
    /**
     * Its foreground colour doubles as the chosen default colour, which close() reads back unless
     * random colours are selected.
     */
    private JButton defaultColorChoseButton;

    /**
     * The dialog is modal (third argument true), so showing it blocks the caller until it is
     * disposed.
     */
    public TracerSettingsConfigurationDialog(JFrame parentFrame, TracerSettings settings) {
        super(parentFrame, "Tracer Configuration", true);
        this.settings = settings;
        setupUI();
        pack();
    }

    public void showDialog(){
        setLocationRelativeTo(getOwner());
        // Placement runs before show() because show() blocks on a modal dialog until close()
        // disposes it.
        show();
    }

    private void setupUI(){
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        saveClassSettingsUponExitCheckBox = new JCheckBox("Save class settings upon exit", settings.areClassSettingsSavedUponExit());
        addToTopCheckBox = new JCheckBox("Add messages to top", settings.isAddedToTop());
        showFullClassPathCheckBox = new JCheckBox("Show full class path", settings.showFullClassPath());
        showTimestampsCheckBox = new JCheckBox("Show timestamps", settings.showTimestamps());

        optionsPanel.add(saveClassSettingsUponExitCheckBox);
        optionsPanel.add(addToTopCheckBox);
        optionsPanel.add(showFullClassPathCheckBox);
        optionsPanel.add(showTimestampsCheckBox);
        optionsPanel.add(Box.createHorizontalGlue());

        JPanel maxElementsPanel = new JPanel();
        maxElementsPanel.setLayout(new BoxLayout(maxElementsPanel, BoxLayout.X_AXIS));
        // The spinner allows 0 to 50000 in steps of 100, so one arrow click from 1000 gives 1100.
        // SpinnerNumberModel rejects a starting value outside that range with an
        // IllegalArgumentException.
        SpinnerNumberModel model = new SpinnerNumberModel(settings.getMaximumNumberOfElements(), 0, 50000, 100);
        maxRowsSpinner = new JSpinner(model);
        maxRowsSpinner.setPreferredSize(new Dimension(20, maxRowsSpinner.getPreferredSize().height));
        maxElementsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        maxElementsPanel.add(new JLabel("Maximum number of messages"));
        maxElementsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        maxElementsPanel.add(maxRowsSpinner);
        maxElementsPanel.add(Box.createHorizontalGlue());

        JPanel traceDefaultsPanel = new JPanel();
        traceDefaultsPanel.setLayout(new BoxLayout(traceDefaultsPanel, BoxLayout.Y_AXIS));
        traceDefaultsPanel.setBorder(BorderFactory.createTitledBorder("Trace Color and Level Defaults"));

        JPanel defaultColorPanel = new JPanel();
        defaultColorPanel.setLayout(new BoxLayout(defaultColorPanel, BoxLayout.X_AXIS));
        // A null default colour means random colours, so the box starts checked exactly when no
        // fixed colour is stored.
        defaultColorRandomCheckBox = new JCheckBox("Use Random Colors", CJTrace.getDefaultColor() == null);
        defaultColorRandomCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The listener reads the button field, which is assigned below. This works because
                // the listener only runs on a later user click, after setupUI has finished.
                defaultColorChoseButton.setEnabled(!defaultColorRandomCheckBox.isSelected());
            }
        });
        defaultColorChoseButton = new JButton("Change Color...");
        defaultColorChoseButton.setForeground(CJTrace.getDefaultColor());
        defaultColorChoseButton.setBackground(Color.WHITE);
        defaultColorChoseButton.setOpaque(true);
        // The button starts enabled only when a fixed default colour exists, matching the
        // unchecked random box.
        defaultColorChoseButton.setEnabled(CJTrace.getDefaultColor() != null);
        defaultColorChoseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The editor opens on CJTrace's stored default, not on the button's pending
                // colour. A null result is treated as a cancel and leaves the previous choice in
                // place.
                Color newC = TracerFrame.showEditColorDialog(TracerSettingsConfigurationDialog.this, CJTrace.getDefaultColor());
                if(newC != null){
                    defaultColorChoseButton.setForeground(newC);
                }
            }
        });
        defaultColorPanel.add(defaultColorRandomCheckBox);
        defaultColorPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        defaultColorPanel.add(defaultColorChoseButton);
        defaultColorPanel.add(Box.createHorizontalGlue());

        JPanel defaultLevelPanel = new JPanel();
        defaultLevelPanel.setLayout(new BoxLayout(defaultLevelPanel, BoxLayout.X_AXIS));
        defaultLevelGroup = new ButtonGroup();
        for (int i = 0; i < CJTrace.levels.length; i++) {
            CJTrace.Level level = CJTrace.levels[i];
            // Only the radio button whose level equals the current default starts selected. The
            // ButtonGroup keeps at most one selected.
            JRadioButton levelButton = new JRadioButton(level.toString(), CJTrace.getDefaultLevel() == level);
            // The model's action command carries the level name, so close() can map the selected
            // model back to a Level through findLevelByName.
            levelButton.getModel().setActionCommand(level.toString());
            defaultLevelGroup.add(levelButton);
            defaultLevelPanel.add(levelButton);
        }
        defaultLevelPanel.add(Box.createHorizontalGlue());

        traceDefaultsPanel.add(defaultColorPanel);
        traceDefaultsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        traceDefaultsPanel.add(defaultLevelPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        buttonPanel.add(Box.createVerticalGlue());
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createVerticalGlue());

        mainPanel.add(optionsPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(maxElementsPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(traceDefaultsPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(buttonPanel);
        setContentPane(mainPanel);
    }

    private void close(){
        settings.addToTop(addToTopCheckBox.isSelected());
        settings.saveClassSettingsUponExit(saveClassSettingsUponExitCheckBox.isSelected());
        settings.showFullClassPath(showFullClassPathCheckBox.isSelected());
        settings.showTimestamps(showTimestampsCheckBox.isSelected());
        // The spinner value is read as a Number and narrowed to an int.
        settings.setMaximumNumberOfElements(((Number)maxRowsSpinner.getValue()).intValue());

        // OFF stays as the level only if the name lookup throws IllegalArgumentException.
        CJTrace.Level level = CJTrace.OFF;
        try {
            level = CJTrace.findLevelByName(defaultLevelGroup.getSelection().getActionCommand());
        } catch (IllegalArgumentException e){e.printStackTrace();}

        // Random colours are stored as a null colour, which is the same convention the random
        // checkbox uses when it is first set.
        Color c = defaultColorRandomCheckBox.isSelected()?null:defaultColorChoseButton.getForeground();
        CJTrace.setDefaults(level, c);

        dispose();
    }
}
