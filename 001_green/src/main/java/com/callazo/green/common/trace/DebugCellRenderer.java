/*
 * Draws one trace entry of a Swing list as a row: an expand twisty, an error icon, an optional
 * time, the class name and the message, with an optional stack-trace area below. One panel is
 * reused for every cell, so getListCellRendererComponent resets every widget from the TraceInfo on
 * each call. The mouse handlers use the twisty's bounds to decide whether a click toggles the
 * entry's exception display.
 */
package com.callazo.green.common.trace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

class DebugCellRenderer extends JPanel implements ListCellRenderer {
    private static DateFormat df = new SimpleDateFormat("HH:mm:ss");

    private final TracerSettings settings;
    private final JLabel twisty;
    private final JLabel errorIcon;
    private final JLabel className;
    private final JLabel timeStamp;
    private final JLabel descMsg;
    private final JTextArea stackTrace;

    DebugCellRenderer(TracerSettings tracerSettings)
    {
        settings = tracerSettings;

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.setOpaque(false);

        twisty = new JLabel();
        twisty.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        errorIcon = new JLabel();
        className = new JLabel();
        timeStamp = new JLabel();
        descMsg = new JLabel();
        descMsg.setFont(descMsg.getFont().deriveFont(Font.PLAIN));
            
        mainPanel.add(twisty);
        mainPanel.add(errorIcon);
        mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        mainPanel.add(timeStamp);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mainPanel.add(className);
        mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        mainPanel.add(descMsg);
        mainPanel.add(Box.createHorizontalGlue());

        stackTrace = new JTextArea();
        stackTrace.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));
        stackTrace.setBackground(Color.WHITE);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(mainPanel);
        add(stackTrace);
    }

    /**
     * A single press toggles only when it lands on the twisty, and a double click toggles only
     * when it lands elsewhere, so the two handlers never both toggle for the same point.
     */
    public void mousePressed(TracerListModel listModel, int idx, Point p)
    {
        if (twisty.contains(p))
                listModel.toggleExceptionShown(idx);
    }

    public void doubleClicked(TracerListModel listModel, int idx, Point p)
    {
        if (!twisty.contains(p))
                listModel.toggleExceptionShown(idx);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        TracerListModel.TraceInfo info = (TracerListModel.TraceInfo) value;

        // An entry with no exception trace always shows the disabled collapsed icon, whatever its
        // isExpanded value.
        if (info.exceptionTrace == null)
            twisty.setIcon(Icons.COLLAPSED_DISABLED.getIcon());
        else
            twisty.setIcon(info.isExpanded ? Icons.EXPANDED.getIcon() : Icons.COLLAPSED.getIcon());

        errorIcon.setIcon(info.isError ? Icons.ERROR.getIcon() : Icons.NO_ERROR.getIcon());
        className.setText(settings.showFullClassPath() ? info.getClassFQName() : info.getClassName());
        className.setForeground(info.getColor());
        // When timestamps are off, the label is hidden and keeps its old text rather than being
        // formatted again.
        timeStamp.setVisible(settings.showTimestamps());
        if (timeStamp.isVisible())
            timeStamp.setText(df.format(info.time));
        descMsg.setText(info.descMsg);

        // A collapsed row hides the stack area, so it adds nothing to the vertical layout and the
        // row stays one line high.
        stackTrace.setVisible(info.isExpanded);
        if (stackTrace.isVisible())
            stackTrace.setText(info.exceptionTrace);
        setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);
        // Lays out the reused panel again after the visibility and text changes above, before the
        // list paints it.
        validate();

        return this;
    }
}
