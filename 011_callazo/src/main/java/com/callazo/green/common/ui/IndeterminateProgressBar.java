package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A lightweight indeterminate progress bar. It shows a group of segments that repeatedly move across the
 * component. Its motion is pretty basic and the bar doesn't show any amount of progress, but it does imply that the
 * program is doing something.
 */
@SuppressWarnings({"unused"})
public class IndeterminateProgressBar {
    // Created in the constructor, so getComponent never returns null.
    private InnerCanvas innerCanvas;
    // Null until start is called; stop before start throws NullPointerException on this field.
    private Timer timer;

    /**
     * Returns the "component" of this class. In other words, the actual piece of UI that this class contains.
     * @return the AWT component, will never be null but may need to be added/removed as appropriate.
     */
    public Component getComponent() {
        return innerCanvas;
    }

    /**
     * Create a new instance of IndeterminateProgressBar
     * @param languageInfo the language from which to obtain the image used to render the progress segments.
     */
    public IndeterminateProgressBar(LanguageInfo languageInfo) {
        // The language may not supply this image; a generated block is used instead so the bar
        // always has a segment to draw.
        Image segment = languageInfo.getImage("resources/general/progress.png");
        if(segment == null) {
            segment = generateSegment();
        }
        innerCanvas = new IndeterminateProgressBar.InnerCanvas(segment);
    }

    private Image generateSegment() {
        // Fallback segment is 8 by 10 pixels, so with the spacer each segment slot is 10 wide and
        // the bar is 16 high.
        BufferedImage image = new BufferedImage(8, 10, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0,0, 8, 10);
        graphics.dispose();
        return image;
    }

    /**
     * Starts the progress bar "animation". This method does not check to see if it has already been started before
     * but behavior is likely to surprise if you attempt to start it multiple times. Use the {@link #stop()} method
     * before starting it up a second time.
     */
    public void start() {
        // Fires on the Swing event thread every 50 ms; at 5 pixels a step the group moves about
        // 100 pixels a second. Each call makes a new timer, so calling start twice leaves the
        // first one running and unreachable.
        timer = new Timer(50, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                innerCanvas.incrementPosition();
            }
        });
        timer.start();
    }

    /**
     * Stops the progress bar from animating. It can be started again via the {@link #start()} method.
     */
    public void stop() {
        timer.stop();
        innerCanvas.stop();
    }

    private class InnerCanvas extends JPanel {
        private int currentPosition;
        private int height;
        private int totalSegmentsWidth;
        private static final int SEGMENT_COUNT = 5;
        private static final int STEP_SIZE = 5;
        private static final int SEGMENT_SPACER_WIDTH = 2;
        private static final int VERTICAL_BUFFER = 3;

        private BufferedImage progressSegmentsImage;

        public InnerCanvas(Image segment) {
            // Leaves VERTICAL_BUFFER pixels above and below the segment; a 10 pixel segment gives
            // a height of 16.
            height = segment.getHeight(null) + VERTICAL_BUFFER * 2;
            int segmentWidth = segment.getWidth(null) + SEGMENT_SPACER_WIDTH;
            // With the 8 pixel fallback segment: (8 + 2) * 5 = 50 pixels for the whole group.
            totalSegmentsWidth = segmentWidth * SEGMENT_COUNT;
            progressSegmentsImage = new BufferedImage(segmentWidth * SEGMENT_COUNT, height, BufferedImage.TYPE_INT_ARGB);
            initializeProgressSegmentImage(segment, segmentWidth);

            // A preferred width of Integer.MAX_VALUE lets layouts stretch the bar across the
            // available width while the height stays fixed.
            setPreferredSize(new Dimension(Integer.MAX_VALUE, height));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
            setMinimumSize(new Dimension(10, height));
        }

        private void initializeProgressSegmentImage(Image segment, int segmentWidth) {
            Graphics2D graphics = (Graphics2D) progressSegmentsImage.getGraphics();
            // currentPosition is still 0 here, so the segments are laid out from the left edge of
            // the image.
            int x = currentPosition;
            for(int index = 0; index < SEGMENT_COUNT; index++) {
                graphics.drawImage(segment, x, 0, null);
                x += segmentWidth;
            }
            graphics.dispose();
        }

        public void paint(Graphics g) {
            Dimension size = getSize();
            g.setColor(Color.black);
            g.fillRect(0, 0, size.width, size.height);
            // The whole pre-rendered group is drawn at one offset, so moving it costs a single
            // image draw per frame.
            g.drawImage(progressSegmentsImage, currentPosition, VERTICAL_BUFFER, null);
            g.setColor(Color.white);
            g.draw3DRect(0, 0, size.width-1, size.height-1, false);
        }

        public void incrementPosition() {
            currentPosition += STEP_SIZE;
            // Once the group's left edge passes the right edge it restarts fully hidden to the
            // left, so it slides in again rather than jumping into view.
            if(currentPosition > getSize().width) {
                currentPosition = -totalSegmentsWidth;
            }
            repaint();
        }

        public void stop() {
            // Frees cached image resources; the image can still be drawn again if the bar is
            // restarted.
            progressSegmentsImage.flush();
        }
    }
}
