package com.callazo.green.common.ui.print;

import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.foundation.print.PrintableEx;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Creates a thumbnail preview of the passed in PrintInfo. This
 * class can then return this preview as a JLabel object.
 */
public class ThumbnailPreview {
    // variables
    private PrintInfo printInfo;
    private JLabel imageLabel;
    private BufferedImage image;
    private Graphics imageGraphics;

    /**
     * The default of 0.20 draws the whole printable at 20% of its size.
     */
    private double thumbScale = 0.20;
    private Rectangle2D.Double printableBounds;
    private Rectangle thumbBounds;
    private PrintableEx printable;
    private int numberOfPagesWide, numberOfPagesTall;

    /**
     * Constructor for ThumbnailPreview will immediately produce
     * the preview image.
     * @param printInfo the PrintInfo to use as the source for the preview
     */
    public ThumbnailPreview(PrintInfo printInfo){
        this.printInfo = printInfo;
        // The bounds are read once; later changes to the print info's bounds are not seen.
        printableBounds = printInfo.getPrintableBounds();

        // Set up the label.
        imageLabel = new JLabel();
        createThumbnailImage();
    }

    public void setThumbScale(double scale){
        thumbScale = scale;
        // A new scale rebuilds the whole image.
        createThumbnailImage();
    }

    /**
     * Get the thumbnail preview.
     * @return the preview of the PrintInfo as a JLabel
     */
    public JLabel getPreview() {
        return imageLabel;
    }

    /**
     * Clean up. Dispose of the thumbnail image.
     */
    public void cleanup() {
        image.flush();
    }

    /**
     * Creates the thumbnail image used when displaying the preview.
     */
    private void createThumbnailImage() {
        // find out how many pages the printable spans
        printable = printInfo.getPrintable();
        numberOfPagesWide = printable.numberOfPagesWide(printableBounds);
        numberOfPagesTall = printable.numberOfPagesTall(printableBounds);
        // The full area covers every page across and down; for example, 2 x 3 pages of 540 x 720
        // give 1080 x 2160.
        thumbBounds = new Rectangle(0, 0,
                (int)(printableBounds.width * numberOfPagesWide),
                (int)(printableBounds.height * numberOfPagesTall));

        // make the image
        if(image != null){
            image.flush();
        }
        // For example, 1080 x 2160 at 0.20 gives a 216 x 432 image.
        image = new BufferedImage((int)(thumbBounds.width*thumbScale),(int)(thumbBounds.height*thumbScale),
                                  BufferedImage.TYPE_INT_RGB);
        imageGraphics = image.createGraphics();

        // paint the preview
        paintComponent();

        ImageIcon imageIcon = new ImageIcon();
        imageIcon.setImage(image);
        imageLabel.setHorizontalAlignment(JLabel.CENTER);
        imageLabel.setIcon(imageIcon);
    }

    private void paintComponent(){
        // Scale the Graphics
        Graphics2D g = (Graphics2D) imageGraphics.create();
        // Scaling first lets everything after work in unscaled printable units.
        g.scale(thumbScale, thumbScale);
        g.setColor(Color.WHITE);
        g.fill(thumbBounds);
        // move to the printable bounds area
        g.translate(-printableBounds.getX(), -printableBounds.getY());

        // Draw
        printable.setClipping(false);
        // Clipping is off and page 0 is passed, so the whole printable is drawn at once across all
        // pages.
        printable.print(g.create(), this.printableBounds, 0);

        // Draw outline
        Rectangle rectangle = new Rectangle(0, 0,
                                (int) printableBounds.width,
                                (int) printableBounds.height);

        // move back to the origin
        g.translate(printableBounds.getX(), printableBounds.getY());

        // draw lines around pages
        for(int y = 0; y < numberOfPagesTall; y++){
            // x adds up the row width so the translate after the row goes back to the left edge.
            int x = 0;
            for(int page= 0; page < numberOfPagesWide; page++){
                g.setColor(Color.GRAY);
                g.draw(rectangle);
                // Each page outline is one printable page wide and placed next to the one before.
                g.translate(rectangle.getWidth(), 0);
                x += rectangle.getWidth();
            }
            // Goes back to the left edge and down one page height for the next row.
            g.translate(-x, rectangle.getHeight());
        }
        g.dispose();
    }


}
