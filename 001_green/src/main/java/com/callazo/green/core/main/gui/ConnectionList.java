/*
 * JList of connections whose rows each show a start/stop button, the connection name and a colored
 * status. ConnectionListModel keeps connections in insertion order and subscribes to each one's
 * state observable. When a state changes, it repaints that row on the Swing thread. A renderer
 * only paints and never receives input, so the list's own mouse listener re-renders the row under
 * the cursor and hands the event to the renderer. The renderer forwards it to its button, which
 * fires startAction or stopAction. add and remove on the list delegate to the model.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ConnectionList
        extends JList
{
    private static final CJTrace trace = new CJTrace(ConnectionList.class);

    public ConnectionList(Action startAction, Action stopAction)
    {
        super(new ConnectionListModel());
        // At most one connection row can be selected at a time.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setCellRenderer(new ConnectionListCellRenderer(startAction, stopAction));

        addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    processEvent(e);
                }

                public void mousePressed(MouseEvent e)
                {
                    processEvent(e);
                }

                public void mouseReleased(MouseEvent e)
                {
                    processEvent(e);
                }

                public void mouseEntered(MouseEvent e)
                {
                    processEvent(e);
                }

                public void mouseExited(MouseEvent e)
                {
                    processEvent(e);
                }

                // Press, release, click, enter and exit all come through here, so the button sees
                // the whole sequence it needs to arm and fire.
                private void processEvent(MouseEvent e)
                {
                    // Popup triggers are not forwarded to the row's button.
                    if(e.isPopupTrigger())
                        return;

                    Point p = e.getPoint();
                    // locationToIndex can return the nearest row for a point below the last one,
                    // hence the bounds check; -1 means the list is empty.
                    int idx = locationToIndex(p);
                    if(idx > -1)
                    {
                        Rectangle bounds = getCellBounds(idx, idx);
                        if(!bounds.contains(p))
                            return;
                        // Shifts the point into cell coordinates; for example, a click at (12, 47)
                        // in a row whose bounds start at (0, 40) becomes (12, 7).
                        e.translatePoint(-bounds.x, -bounds.y);
                        ConnectionListCellRenderer cellRenderer = (ConnectionListCellRenderer)getCellRenderer();
                        // The renderer is one shared panel, so it is rendered for this row first.
                        // That sets the button's icon and action from this connection's state
                        // before the event reaches it.
                        cellRenderer.getListCellRendererComponent(ConnectionList.this,
                                                                  getModel().getElementAt(idx),
                                                                  idx,
                                                                  true,
                                                                  true);
                        cellRenderer.processMouseEvent(e);
                    }
                }
            });
    }

    /**
     * Delegates to the model, which fires the list event and starts watching the connection's
     * state.
     */
    public void add(Connection conn)
    {
        ((ConnectionListModel)getModel()).add(conn);
    }

    public void remove(Connection conn)
    {
        ((ConnectionListModel)getModel()).remove(conn);
    }

    /**
     * connections and connectionObservers are kept at matching indexes, so remove can find and
     * detach the observer registered for a given row.
     */
    private static class ConnectionListModel
            extends AbstractListModel
    {
        // Yes these Collections are linked together
        // The lists keep track of Connection objects in order added
        // The observers list keeps track of observers added
        private List connections = new ArrayList();
        private List connectionObservers = new ArrayList();

        public synchronized void add(final Connection conn)
        {
            // The observer looks up this connection's current index each time it fires, since an
            // earlier row may be removed and shift this connection down.
            final int idx = connections.size();
            connections.add(conn);
            if(trace.general)
                trace.info("Added connection " + conn.getName() + " as idx=" + idx);
            fireIntervalAdded(this, idx, idx);
            CJObserver observer = new CJObserver()
                    {
                        public void cjObservableValueChanged(final CJObservableValue object)
                        {
                            if(trace.general)
                            {
                                trace.info("Value changed for idx=" + connections.indexOf(conn) + " (connection: " + conn.getName() + ")");
                            }
                            // State changes may be reported from any thread, so the repaint event
                            // is posted to the Swing event thread. The index is read under the
                            // model lock, the same lock add and remove hold.
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    int curIdx;
                                    synchronized(ConnectionListModel.this)
                                    {
                                        curIdx = connections.indexOf(conn);
                                    }
                                    // A connection removed before this runnable runs gives -1, and
                                    // then no event is fired.
                                    if(curIdx != -1)
                                        fireContentsChanged(this, curIdx, curIdx);
                                }
                            });
                        }
                    };
            conn.getStateObservable().addObserver(observer);
            connectionObservers.add(observer);
        }

        public synchronized void remove(Connection conn)
        {
            // For example, with A, B and C, removing B detaches the observer at index 1. C then
            // moves to index 1, where its observer finds it on the next change. An unknown
            // connection is ignored.
            int idx = connections.indexOf(conn);
            if(idx != -1)
            {
                if(trace.general)
                    trace.info("Removed connection " + conn.getName() + " as idx=" + idx);
                // Both lists are removed at the same index, which keeps them aligned.
                conn.getStateObservable().removeObserver((CJObserver)connectionObservers.remove(idx));
                connections.remove(idx);
                fireIntervalRemoved(this, idx, idx);
            }
        }

        public int getSize()
        {
            return connections.size();
        }

        public synchronized Object getElementAt(int index)
        {
            return connections.get(index);
        }
    }

    /**
     * One panel is reused to paint every row: a button, the name, glue and a fixed-width status
     * label, laid out left to right.
     */
    private static class ConnectionListCellRenderer
            extends JPanel
            implements ListCellRenderer
    {
        private static final int    STATUS_LABEL_WIDTH = 100;
        private static final Color  CONN_GOOD_COLOR = new Color(0, 145, 0);
        private static final Color  CONN_BAD_COLOR = Color.RED;
        private static final Color  CONN_WARNING_COLOR = new Color(165, 135, 0);

        private JLabel nameLabel;
        private JLabel statusLabel;
        private JButton button;
        private String toolTipText;

        private Action startAction;
        private Action stopAction;

        private ConnectionListCellRenderer(Action startAction, Action stopAction)
        {
            this.startAction = startAction;
            this.stopAction = stopAction;

            button = new JButton();
            button.setBorder(new AbstractBorder()
                {
                    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
                    {
                        g.translate(x, y);
                        // Shrinking by 2 keeps the bottom and right lines inside the area; for
                        // example, a 20 by 20 button draws its edges at 0 and 18. The light
                        // top-left and dark bottom-right lines give a raised look.
                        w -= 2;
                        h -= 2;
                        g.setColor(MetalLookAndFeel.getControl());
                        g.drawLine(0, 0, w, 0);
                        g.drawLine(0, 0, 0, h);
                        g.setColor(MetalLookAndFeel.getControlDarkShadow());
                        g.drawLine(1, h, w, h);
                        g.drawLine(w, 1, w, h);
                        // Translates back so the Graphics is left as it came in.
                        g.translate(-x, -y);
                    }
                });
            button.setFocusPainted(false);
            button.setContentAreaFilled(false);
            button.setRequestFocusEnabled(false);

            nameLabel = new JLabel();

            statusLabel = new JLabel();
            // Equal minimum, preferred and maximum widths stop BoxLayout from stretching or
            // shrinking the status label, so statuses line up in one column.
            statusLabel.setMinimumSize(new Dimension(STATUS_LABEL_WIDTH, 0));
            statusLabel.setPreferredSize(new Dimension(STATUS_LABEL_WIDTH, statusLabel.getPreferredSize().height));
            statusLabel.setMaximumSize(new Dimension(STATUS_LABEL_WIDTH, Integer.MAX_VALUE));

            enableEvents(AWTEvent.MOUSE_EVENT_MASK);

            // The tooltip text itself comes from getToolTipText(MouseEvent) below.
            ToolTipManager.sharedInstance().registerComponent(this);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(Box.createRigidArea(new Dimension(3, 0)));
            add(button);
            add(Box.createRigidArea(new Dimension(10, 0)));
            add(nameLabel);
            add(Box.createRigidArea(new Dimension(15, 0)));
            // The glue pushes the status label to the right edge.
            add(Box.createHorizontalGlue());
            add(Box.createRigidArea(new Dimension(3, 0)));
            add(statusLabel);
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            Connection conn = (Connection)value;

            Connection.State state = conn.getState();

            JButton b = button;
            // Removing both actions before adding one keeps the shared button bound to a single
            // action. Without this, each repaint would stack another listener and one click could
            // fire several.
            b.removeActionListener(startAction);
            b.removeActionListener(stopAction);

            // A stopped connection offers the start action; every other state offers stop.
            Action action = (state == Connection.STOPPED ? startAction : stopAction);
            b.setIcon((Icon)action.getValue(Action.SMALL_ICON));
            b.setToolTipText((String)action.getValue(Action.NAME));
            b.addActionListener(action);

            // Kept for getToolTipText, which works from a mouse point rather than through the
            // button's own tooltip.
            toolTipText = (String)action.getValue(Action.NAME);

            nameLabel.setText(conn.getName());

            statusLabel.setText(state.toString());
            // Stopped shows red, connected or not connected shows green, and any other state shows
            // the warning color.
            if(state == Connection.STOPPED)
                statusLabel.setForeground(CONN_BAD_COLOR);
            else if(state == Connection.CONNECTED || state == Connection.NOT_CONNECTED)
                statusLabel.setForeground(CONN_GOOD_COLOR);
            else
                statusLabel.setForeground(CONN_WARNING_COLOR);

            // Selection is shown by background alone, light grey or white.
            setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);

            return this;
        }

        public String getToolTipText(MouseEvent e)
        {
            // A tooltip appears only over the button; returning null elsewhere means the rest of
            // the row has none.
            if(button.contains(e.getPoint()))
                return toolTipText;
            return null;
        }

        public void processMouseEvent(MouseEvent e)
        {
            // Events outside the button are dropped. The copy keeps the coordinates and changes
            // only the source, so the button handles it as its own press, release or click.
            if(button.contains(e.getPoint()))
            {
                button.dispatchEvent(new MouseEvent(
                                                   button,
                                                   e.getID(),
                                                   e.getWhen(),
                                                   e.getModifiers(),
                                                   e.getX(),
                                                   e.getY(),
                                                   e.getClickCount(),
                                                   e.isPopupTrigger(),
                                                   e.getButton()));
            }
        }
    }
}
