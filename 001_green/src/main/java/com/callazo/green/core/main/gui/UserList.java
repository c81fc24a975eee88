/*
 * Shows user sessions in a Swing list where each row is drawn by one shared panel holding a notify
 * button, a session-type icon, the display name and the login time. A renderer is only painted and
 * never receives input, so the list's mouse listener finds the row under the pointer, moves the
 * event into that cell's coordinates, sets up the renderer for that row, and hands the event to
 * it. The renderer passes the event on to the notify button, which then runs the supplied action.
 * Sessions live in a private model that fires single-row add and remove events so the list
 * repaints.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class UserList extends JList {
    private final static CJTrace trace = new CJTrace(UserList.class);
    /**
     * The notify action is used for every row's button: its small icon becomes the button image,
     * its name becomes the tooltip, and the action itself is added as the button's listener.
     */
    public UserList(Action notifyAction) {
        super(new UserListModel());
        setCellRenderer(new UserListCellRenderer(notifyAction));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                processEvent(e);
            }

            public void mousePressed(MouseEvent e) {
                processEvent(e);
            }

            public void mouseReleased(MouseEvent e) {
                processEvent(e);
            }

            // Press, release and click are all forwarded so the button sees the full sequence it
            // needs before it fires; popup-trigger events are dropped here.
            private void processEvent(MouseEvent e) {
                if (e.isPopupTrigger())
                    return;

                Point p = e.getPoint();
                // locationToIndex returns the nearest row even when the pointer is below the last
                // one, so the bounds check rejects clicks in empty space; an empty list gives -1.
                int idx = locationToIndex(p);
                if (idx > -1) {
                    Rectangle bounds = getCellBounds(idx, idx);
                    if (!bounds.contains(p))
                        return;

                    // Moves the event into cell coordinates: with 30-pixel rows, a click at (40,
                    // 75) on row 2, whose bounds start at (0, 60), becomes (40, 15).
                    e.translatePoint(-bounds.x, -bounds.y);
                    UserListCellRenderer cellRenderer = (UserListCellRenderer) getCellRenderer();
                    // The renderer is shared by all rows, so it is first set up for the clicked
                    // session; this also sets the button's enabled state for that row.
                    cellRenderer.getListCellRendererComponent(UserList.this, getModel().getElementAt(idx), idx, true, true);
                    cellRenderer.processMouseEvent(e);
                }
            }
        });
    }


    public void add(UserSession session) {
        ((UserListModel) getModel()).add(session);
    }

    public void remove(UserSession session) {
        ((UserListModel) getModel()).remove(session);
    }

    public boolean isEmpty(){
        return ((UserListModel)getModel()).getSize() == 0;
    }

    /**
     * Keeps sessions in insertion order; add, remove and getElementAt are synchronized on the
     * model, but getSize is not.
     */
    private static class UserListModel extends AbstractListModel {
        private List sessions;

        public UserListModel() {
            sessions = new ArrayList();
        }

        public synchronized void add(UserSession session) {
            // The size read before appending is the new row's index; with two sessions already
            // present it is 2, and the event covers the interval [2, 2].
            int idx = sessions.size();
            sessions.add(session);
            if (trace.general) trace.info("Added session " + session.getId() + " as idx=" + idx);
            fireIntervalAdded(this, idx, idx);
        }

        public synchronized void remove(UserSession session) {
            // indexOf compares with equals and removes only the first match; a session that is not
            // present is ignored and fires no event.
            int idx = sessions.indexOf(session);
            if (idx != -1) {
                if (trace.general) trace.info("Removed session " + session.getId() + " as idx=" + idx);
                sessions.remove(idx);
                fireIntervalRemoved(this, idx, idx);
            }
        }

        public int getSize() {
            return sessions.size();
        }

        public synchronized Object getElementAt(int index) {
            return sessions.get(index);
        }
    }

    private static class UserListCellRenderer extends JPanel implements ListCellRenderer {
        /**
         * A single static formatter, with a short date and a medium time, serves every renderer
         * instance.
         */
        private static final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

        private JLabel typeLabel;
        private JLabel nameLabel;
        private JLabel loginTimeLabel;
        private JLabel loginTime;
        private JButton notifyButton;
        private String toolTipText;

        private UserListCellRenderer(Action notifyAction) {
            notifyButton = new JButton((Icon) notifyAction.getValue(Action.SMALL_ICON));
            notifyButton.addActionListener(notifyAction);
            // Draws a light top and left edge and a dark bottom and right edge, pulled in by 2
            // pixels; on a 20x20 button the lines end at 18.
            notifyButton.setBorder(new AbstractBorder() {
                public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                    g.translate(x, y);
                    w = w - 2;
                    h = h - 2;
                    g.setColor(MetalLookAndFeel.getControl());
                    g.drawLine(0, 0, w, 0);
                    g.drawLine(0, 0, 0, h);
                    g.setColor(MetalLookAndFeel.getControlDarkShadow());
                    g.drawLine(1, h, w, h);
                    g.drawLine(w, 1, w, h);
                    g.translate(-x, -y);
                }
            });
            notifyButton.setFocusPainted(false);
            notifyButton.setContentAreaFilled(false);
            notifyButton.setRequestFocusEnabled(false);
            toolTipText = (String) notifyAction.getValue(Action.NAME);
            typeLabel = new JLabel(Icons.TELNET_USERSESSION.getIcon());

            nameLabel = new JLabel();
            loginTimeLabel = new JLabel("Login Time: ");
            // The current date is used only to size the label. If its natural width is 100, the
            // minimum and preferred widths become 120, and the maximum, read from the
            // already-raised preferred size, becomes 140.
            loginTime = new JLabel(df.format(new Date()));
            loginTime.setMinimumSize(new Dimension(loginTime.getPreferredSize().width + 20, 0));
            loginTime.setPreferredSize(new Dimension(loginTime.getPreferredSize().width + 20, loginTimeLabel.getPreferredSize().height));
            loginTime.setMaximumSize(new Dimension(loginTime.getPreferredSize().width + 20, Integer.MAX_VALUE));

            // Lets mouse events reach processMouseEvent even though no mouse listener is added to
            // the panel.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);

            // Registering with the shared ToolTipManager makes Swing ask
            // getToolTipText(MouseEvent) for the text to show.
            ToolTipManager.sharedInstance().registerComponent(this);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(Box.createRigidArea(new Dimension(3, 0)));
            add(notifyButton);
            add(Box.createRigidArea(new Dimension(10, 0)));
            add(typeLabel);
            add(Box.createRigidArea(new Dimension(15, 0)));
            add(nameLabel);
            add(Box.createRigidArea(new Dimension(15, 0)));
            add(Box.createHorizontalGlue());
            add(loginTimeLabel);
            add(Box.createRigidArea(new Dimension(5, 0)));
            add(loginTime);
            add(Box.createRigidArea(new Dimension(3, 0)));
        }

        /**
         * Returning null shows no tooltip anywhere outside the button.
         */
        public String getToolTipText(MouseEvent e) {
            if (notifyButton.contains(e.getPoint()))
                return toolTipText;
            return null;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);

            final UserSession session = (UserSession) value;

            // The button is disabled for "jedi" sessions, and processMouseEvent then ignores
            // clicks on it.
            notifyButton.setEnabled(!session.getUIType().equals("jedi"));
            typeLabel.setIcon(getIconForSessionType(session));
            nameLabel.setText(session.getDisplayName());
            loginTime.setText(df.format(new Date(session.getCreationTime())));
            return this;
        }

        /**
         * Maps the UI type string to an icon; any other type returns null, which leaves the label
         * without an icon.
         */
        private Icon getIconForSessionType(UserSession session) {
            String type = session.getUIType();
            if (type.equals("lvl5"))
                return Icons.WEB_USERSESSION.getIcon();
            if (type.equals("wap"))
                return Icons.WAP_USERSESSION.getIcon();
            if (type.equals("core"))
                return Icons.TELNET_USERSESSION.getIcon();
            if (type.equals("jedi"))
                return Icons.JEDI_USERSESSION.getIcon();
            return null;
        }

        /**
         * Rebuilds the event with the button as its source, keeping its ID, time, modifiers,
         * position, click count and button, and dispatches it so the button's own press and
         * release handling runs.
         */
        public void processMouseEvent(MouseEvent e) {
            if (notifyButton.isEnabled() && notifyButton.contains(e.getPoint()))
                notifyButton.dispatchEvent(new MouseEvent(notifyButton, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
        }
    }
}
