/*
 * Draws one trace entry in a list. The top row holds an expand toggle icon, an error or no-error
 * icon, an optional time, the class name in the entry's colour and the message. Below it a stack
 * trace area appears only when the entry is expanded. One panel instance is reconfigured and
 * returned for every row, so each call resets every child whose content varies. mousePressed and
 * doubleClicked take a click point and toggle the entry's expansion in the TracerListModel.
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
    /**
     * Shared by every instance; formats hours, minutes and seconds only, such as 09:05:41.
     */
    private static DateFormat df = new SimpleDateFormat("HH:mm:ss");

    private final TracerSettings settings;

    private final JLabel twisty;
    private final JLabel errorIcon;
    private final JLabel className;
    private final JLabel timeStamp;
    private final JLabel descMsg;
    private final JTextArea stackTrace;

    DebugCellRenderer(TracerSettings tracerSettings) {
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
        mainPanel.add(Box.createRigidArea(new Dimension(5,0)));
        mainPanel.add(timeStamp);
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));
        mainPanel.add(className);
        mainPanel.add(Box.createRigidArea(new Dimension(10,0)));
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
     * JComponent.contains tests p against the twisty label's own bounds from its origin, so p must
     * already be in that label's coordinates.
     */
    public void mousePressed(TracerListModel listModel, int idx, Point p){
        if (twisty.contains(p)){
            listModel.toggleExceptionShown(idx);
        }
    }

    /**
     * Double clicks away from the toggle also toggle expansion. Clicks on the toggle are left to
     * mousePressed, so one gesture is not handled by both methods.
     */
    public void doubleClicked(TracerListModel listModel, int idx, Point p){
        if (!twisty.contains(p)){
            listModel.toggleExceptionShown(idx);
        }
    }

    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {

        TracerListModel.TraceInfo info = (TracerListModel.TraceInfo)value;

        // Entries without an exception trace get the disabled collapsed icon whatever isExpanded
        // holds, since there is nothing to expand.
        if (info.exceptionTrace == null)
            twisty.setIcon(Icons.COLLAPSED_DISABLED.getIcon());
        else
            twisty.setIcon(info.isExpanded ? Icons.EXPANDED.getIcon() : Icons.COLLAPSED.getIcon());

        errorIcon.setIcon(info.isError ? Icons.ERROR.getIcon() : Icons.NO_ERROR.getIcon());

        className.setText(settings.showFullClassPath() ? info.getClassFQName() : info.getClassName());
        className.setForeground(info.getColor());

        timeStamp.setVisible(settings.showTimestamps());
        if (timeStamp.isVisible()) timeStamp.setText(df.format(info.time));

        descMsg.setText(info.descMsg);

        stackTrace.setVisible(info.isExpanded);
        if (stackTrace.isVisible()) stackTrace.setText(info.exceptionTrace);

        setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);

        // Lays out the children again after the time label and stack trace area changed
        // visibility, so the row painted matches this entry rather than the previous one.
        validate();

        return this;
    }
}
