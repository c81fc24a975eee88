/*
 * Renders one page of a PrintingEditor's document into an offscreen image at a chosen scale and
 * shows it as the icon of a JLabel. setScale sizes a new image to the scaled media bounds and
 * re-renders the current page, and setPageIndex selects a page and redraws it into that image. The
 * editor's PrintingService paints the page into a Graphics2D that is shifted by the printable
 * origin and the margins, then scaled. cleanup flushes the image once the preview is no longer
 * shown.
 */
package com.callazo.green.common.ui.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.foundation.print.PrintingService;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PagePreview {

    private PrintInfo printInfo;
    private PrintingService printingService;
    private LanguageInfo languageInfo;
    private Rectangle2D.Double bounds;
    private JLabel imageLabel;
    private BufferedImage image;
    private Graphics imageGraphics;
    private double scale = .75;
    private int pageIndex = 0;

    public PagePreview(PrintingEditor printingEditor, LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        printInfo = printingEditor.getPrintInfo();
        printingService = printingEditor.getPrintingService();
        setupUI();
    }

    private void setupUI() {
        imageLabel = new JLabel();
        // setScale must run first because it creates the image, and the Graphics on it, that
        // setPageIndex draws into.
        setScale(scale);
        setPageIndex(0);
    }

    public void setPageIndex(int index) {
        // Out-of-range indexes leave the current page and image unchanged, and so does any index
        // when there are no pages.
        if (index >= 0 && index < printInfo.getNumberOfPages()) {
                pageIndex = index;
            ImageIcon icon = new ImageIcon();
            createPageImage(index);
            icon.setImage(image);
            imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            imageLabel.setIcon(icon);
        }
    }

    public JLabel getPreview() {
        return imageLabel;
    }

    public void cleanup() {
        image.flush();
    }

    private void createPageImage(int index) {
        if (index >= 0 && index <= printInfo.getNumberOfPages()) {
            pageIndex = index;

        }
        drawPageToImage(imageGraphics);
    }

    // Draws the page background, border and the scaled page content offset by the margins
    private void drawPageToImage(Graphics g) {
        Graphics2D g2D = (Graphics2D) g.create();
        Rectangle2D.Double rect = printInfo.getPrintableBounds();

        g2D.setColor(Color.WHITE);
        g2D.fill(bounds);
        g2D.setColor(Color.GRAY);
        g2D.draw(bounds);
        // Example at scale .75 with a left margin of 1: x = (int)(1 * 72 * .75) = 54 pixels. The
        // shift by the negated printable origin comes before the margin shift, and the scale is
        // applied last, so the service draws in unscaled page units.
        g2D.translate(-rect.getX()*scale, (-rect.getY()*scale));
        PrintInfo.Margins margins = printInfo.getMargins();
        int x = (int) (margins.getLeft() * 72 * scale);
        int y = (int) (margins.getTop() * 72 * scale);
        g2D.translate(x, y);

        printInfo.getPrintable().setClipping(true);
        g2D.scale(scale, scale);
        printingService.print(g2D, new MyPrintInteraction(), printInfo, languageInfo, pageIndex);
        g2D.translate(rect.getX()*scale, rect.getY()*scale);
        g2D.translate(-x, -y);

        g2D.dispose();
    }

    public void setScale(double newScale) {
        scale = newScale;
        Rectangle2D.Double mediaBounds = printInfo.getMediaBounds();
        bounds = new Rectangle2D.Double(mediaBounds.getX() * scale,
                                        mediaBounds.getY() * scale,
                                        mediaBounds.getWidth() * scale,
                                        mediaBounds.getHeight() * scale);
        // different zoom needs a different image size, so create a new one
        if (image != null)
            image.flush();

        // For example, a media width of 612 at scale .75 gives an image 459 pixels wide; any
        // fraction is truncated.
        image = new BufferedImage((int) bounds.width, (int) bounds.height, BufferedImage.TYPE_INT_RGB);

        imageGraphics = image.createGraphics();
        setPageIndex(pageIndex);
    }

    class MyPrintInteraction implements PrintingService.PrintingInteraction {
        public void setPageInfo(PrintingService.PageInfo pageInfo) {
        }
    }
}
