/*
 * Builds an undecorated, always-on-top frame that shows a text label above an indeterminate
 * progress bar, with a wait cursor and with window closing ignored. Both constructors run init
 * first, then either pack to the preferred size or apply a fixed size, and finally center the
 * frame on the parent. updateText changes the label while the frame is shown.
 */
package com.callazo.green.common.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * An untitled progress bar with text. The progress bar is always indeterminate.
 *
 */

public class UntitledProgressBarWithText extends JFrame {

    /**
     * Created in init, so it exists once either constructor returns; updateText writes to it.
     */
    protected JLabel textLabel;
    public UntitledProgressBarWithText(Window parent, String text) {
        super();
        init(parent, text);
        pack();
        setLocationRelativeTo(parent);
    }

    public UntitledProgressBarWithText(Window parent, String text, Dimension size) {
        super();
        init(parent, text);
        setSize(size);
        setLocationRelativeTo(parent);
    }

    private void init(Window parent, String text) {
        // The parent must not be null, because its icon images are read here.
        setIconImages(parent.getIconImages());
        JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1000);
        bar.setIndeterminate(true);
        final JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
        textLabel = new JLabel(text);
        progressPanel.add(textLabel);
        progressPanel.add(Box.createVerticalStrut(5));
        progressPanel.add(bar);
        progressPanel.setBorder(BorderFactory.createEmptyBorder(2,5,2,5));
        progressPanel.setBackground(UIManager.getColor("Tooltip.background"));
        JPanel borderPanel = new JPanel(new BorderLayout());
        Color windowBorder = (Color)Toolkit.getDefaultToolkit().getDesktopProperty("win.frame.activeCaptionColor");

        borderPanel.setBorder(BorderFactory.createLineBorder(windowBorder, 3));
        borderPanel.add(progressPanel, BorderLayout.CENTER);
        setContentPane(borderPanel);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // This must happen before the frame becomes displayable, which is why init runs before
        // pack; calling it after pack would throw IllegalComponentStateException.
        setUndecorated(true);
        setAlwaysOnTop(true);
    }

    public void updateText(String text) {
        textLabel.setText(text);
    }
}
