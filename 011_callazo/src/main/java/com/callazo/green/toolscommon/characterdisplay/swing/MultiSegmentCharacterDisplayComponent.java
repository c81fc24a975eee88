/*
 * Draws text on a character display inside a black border and scrolls it on a timer while the
 * component is shown. The constructor builds a TextScroller sized to the display's character count
 * and fixes the component's size from the display plus the border. Each repaint asks the scroller
 * for the characters currently visible. One static Swing timer ticking every 200 ms is shared by
 * every instance: the hierarchy callbacks register the component when it is shown and remove it
 * when hidden, and each tick calls processTimer, which scrolls once enough ticks have built up.
 */
package com.callazo.green.toolscommon.characterdisplay.swing;

import com.callazo.green.toolscommon.characterdisplay.foundation.MultiSegmentCharacterDisplay;
import com.callazo.green.toolscommon.characterdisplay.foundation.TextScroller;
import com.callazo.green.toolscommon.utility.swing.VisibilityHierarchyAdapter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * Custom swing component that displays a graphical character display that has an
 * unspecified number of segments per character.  This implementation scrolls the
 * specified text on a regular interval while the component is shown.
 */
public class MultiSegmentCharacterDisplayComponent extends JComponent {
    private static final int MINIMUM_TIMER_RESOLUTION = 200; // milliseconds

    private MultiSegmentCharacterDisplay display;
    private int scrollSpeedInMilliseconds;
    private int borderSize;

    private TextScroller textScroller;


    /**
     * Static so all instances share one timer; a Swing Timer exists only while at least one
     * component is registered.
     */
    private static final MultiComponentTimer timer = new MultiComponentTimer(MINIMUM_TIMER_RESOLUTION);

    /**
     * Fixed size computed in updateSize; every size getter and both setSize overrides return or
     * force this value.
     */
    private Dimension size = new Dimension();


    /**
     * This method should always be called from the event dispatch thread.
     *
     * @param display               The display that will be controlled by this component.
     * @param scrollSpeedInMilliseconds Time, in milliseconds, between each scrolling event.
     * @param borderSize                The size of the border around the display.  Cannot be resized dynamically after construction.
     */
    public MultiSegmentCharacterDisplayComponent(MultiSegmentCharacterDisplay display, int scrollSpeedInMilliseconds, int borderSize) {
        this.display = display;
        this.scrollSpeedInMilliseconds = scrollSpeedInMilliseconds;
        this.borderSize = borderSize;

        setBackground(Color.BLACK);

        textScroller = new TextScroller(display.getCharactersToDisplay(), display.getRenderer());
        updateSize();

        // The shown and hidden callbacks register and unregister this component with the shared
        // timer, so a hidden component gets no ticks.
        addHierarchyListener(new VisibilityHierarchyAdapter() {
            @Override
            public void componentShown() {
                timer.addListener(MultiSegmentCharacterDisplayComponent.this);
            }

            @Override
            public void componentHidden() {
                timer.removeListener(MultiSegmentCharacterDisplayComponent.this);
            }
        });
    }

    private void updateSize() {
        Dimension displaySize = display.calculateSize();
        size = compensateForSwingSizing(displaySize);
        super.setSize(size);
    }

    private Dimension compensateForSwingSizing(Dimension displaySize) {
        // The border is added on both sides: a 100x20 display with borderSize 5 gives a 110x30
        // component.
        int width = displaySize.width + borderSize * 2;
        int height = displaySize.height + borderSize * 2;

        return new Dimension(width, height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so the translate below does not carry over to the caller's Graphics; the
        // copy is disposed at the end.
        Graphics2D graphics = (Graphics2D) g.create();

        Dimension size = getSize();

        graphics.setColor(getBackground());
        graphics.fillRect(0, 0, size.width, size.height);

        // Shifts the origin so the display paints inside the border, while the fill above has
        // already covered the border area.
        graphics.translate(borderSize, borderSize);

        display.paint(graphics, textScroller.getVisibleDisplayCharacters());

        graphics.dispose();
    }


    public void setText(String text) {
        textScroller.setFullText(text);
        repaint();
    }


    /**
     * Builds up tick time across calls; hiding the component does not reset it, so a partial
     * interval carries over to the next showing.
     */
    int millisecondsSinceLastScroll;

    private void processTimer() {
        // Each tick counts as 200 ms, so the real interval rounds up to a multiple of it: with
        // scrollSpeedInMilliseconds 500, the third tick (600) scrolls.
        millisecondsSinceLastScroll += MINIMUM_TIMER_RESOLUTION;
        if (millisecondsSinceLastScroll >= scrollSpeedInMilliseconds) {
            textScroller.scroll();
            repaint();
            millisecondsSinceLastScroll = 0;
        }
    }

    @Override
    public Dimension getMaximumSize() {
        return size;
    }

    @Override
    public Dimension getMinimumSize() {
        return size;
    }

    @Override
    public Dimension getPreferredSize() {
        return size;
    }

    @Override
    public void setSize(int width, int height) {
        // The arguments are ignored; the component always stays at the size set by updateSize.
        super.setSize(size.width, size.height);
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(size);
    }

    @Override
    public void setBorder(Border border) {
        // The border is drawn from borderSize instead, so a Swing border is refused outright.
        throw new RuntimeException("Operation not allowed on this component.");
    }


    private static class MultiComponentTimer implements ActionListener {
        private List<MultiSegmentCharacterDisplayComponent> listeners = new ArrayList<MultiSegmentCharacterDisplayComponent>();
        private Timer timer;

        private int delay;

        private MultiComponentTimer(int delay) {
            this.delay = delay;
        }

        public void addListener(MultiSegmentCharacterDisplayComponent listener) {
            // A duplicate registration is ignored, so repeated shown callbacks cannot double the
            // scroll rate.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                // A size of 1 right after adding means this is the first listener, so the timer is
                // created and started here.
                if (listeners.size() == 1) {
                    timer = new Timer(delay, this);
                    timer.start();
                }
            }
        }

        public void removeListener(MultiSegmentCharacterDisplayComponent listener) {
            if (listeners.contains(listener)) {
                // Checked before removal: a size of 1 means the last listener is leaving, so the
                // timer is stopped and dropped.
                if (listeners.size() == 1) {
                    timer.stop();
                    timer = null;
                }
                listeners.remove(listener);
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Swing timers fire on the event dispatch thread, so processTimer and its repaint run
            // there.
            for (MultiSegmentCharacterDisplayComponent listener : listeners) {
                listener.processTimer();
            }
        }
    }
}
