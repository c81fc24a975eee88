package com.callazo.green.virtualbacview.userinterface;

import com.callazo.green.virtualbacview.foundation.Foundation;
import com.callazo.green.virtualbacview.foundation.VirtualBacview;
import com.callazo.green.virtualbacview.foundation.event.FocusEventInteraction;
import com.callazo.green.virtualbacview.foundation.event.KeyEventInteraction;
import com.callazo.green.virtualbacview.foundation.event.MouseEventInteraction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Swing canvas that draws the virtual bacview centered in a scroll pane and forwards mouse, key
 * and focus input to the foundation's event handler. The field location is the top-left offset of
 * the drawn image inside this component; every hit test, relative point and clip rectangle depends
 * on it.
 */
public class BacviewCanvas extends JComponent implements VirtualBacview.VirtualBacviewObserver, ComponentListener {
    private Foundation foundation;
    private BacviewFrame bacviewFrame;
    private JScrollPane scrollPane;
    private Point location = new Point();

    public BacviewCanvas(BacviewFrame bacviewFrame, Foundation foundation) {
        this.bacviewFrame = bacviewFrame;
        this.foundation = foundation;

        // Registers this canvas as an observer so size, display and enabled-state changes reach
        // change().
        this.foundation.getVirtualBacview().addVirtualBacviewObserver(this, false);

        scrollPane = new JScrollPane(this);
        scrollPane.getViewport().setBackground(Color.BLACK);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // One wheel or arrow click scrolls by one cell plus two pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(VirtualBacview.CELL_SIZE.height + 2);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(VirtualBacview.CELL_SIZE.width + 2);

        //add the scroll pane
        this.bacviewFrame.getContentPane().add(scrollPane);

        //setup the various mouse, key, and focus listeners.
        setupListeners();
    }

    /**
     * The image is painted at location; the translate is undone afterwards because the Graphics
     * object may be shared with later painting.
     */
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        //speed tweaks
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Speed is preferred over quality because the image is redrawn on every accepted input
        // event.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);

        // Painting happens at the centering offset, so the bacview draws in its own coordinates
        // starting at 0,0.
        g2.translate(location.x, location.y);
        foundation.getVirtualBacview().paint(g2);
        g2.translate(-location.x, -location.y);
    }

    /**
     * Matches the bacview's own size so the scroll pane shows scroll bars only when the viewport
     * is smaller.
     */
    public Dimension getPreferredSize() {
        return foundation.getVirtualBacview().getSize();
    }

    /**
     * Key and focus listeners go on the frame rather than the canvas, so keys work without the
     * canvas itself holding focus.
     */
    private void setupListeners() {
        //setup mouse listeners
        addMouseListener(new BacviewMouseListener());
        addMouseMotionListener(new BacviewMouseMotionListener());
        addMouseWheelListener(new BacviewMouseWheelListener());

        //key listener listens at the VAV's frame level
        bacviewFrame.addKeyListener(new BacviewKeyListener());

        //focus listener listens at the VAV's frame level
        bacviewFrame.addFocusListener(new BacviewFocusListener());

        //we'll center the image when the viewport is larger than it
        scrollPane.getViewport().addComponentListener(this);
    }

    public class BacviewFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) { }

        @Override
        public void focusLost(FocusEvent e) {
            // Only loss of focus is forwarded; focusGained is a no-op.
            foundation.getEventHandler().handleEvent(new MyFocusEventInteraction(true));
        }
    }

    public class BacviewMouseListener implements MouseListener {
        public void mouseClicked(MouseEvent event) { }

        public void mouseEntered(MouseEvent event) { }

        public void mouseExited(MouseEvent event) { }

        /**
         * Presses, and drags below, count as anchoring (true); releases and moves do not. Events
         * outside the centered image are ignored, so clicks on the black margin never reach the
         * bacview.
         */
        public void mousePressed(MouseEvent event) {
            //make sure the event took place within our bounds
            if (containsPoint(event.getPoint())) {
                //pass up the mouse event to the virtual bacview.
                //if the event was accepted it will tell us to repaint
                if (foundation.getEventHandler().handleEvent(new MyMouseEventInteraction(event, true))) {
                    //a change occured so we repaint our canvas.  NOTE: we process the repainting
                    //so we can pass the appropriate clip information along.
                    repaint(new Rectangle(location, getPreferredSize()));
                }
            }
        }

        /**
         * Repaints only when the handler reports a change, and only over the image rectangle, not
         * the margins.
         */
        public void mouseReleased(MouseEvent event) {
            //make sure the event took place within our bounds
            if (containsPoint(event.getPoint())) {
                //pass up the mouse event to the virtual bacview.
                //if the event was accepted it will tell us to repaint
                if (foundation.getEventHandler().handleEvent(new MyMouseEventInteraction(event, false))) {
                    //a change occured so we repaint our canvas.  NOTE: we process the repainting
                    //so we can pass the appropriate clip information along.
                    repaint(new Rectangle(location, getPreferredSize()));
                }
            }
        }
    }

    public class BacviewMouseMotionListener implements MouseMotionListener {
        public void mouseDragged(MouseEvent event) {
            //make sure the event took place within our bounds
            if (containsPoint(event.getPoint())) {
                //pass up the mouse event to the virtual bacview.
                //if the event was accepted it will tell us to repaint
                if (foundation.getEventHandler().handleEvent(new MyMouseEventInteraction(event, true))) {
                    //a change occured so we repaint our canvas.  NOTE: we process the repainting
                    //so we can pass the appropriate clip information along.
                    repaint(new Rectangle(location, getPreferredSize()));
                }
            }
        }

        public void mouseMoved(MouseEvent event) {
            //make sure the event took place within our bounds
            if (containsPoint(event.getPoint())) {
                //pass up the mouse event to the virtual bacview.
                //if the event was accepted it will tell us to repaint
                if (foundation.getEventHandler().handleEvent(new MyMouseEventInteraction(event, false))) {
                    //a change occured so we repaint our canvas.  NOTE: we process the repainting
                    //so we can pass the appropriate clip information along.
                    repaint(new Rectangle(location, getPreferredSize()));
                }
            }
        }
    }

    public class BacviewMouseWheelListener implements MouseWheelListener {
        /**
         * A wheel notch becomes one pressed and released arrow-key pair per unit of rotation. For
         * example, a rotation of -3 sends three VK_UP press and release pairs.
         */
        public void mouseWheelMoved(MouseWheelEvent event) {
            //we simulate scrolling by translating the mouse wheel to scroll up/down key actions
            if (containsPoint(event.getPoint())) {
                int wheelRotation = event.getWheelRotation();
                // A rotation of 0 chooses VK_UP, but the loop then runs zero times.
                int direction = wheelRotation > 0 ? KeyEvent.VK_DOWN : KeyEvent.VK_UP;
                KeyEvent keyEventPressed = new KeyEvent(BacviewCanvas.this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                                   0, direction, KeyEvent.CHAR_UNDEFINED);
                KeyEvent keyEventRelease = new KeyEvent(BacviewCanvas.this, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                                                   0, direction, KeyEvent.CHAR_UNDEFINED);

                // The same two KeyEvent objects are reused on every pass.
                for(int count = Math.abs(wheelRotation); count > 0; count--) {
                    foundation.getEventHandler().handleEvent(new MyKeyEventInteraction(keyEventPressed, true));
                    foundation.getEventHandler().handleEvent(new MyKeyEventInteraction(keyEventRelease, false));
                }

                //a change occured so we repaint our canvas.  NOTE: we process the repainting
                //so we can pass the rectangle the appropriate clip information along.
                repaint(new Rectangle(location, getPreferredSize()));
            }
        }
    }

    public class BacviewKeyListener implements KeyListener {
        public void keyPressed(KeyEvent event) {
            //pass up the key event to the virtual bacview.
            //if the event was accepted it will tell us to repaint.
            if (foundation.getEventHandler().handleEvent(new MyKeyEventInteraction(event, true))) {
                //a change occured so we repaint ourself.
                //NOTE: we process the repainting so we can pass the appropriate clip along.
                repaint(new Rectangle(location, getPreferredSize()));
            }
        }

        public void keyReleased(KeyEvent event) {
            //pass up the key event to the virtual bacview.
            //if the event was accepted it will tell us to repaint.
            if (foundation.getEventHandler().handleEvent(new MyKeyEventInteraction(event, false))) {
                //a change occured so we repaint ourself.
                //NOTE: we process the repainting so we can pass the appropriate clip along.
                repaint(new Rectangle(location, getPreferredSize()));
            }
        }

        public void keyTyped(KeyEvent event) {
        }
    }

    /**
     * Converts canvas coordinates to bacview coordinates. For example, with location (50,20) the
     * point (60,25) becomes (10,5).
     */
    private Point getRelativePoint(Point point) {
        Point relativePoint = new Point(location);
        relativePoint.x = point.x - relativePoint.x;
        relativePoint.y = point.y - relativePoint.y;
        return relativePoint;
    }

    /**
     * Hit area is the image rectangle at location, not the whole component.
     */
    private boolean containsPoint(Point point) {
        Rectangle bounds = new Rectangle(location, getPreferredSize());
        return bounds.contains(point);
    }

    /**
     * Adapts a Swing mouse event to the foundation's interface; isAnchoring is true for press and
     * drag.
     */
    private class MyMouseEventInteraction implements MouseEventInteraction {
        private MouseEvent event;
        private boolean isPressed = false;

        public MyMouseEventInteraction(MouseEvent event, boolean isMousePressed) {
            this.event = event;
            isPressed = isMousePressed;
        }

        public Point getLocation() {
            //the location MUST be relative to the virtual bacviews pane
            return getRelativePoint(event.getPoint());
        }

        @Override
        public VirtualBacview getVirtualBacview() {
            return foundation.getVirtualBacview();
        }

        public boolean isAnchoring() {
            return isPressed;
        }
    }

    private class MyKeyEventInteraction implements KeyEventInteraction {
        private KeyEvent event;
        private boolean isPressed = false;

        public MyKeyEventInteraction(KeyEvent event, boolean isKeyPressed) {
            this.event = event;
            isPressed = isKeyPressed;
        }

        public int getKey() {
            return event.getKeyCode();
        }

        public boolean isAnchoring() {
            return isPressed;
        }

        @Override
        public VirtualBacview getVirtualBacview() {
            return foundation.getVirtualBacview();
        }
    }

    /**
     * Focus adapter; focusGained is always the inverse of focusLost, and it never anchors.
     */
    private class MyFocusEventInteraction implements FocusEventInteraction {
        private boolean focusLost = false;

        public MyFocusEventInteraction(boolean focusLost) {
            this.focusLost = focusLost;
        }

        @Override
        public boolean focusGained() {
            return !focusLost;
        }

        @Override
        public boolean focusLost() {
            return focusLost;
        }

        @Override
        public VirtualBacview getVirtualBacview() {
            return foundation.getVirtualBacview();
        }

        @Override
        public boolean isAnchoring() {
            return false;
        }
    }

    @Override
    public void componentHidden(ComponentEvent e) { }

    @Override
    public void componentMoved(ComponentEvent e) { }

    @Override
    public void componentResized(ComponentEvent e) {
        //centers ourself in the scroll pane viewport
        Dimension bacviewFrameSize = scrollPane.getViewport().getSize();
        Dimension virtualBacviewSize = foundation.getVirtualBacview().getSize();

        // A new Point is made each time, so any axis that no longer needs centering resets to 0.
        location = new Point();

        if (bacviewFrameSize.width > virtualBacviewSize.width) {
            int difference = bacviewFrameSize.width - virtualBacviewSize.width;
            location.x = difference / 2;
        }
        if (bacviewFrameSize.height > virtualBacviewSize.height) {
            int difference = bacviewFrameSize.height - virtualBacviewSize.height;
            location.y = difference / 2;
        }

        // The full repaint is needed because old margins must be cleared after location moves.
        repaint();
    }

    @Override
    public void componentShown(ComponentEvent e) { }

    @Override
    public void change(VirtualBacview virtualBacview, VirtualBacview.CHANGE_TYPE changeType) {
        // A size change refits the whole frame, while a display change repaints only the image
        // area.
        if (changeType == VirtualBacview.CHANGE_TYPE.SIZE) {
            bacviewFrame.sizeFrame();
        }
        else if (changeType == VirtualBacview.CHANGE_TYPE.DISPLAY) {
            repaint(new Rectangle(location, getPreferredSize()));
        }
        else if (changeType == VirtualBacview.CHANGE_TYPE.ENABLED_STATE) {
            repaint();
        }
    }
}
