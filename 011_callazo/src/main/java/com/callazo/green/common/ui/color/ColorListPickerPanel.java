/*
 * Builds a panel with a fixed-width scrolling ColorListControl beside add and delete icon buttons,
 * and notifies registered ColorsChangedListener observers after each edit made with those buttons.
 * Add opens a JColorChooser dialog and passes the chosen color to the control's model, which
 * appends it or reselects it; delete removes the selected row through the same model. Icons and
 * tooltips come from LanguageInfo and are reloaded whenever languageInfoChanged supplies a new
 * one. Colors set through setColors trigger no notification.
 */
package com.callazo.green.common.ui.color;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.color.ColorList;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ColorListPickerPanel extends JPanel implements InternationalizationObserver
{
    private JButton addButton;
    private JButton deleteButton;
    private LanguageInfo languageInfo;
    private ColorListControl colorListControl;

    /**
     * init must run before initResources, which puts icons on the buttons init creates; fields
     * declared at the end of the class, such as colorChooser and observableOverlord, are already
     * set before this body runs.
     */
    public ColorListPickerPanel(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        init();
        initResources();
    }

    private void init()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.X_AXIS));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 5));

        JPanel colorListPanel = new JPanel();
        colorListPanel.setLayout(new BoxLayout(colorListPanel, BoxLayout.X_AXIS));

        colorListControl = new ColorListControl();

        scrollPane = new JScrollPane(colorListControl);
        // Minimum, maximum and preferred widths are all 128, which keeps the list at that width in
        // the BoxLayout; the height can range from 25 upward, with 170 preferred.
        scrollPane.setMinimumSize(new Dimension(128, 25));
        scrollPane.setMaximumSize(new Dimension(128, Integer.MAX_VALUE));
        scrollPane.setPreferredSize(new Dimension(128, 170));

        colorListPanel.add(scrollPane);
        colorListPanel.add(Box.createVerticalGlue());

        JPanel colorAddSubtractPanel = new JPanel();
        colorAddSubtractPanel.setLayout(new BoxLayout(colorAddSubtractPanel, BoxLayout.Y_AXIS));

        addButton = new JButton();
        addButton.addActionListener(new AddButtonAction());
        // With no content area and no border, only the icon shows.
        addButton.setContentAreaFilled(false);
        addButton.setBorder(null);

        deleteButton = new JButton();
        deleteButton.addActionListener(new RemoveButtonAction());
        deleteButton.setContentAreaFilled(false);
        deleteButton.setBorder(null);

        colorAddSubtractPanel.add(Box.createRigidArea(new Dimension(0, 7)));
        colorAddSubtractPanel.add(addButton);
        colorAddSubtractPanel.add(Box.createRigidArea(new Dimension(0, 7)));
        colorAddSubtractPanel.add(deleteButton);
        colorAddSubtractPanel.add(Box.createVerticalGlue());

        borderPanel.add(colorListPanel);
        borderPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        borderPanel.add(colorAddSubtractPanel);
        borderPanel.add(Box.createHorizontalGlue());

        add(borderPanel);

    }

    /**
     * The resource names never change, only the LanguageInfo they are looked up in; calling this
     * again overwrites the earlier icons and tooltips.
     */
    private void initResources()
    {
        addButton.setIcon(languageInfo.getImageIcon("add-green.png"));
        addButton.setDisabledIcon(languageInfo.getImageIcon("add-green-disabled.png"));
        addButton.setPressedIcon(languageInfo.getImageIcon("add-green-pressed.png"));
        addButton.setToolTipText(languageInfo.getText("button.add.tooltip"));

        deleteButton.setIcon(languageInfo.getImageIcon("remove-red.png"));
        deleteButton.setDisabledIcon(languageInfo.getImageIcon("remove-red-disabled.png"));
        deleteButton.setPressedIcon(languageInfo.getImageIcon("remove-red-pressed.png"));
        deleteButton.setToolTipText(languageInfo.getText("button.delete.tooltip"));
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        initResources();
    }

    private class AddButtonAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // showDialog returns null when the user cancels, and then nothing changes; the dialog
            // starts from colorChooser's color, which nothing in this class sets.
            Color color = JColorChooser.showDialog(ColorListPickerPanel.this, languageInfo.getText("color.chooser.name"), colorChooser.getColor());
            if (color != null)
            {
                colorListControl.getColorListModel().add(color);
                // The model's add has already selected the new or existing row, so scrolling to
                // the selection brings that color into view.
                colorListControl.ensureIndexIsVisible(colorListControl.getSelectedIndex());

                notifyColorsChanged();
            }
        }
    }

    private class RemoveButtonAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            int index = colorListControl.getSelectedIndex();
            // The check skips -1, meaning no selection, and any index past the end of the current
            // list.
            if (index > -1 && index < getColors().size())
            {
                colorListControl.getColorListModel().remove(index);
                // The model has already selected a neighboring row, and this scrolls to it.
                colorListControl.ensureIndexIsVisible(colorListControl.getSelectedIndex());

                notifyColorsChanged();
            }
        }
    }

    public void setColors(ColorList colors)
    {
        colorListControl.setColors(colors);
    }

    public ColorList getColors()
    {
        return colorListControl.getColors();
    }

    /**
     * The children are switched as well, so the list control paints every swatch gray while
     * disabled.
     */
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);

        colorListControl.setEnabled(enable);
        addButton.setEnabled(enable);
        deleteButton.setEnabled(enable);
        scrollPane.setEnabled(enable);
    }

    /**
     * Each observer receives the ColorList from getColors, which is the same object the control's
     * model holds.
     */
    private void notifyColorsChanged()
    {
        observableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((ColorsChangedListener)observer).colorsChanged(getColors());
            }
        });
    }

    /**
     * The inEventQueue flag is passed unchanged to ObservableOverlord.
     */
    public void addColorChangeListener(ColorsChangedListener observer, boolean inEventQueue)
    {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void remove(ColorsChangedListener observer)
    {
        observableOverlord.removeObserver(observer);
    }

    private JColorChooser colorChooser = new JColorChooser();
    private JScrollPane scrollPane;
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    public interface ColorsChangedListener
    {
        public void colorsChanged(ColorList colors);
    }
}
