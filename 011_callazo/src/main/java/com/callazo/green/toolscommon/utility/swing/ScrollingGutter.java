/*
 * Wraps a component in a scroll pane whose bars are never shown and copies the master pane's
 * horizontal or vertical scroll value onto it. The copy runs once at construction, on every master
 * bar adjustment, and whenever either pane becomes showing; getComponent returns the wrapping
 * pane, which callers place in their layout.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Keeps the scroll position of a gutter component in step with a master scroll pane.
 */
public class ScrollingGutter {
    /**
     * Selects which axis is mirrored; the gutter's other axis is never scrolled by this class.
     */
    public enum ScrollDirection { Horizontally, Vertically };

    private JScrollPane masterScrollPane;
    private JScrollPane slaveScrollPane;
    private JComponent innerComponent;
    private JScrollBar slaveScrollBar;
    private JScrollBar masterScrollBar;

    public ScrollingGutter(JComponent innerComponent,
                           JScrollPane masterScrollPane,
                           ScrollDirection scrollDirection) {
        this.innerComponent = innerComponent;
        this.masterScrollPane = masterScrollPane;
        slaveScrollPane = new JScrollPane(innerComponent);
        // NEVER policies only hide the bars; the bar objects still exist and their values still
        // move the view, which synchronize relies on.
        slaveScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        slaveScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        if (scrollDirection == ScrollDirection.Horizontally) {
            masterScrollBar = masterScrollPane.getHorizontalScrollBar();
            slaveScrollBar = slaveScrollPane.getHorizontalScrollBar();
        }
        else {
            masterScrollBar = masterScrollPane.getVerticalScrollBar();
            slaveScrollBar = slaveScrollPane.getVerticalScrollBar();
        }
        
        synchronize();

        masterScrollBar.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                synchronize();
            }
        });

        VisibilityHierarchyAdapter visibilityHierarchyAdapter = new VisibilityHierarchyAdapter() {
            @Override
            public void componentShown() {
                synchronize();
            }
        };

        slaveScrollPane.addHierarchyListener(visibilityHierarchyAdapter);
        masterScrollPane.addHierarchyListener(visibilityHierarchyAdapter);
    }

    public void synchronize() {
        // Copies the raw value; the slave bar clamps it to its own range, so a shorter gutter
        // cannot scroll past its end.
        slaveScrollBar.setValue(masterScrollBar.getValue());
    }

    public JComponent getComponent() {
        return slaveScrollPane;
    }
}
