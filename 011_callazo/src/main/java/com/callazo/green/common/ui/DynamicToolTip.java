/*
 * Lays a list of text and image entries out one below another in a tool tip sized to fit them.
 * Entries are added with addTooltipInformation, and updateSize must be called afterwards, because
 * every size getter returns the size field, which stays at 200x200 until then. paintComponent
 * fills the background, draws the border, then asks each entry to paint itself at the left margin,
 * moving down by the height the entry reports.
 */
package com.callazo.green.common.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A tool tip that paints a list of text and image entries, one below the other.
 */
public class DynamicToolTip extends JToolTip {
    /**
     * Used only by updateSize, which has no Graphics to measure with; paint measures with the
     * graphics' own context, so measured and painted text heights can differ slightly.
     */
    private static final FontRenderContext DEFAULT_FONT_RENDER_CONTEXT = new FontRenderContext(null, false, false);
    private Border border = UIManager.getBorder("ToolTip.border");
    private Color borderColor = UIManager.getColor("ToolTip.foregroundInactive");
    private final static int BUFFER = 10;
    private final static int LINE_SPACING = 10;
    /**
     * Returned as the same object by all four size getters, so a caller that changes the returned
     * Dimension resizes the tool tip too.
     */
    private Dimension size = new Dimension(200, 200);
    private List<TooltipInformation> tooltipInformationList = new ArrayList<>();

    public static class TextualTooltipInformation implements TooltipInformation {
        private String text;

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public Dimension getSize(Font font, FontRenderContext fontRenderContext) {
            // A null size makes updateSize skip this entry, so it adds neither height nor line
            // spacing.
            if (text == null)
                return null;
            Rectangle2D rectangle2D = font.getStringBounds(text, fontRenderContext);
            int height = (int) rectangle2D.getHeight();
            int width = (int) rectangle2D.getWidth();
            return new Dimension(width, height);
        }

        @Override
        public int paint(Graphics2D graphics, int initialXLocation, int initialYLocation) {
            if (text == null)
                return 0;
            Rectangle2D rectangle2D = graphics.getFont().getStringBounds(text, graphics.getFontRenderContext());
            int height = (int) rectangle2D.getHeight();
            // drawString places the text baseline, so adding the bounds height puts the text
            // roughly below initialYLocation instead of above it.
            graphics.drawString(text, initialXLocation, initialYLocation + height);
            return height;
        }
    }

    public static class ImageTooltipInformation implements TooltipInformation {
        private Image image;

        public void setImage(Image image) {
            this.image = image;
        }

        @Override
        public Dimension getSize(Font font, FontRenderContext fontRenderContext) {
            if (image == null)
                return null;
            return new Dimension(image.getWidth(null), image.getHeight(null));
        }

        @Override
        public int paint(Graphics2D graphics, int initialXLocation, int initialYLocation) {
            graphics.drawImage(image, initialXLocation, initialYLocation, null);
            // Reporting 0 for a missing image keeps paintComponent from moving down or adding
            // spacing for it.
            return image != null ? image.getHeight(null) : 0;
        }
    }

    public void addTooltipInformation(TooltipInformation tooltipInformation) {
        tooltipInformationList.add(tooltipInformation);
    }

    /**
     * This will calculate and set the size to fit all its contained information
     */
    public void updateSize() {
        // Rebuilt from zero on each call: entries of 80x15 and 120x15 give width 120 and height
        // (15+10)*2 = 50 before the padding is added.
        size.setSize(0, 0);
        for (TooltipInformation tooltipInformation : tooltipInformationList) {
            Dimension infoSize = tooltipInformation.getSize(getFont(), DEFAULT_FONT_RENDER_CONTEXT);
            if (infoSize != null) {
                size.width = Math.max(infoSize.width, size.width);
                size.height += infoSize.height + LINE_SPACING;
            }
        }
        // BUFFER pads both sides, so the example above ends at 140x70.
        size.height += BUFFER * 2;
        size.width += BUFFER * 2;
    }

    @Override
    public Dimension getSize() {
        return size;
    }

    @Override
    public Dimension getPreferredSize() {
        return size;
    }

    @Override
    public Dimension getMinimumSize() {
        return size;
    }

    @Override
    public Dimension getMaximumSize() {
        return size;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D graphics2D = (Graphics2D) g;
        graphics2D.setColor(getBackground());
        // Fills and borders the stored size instead of the component's real bounds, so the
        // painting is only correct after updateSize.
        graphics2D.fillRect(0, 0, size.width, size.height);
        graphics2D.setColor(borderColor);
        border.paintBorder(this, g, 0, 0, size.width, size.height);

        graphics2D.setColor(getForeground());
        graphics2D.setFont(getFont());
        int yLocation = BUFFER;
        for (TooltipInformation tooltipInformation : tooltipInformationList) {
            // Entries start at x = BUFFER; with 15-pixel lines the first draws at y = 10 and the
            // second at 35.
            int heightOfLine = tooltipInformation.paint(graphics2D, BUFFER, yLocation);
            // A zero height adds no spacing, which matches updateSize skipping entries with a null
            // size.
            if (heightOfLine != 0)
                yLocation += heightOfLine + LINE_SPACING;
        }
    }

    /**
     * An interface for something that has to paint to the tool tip.  An image, text, or whatever.
     */
    public interface TooltipInformation {
        Dimension getSize(Font font, FontRenderContext fontRenderContext);

        int paint(Graphics2D graphics2D, int initialXLocation, int initialYLocation);
    }
}
