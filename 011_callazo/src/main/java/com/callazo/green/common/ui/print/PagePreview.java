package com.callazo.green.common.ui.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.foundation.print.PrintableEx;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.foundation.print.PrintingService;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * PagePreview provides an interface to display a print preview of a PrintInfo.
 */
public class PagePreview {
    // variables
    private PrintInfo printInfo;
    private PrintingService printingService;
    private LanguageInfo languageInfo;
    private Rectangle2D.Double bounds;

    private JLabel imageLabel;
    private BufferedImage image;
    private Graphics imageGraphics;

    /**
     * The default scale of .75 draws the page at 75% of media size.
     */
    private double scale = .75;
    private int pageIndex = 0;

    /**
     * Creates a new PagePreview using the passed PrintingEditor.
     *
     * @param printingEditor PrintingEditor
     * @param languageInfo LanguageInfo
     */
    public PagePreview(PrintingEditor printingEditor, LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        this.printInfo = printingEditor.getPrintInfo();
        this.printingService = printingEditor.getPrintingService();
        setupUI();
    }


    //--------------------------------------------------------
    // initialization methods
    //--------------------------------------------------------
    /**
     * Sets up the panel that to display the print preview.
     */
    private void setupUI() {
        imageLabel = new JLabel();
        setScale(scale);
        setPageIndex(0);
    }

    /**
     * Sets the current page number for the preview
     * @param index the new page index
     */
    public void setPageIndex(int index) {
        if (index >= 0 && index < printInfo.getNumberOfPages()) {
            pageIndex = index;
            ImageIcon imageIcon = new ImageIcon();
            // The page is redrawn into the shared image; a new ImageIcon is still set so the label
            // shows the redrawn image.
            createPageImage(index);
            imageIcon.setImage(image);
            imageLabel.setHorizontalAlignment(JLabel.CENTER);
            imageLabel.setIcon(imageIcon);
        }
    }

    /**
     * Get a JLabel showing the preview.
     * @return JLabel
     */
    public JLabel getPreview() {
        return imageLabel;
    }

    /**
     * Clean up - ie, dump the backing image.
     */
    public void cleanup() {
        // The dialog calls this on window closing; the label then shows a flushed image.
        image.flush();
    }


    /**
     * Create an image of the specified page.
     * @param pageIndex The index of the page to show.
     */
    private void createPageImage(int pageIndex){
        if (pageIndex >= 0 && pageIndex <= printInfo.getNumberOfPages()) {
            this.pageIndex = pageIndex;
        }
        drawPageToImage(imageGraphics);
    }

    /**
     * Draw the specified page number to the image for display
     * @param graphics Graphics
     */
    private void drawPageToImage(Graphics graphics){
        // Drawing works on a copy of the graphics so translations and scaling don't build up on
        // imageGraphics between pages.
        Graphics2D g = (Graphics2D) graphics.create();
        Rectangle2D.Double printableArea = printInfo.getPrintableBounds();

        // paint the page background and border
        g.setColor(Color.WHITE);
        // bounds is the media size after scaling, so the white page fills the whole image.
        g.fill(this.bounds);
        g.setColor(Color.GRAY);
        g.draw(this.bounds);

        // move to the printable area
        g.translate(-(printableArea.getX() * scale), -(printableArea.getY() * scale));

        // translate to margins
        PrintInfo.Margins margins = printInfo.getMargins();
        // Margins are multiplied by 72 to convert inches to points, then scaled; for example, 1
        // inch at .75 gives 54 pixels.
        int dx = (int) (margins.getLeft() * PrintInfo.DPI * scale);
        int dy = (int) (margins.getTop() * PrintInfo.DPI * scale);
        g.translate(dx, dy);

        // print the page
        PrintableEx page = printInfo.getPrintable();
        page.setClipping(true);
        // The scale is set after the translations, so the offsets above stay in device pixels and
        // only the printed content is scaled.
        g.scale(scale, scale);
        printingService.print(g, new MyPrintInteraction(), this.printInfo, languageInfo, pageIndex);

        // move back to Page
        g.translate(printableArea.getX() * scale, printableArea.getY() * scale);
        g.translate(-dx, -dy);
        g.dispose();
    }

    public void setScale(double percentage) {
        scale = percentage;
        Rectangle2D.Double pageBounds = this.printInfo.getMediaBounds();
        // For example, a 612 x 792 media at 0.75 gives a 459 x 594 image.
        bounds = new Rectangle2D.Double(pageBounds.getX() * scale,
                pageBounds.getY() * scale,
                pageBounds.getWidth() * scale,
                pageBounds.getHeight() * scale);
        if(image != null){
            image.flush();
        }
        // A new image and graphics are made because the size depends on the scale.
        image = new BufferedImage((int)bounds.width, (int)bounds.height, BufferedImage.TYPE_INT_RGB);
        imageGraphics = image.createGraphics();
        // Setting the page again redraws the current page at the new size.
        setPageIndex(pageIndex);
    }

    class MyPrintInteraction implements PrintingService.PrintingInteraction {
        public void setPageInfo(PrintingService.PageInfo pageInfo) {
            // do nothing
        }
    }

}
