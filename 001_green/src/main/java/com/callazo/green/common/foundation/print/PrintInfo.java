/*
 * Holds the page setup for one print job: the paper rectangle and the printable area inside the
 * margins, both in points at 72 per inch, plus the javax.print request attributes, the chosen
 * print service and the page count reported by the printable. Construction throws if there is no
 * default printer, then seeds the attribute set and computes the bounds and page count. Changing
 * paper, orientation, page range or margins reruns one chain: media size from the attributes,
 * orientation-normalized media bounds, printable bounds, page count and page range, then listener
 * notification with a change flag. CurrentViewPrintable prints only the printable's current view
 * instead of the whole printable.
 */
package com.callazo.green.common.foundation.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;

/**
 * PrintInfo collects and maintains all print information like margins and paper size.
 *
 */
public class PrintInfo
{
    /**
     * The printable given at construction; page counts and the job name always come from it, even
     * while printableToBePrinted refers to a CurrentViewPrintable.
     */
    PrintableEx printable;
    /**
     * What getPrintable returns; setPrintCurrentView and unsetPrintCurrentView switch it between
     * the original printable and a CurrentViewPrintable.
     */
    PrintableEx printableToBePrinted;
    /**
     * Paper rectangle in points; calculatePrintableBounds rewrites its width and height in place
     * to match the orientation, so a rectangle handed in by a caller is itself changed.
     */
    private Rectangle2D.Double mediaBounds;
    private Rectangle2D.Double printableBounds;
    private Margins margins;
    /**
     * Follows the OrientationRequested attribute only when that attribute is set through
     * setPrintAttribute; it decides which side of mediaBounds is the longer one.
     */
    private OrientationRequested orientation = OrientationRequested.PORTRAIT;
    private HashPrintRequestAttributeSet attributeSet;
    private PrintService[] services;
    private PrintService currentService;
    private ResourceBundle resourceBundle;
    private int numberOfPages;
    private List<Listener> listeners;
    /**
     * Turns true on the first PageRanges passed to setPrintAttribute and is never reset; until
     * then each page count recalculation replaces the range with all pages.
     */
    private boolean pageRangeSet = false;

    public static final int SPACER = 5;
    /**
     * Points per inch: margins are kept in inches and media sizes are read in inches, and both are
     * multiplied by this to get points.
     */
    public static final int DPI = 72;
    /**
     * Flag values passed to Listener.printInfoChanged; the calling method picks one, e.g.
     * setMediaBounds sends PRINTER_CHANGE and setMargins sends MEDIA_SIZE_CHANGE.
     */
    public static final int PRINTER_CHANGE = 1;
    public static final int MEDIA_SIZE_CHANGE = 2;


    /**
     * PrintInfo constructor
     * @param printable Printable
     * @param mediaBounds Rectangle2D.Double
     * @param languageInfo LanguageInfo
     * @throws PrinterNotFoundException
     */
    public PrintInfo(PrintableEx printable, Rectangle2D.Double mediaBounds, LanguageInfo languageInfo)
            throws PrinterNotFoundException
    {
        this.printable = printable;
        this.printableToBePrinted = printable;
        this.mediaBounds = mediaBounds;
        // Must run after the fields above are set, because it computes bounds from mediaBounds and
        // reads the printable's name and page count.
        init(languageInfo);
    }

    /**
     * PrintInfo constructor
     * @param printable Printable
     * @param languageInfo LanguageInfo
     * @throws PrinterNotFoundException
     */
    public PrintInfo(PrintableEx printable, LanguageInfo languageInfo)
            throws PrinterNotFoundException
    {
        this.printable = printable;
        this.printableToBePrinted = printable;
        // 612 by 792 points is US Letter, 8.5 by 11 inches at 72 points per inch, matching the
        // NA_LETTER media seeded into the attribute set.
        this.mediaBounds = new Rectangle2D.Double(0, 0, 612, 792);
        init(languageInfo);
    }

    /**
     * Get media bounds
     * @return mediaBounds
     */
    public Rectangle2D.Double getMediaBounds()
    {
        return mediaBounds;
    }

    /**
     * Set media bounds
     * @param mediaBounds Rectangle2D.Double
     */
    public void setMediaBounds(Rectangle2D.Double mediaBounds)
    {
        this.mediaBounds = mediaBounds;
        // Order matters: the page count is derived from the printable bounds, which must first be
        // rebuilt from the new media bounds.
        calculatePrintableBounds();
        calculateNumberOfPages();
        notifyListeners(PRINTER_CHANGE);
    }

    /**
     * Get printable bounds
     * @return printableBounds
     */
    public Rectangle2D.Double getPrintableBounds()
    {
        return printableBounds;
    }

    /**
     * Set margins
     * @param margins Margins
     */
    public void setMargins(Margins margins)
    {
        // Replaces the whole Margins object and keeps the current media bounds, whereas the
        // Margins setters reload the media bounds from the media attribute.
        this.margins = margins;
        calculatePrintableBounds();
        calculateNumberOfPages();
        notifyListeners(MEDIA_SIZE_CHANGE);
    }

    /**
     * Get margins
     * @return margins
     */
    public Margins getMargins()
    {
        return margins;
    }

    /**
     * Looks up a print attribute name in the resource bundle for the current language
     * @param key String
     * @return value String
     */
    public String lookupPrintAttributeName(String key)
    {
        String value = null;
        try
        {
            // Any exception, including MissingResourceException for an unknown key, is caught, so
            // the method returns null instead.
            value = (String) resourceBundle.getString(key);
        }
        catch (Exception e)
        {
            // if value not found just return null
        }
        return value;
    }

    /**
     * Sets a print attribute. If the attribute is of category PageRanges, MediaSize or
     * OrientationRequested the page info is recalculated from the media size and the
     * registered listeners are notified.
     * @param printAttribute the printAttribute to be set.
     */
    public void setPrintAttribute(Attribute printAttribute)
    {
        attributeSet.add(printAttribute);
        if (printAttribute instanceof PageRanges)
            pageRangeSet = true;
        // Only these four categories affect page geometry or the page range; any other attribute
        // is stored without recalculation or notification.
        if (printAttribute.getCategory() == OrientationRequested.class 
                || printAttribute.getCategory() == PageRanges.class
                || printAttribute.getCategory() == MediaSize.class
                || printAttribute.getCategory() == Media.class)
        {
            if (printAttribute.getCategory() == OrientationRequested.class)
                orientation = (OrientationRequested) printAttribute;

            // Goes through setMediaBounds, which already sends PRINTER_CHANGE, so listeners get
            // two notifications for one attribute change; a newly set PageRanges may also be
            // clamped here.
            updatePageInfo();
            notifyListeners(MEDIA_SIZE_CHANGE);
        }
    }

    public PrintService[] getServices()
    {
        return services;
    }

    public PrintService getCurrentService()
    {
        return currentService;
    }

    public PrintableEx getPrintable()
    {
        return printableToBePrinted;
    }

    private void init(LanguageInfo languageInfo)
            throws PrinterNotFoundException
    {
        // Loads the JDK's print-dialog resource bundle for the language's locale; getBundle throws
        // MissingResourceException if it cannot be found.
        resourceBundle = ResourceBundle.getBundle("sun.print.resources.serviceui", languageInfo.getLocale());
        listeners = new ArrayList<Listener>();
        // Margins must exist before calculatePrintableBounds reads its fields.
        margins = new Margins();
        // Must come before calculateNumberOfPages, which reads the PageRanges attribute seeded
        // here.
        initializePrintServices(languageInfo);

        calculatePrintableBounds();
        calculateNumberOfPages();
    }

    private void initializePrintServices(LanguageInfo languageInfo)
            throws PrinterNotFoundException
    {
        attributeSet = new HashPrintRequestAttributeSet();
        DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

        // Queried while the attribute set is still empty, so services are filtered only by support
        // for the service-formatted printable flavor.
        services = PrintServiceLookup.lookupPrintServices(docFlavor, attributeSet);
        currentService = PrintServiceLookup.lookupDefaultPrintService();

        if (currentService == null)
        {
            throw new PrinterNotFoundException(languageInfo.getText("printer-not-found"));
        }

        // Seeds the entries the recalculations rely on: getMediaSize reads the Media entry and
        // calculateNumberOfPages reads the PageRanges entry.
        attributeSet.add(MediaSizeName.NA_LETTER);
        attributeSet.add(OrientationRequested.PORTRAIT);

        MediaPrintableArea mediaPrintableArea =
                (MediaPrintableArea) currentService.getDefaultAttributeValue(MediaPrintableArea.class);
        if (mediaPrintableArea != null)
            attributeSet.add(mediaPrintableArea);
        // pageRangeSet is still false, so calculateNumberOfPages replaces this range with 1 to the
        // real page count.
        attributeSet.add(new PageRanges(1, 1));
        attributeSet.add(new JobName(printable.getName(), null));
    }

    private void updatePageInfo()
    {
        // Discards the current mediaBounds, including one given to the constructor, in favor of
        // the size of the media attribute.
        Rectangle2D.Double pageSize = getMediaSize();
        setMediaBounds(pageSize);
    }

    private void calculatePrintableBounds()
    {
        double width = mediaBounds.getWidth();
        double height = mediaBounds.getHeight();

        // Width and height are reordered by size rather than swapped, so repeated calls give the
        // same result: 612 by 792 becomes 792 by 612 for LANDSCAPE and stays 612 by 792 for any
        // other orientation.
        if (orientation == OrientationRequested.LANDSCAPE)
        {
            mediaBounds.setRect(mediaBounds.getX(), mediaBounds.getY(),
                               Math.max(width, height),
                               Math.min(width, height));
        }
        else
        {
            mediaBounds.setRect(mediaBounds.getX(), mediaBounds.getY(),
                               Math.min(width, height),
                               Math.max(width, height));
        }

        // With the default one-inch margins on 612 by 792, the printable area starts at (72, 72)
        // and is 468 wide by 648 tall.
        printableBounds = new Rectangle2D.Double(margins.left * DPI,
                margins.top * DPI,
                mediaBounds.getWidth() - (margins.left + margins.right) * DPI,
                mediaBounds.getHeight() - (margins.top + margins.bottom) * DPI);
    }

    private void calculateNumberOfPages()
    {
        // Uses the original printable whichever printable is to be printed; CurrentViewPrintable
        // forwards its page count to it in any case.
        numberOfPages = printable.calculateNumberOfPages(getPrintableBounds());
        PageRanges pageRanges = (PageRanges) attributeSet.get(PageRanges.class);
        int[][] members = pageRanges.getMembers();
        // Only the upper bound of the first range is checked: with no explicit range, or one
        // ending past the last page, the range becomes 1 to numberOfPages, so a chosen 1-10 on 4
        // pages becomes 1-4. PageRanges rejects an upper bound below 1, so the printable must
        // report at least one page.
        if (!pageRangeSet || members[0][1] > numberOfPages)
            attributeSet.add(new PageRanges(1, numberOfPages));
    }

    private Rectangle2D.Double getMediaSize()
    {
        // The cast requires the Media entry to be a MediaSizeName, as seeded in
        // initializePrintServices.
        MediaSizeName mediaSizeName = (MediaSizeName) attributeSet.get(Media.class);
        MediaSize mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);

        // Converts inches to points: NA_LETTER, 8.5 by 11 inches, gives 612 by 792.
        return new Rectangle2D.Double(0, 0,
                mediaSize.getX(MediaSize.INCH) * DPI,
                mediaSize.getY(MediaSize.INCH) * DPI);
    }

    /**
     * Set the current printer and notifies the listener about a changed printing device.
     * @param printService the new printer service
     */
    public void setCurrentService(PrintService printService)
    {
        // Only the service changes; bounds, page count and the printable-area attribute taken from
        // the previous default service stay as they are.
        currentService = printService;
        notifyListeners(PRINTER_CHANGE);
    }

    /**
     * Returns the current Print Attribute set.
     * @return attributeSet PrintRequestAttributeSet
     */
    public PrintRequestAttributeSet getPrintAttributeSet()
    {
        return attributeSet;
    }

    /**
     * Set the printable to be printed to CurrentViewPrintable and notify the listener about
     * a changed printable.
     */
    public void setPrintCurrentView()
    {
        printableToBePrinted = new CurrentViewPrintable();
        calculateNumberOfPages();
        notifyListeners(MEDIA_SIZE_CHANGE);
    }

    /**
     * Set the printable to be printed back to the original printable and notify the listener about
     * a changed printable.
     */
    public void unsetPrintCurrentView()
    {
        printableToBePrinted = printable;
        calculateNumberOfPages();
        notifyListeners(MEDIA_SIZE_CHANGE);
    }

    /**
     * Returns the number of pages to be printed.
     * @return numberOfPages the number of pages to be printed.
     */
    public int getNumberOfPages()
    {
        return numberOfPages;
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    private void notifyListeners(int flag)
    {
        // Listeners run synchronously in registration order; adding or removing a listener inside
        // a callback makes the ArrayList iterator throw ConcurrentModificationException.
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
        {
            Listener listener = (Listener) iterator.next();
            listener.printInfoChanged(flag);
        }
    }

    /**
     * Inner class, so it can reach the enclosing PrintInfo's original printable; every method
     * forwards to it except print, which limits drawing to the current view.
     */
    public class CurrentViewPrintable implements PrintableEx
    {
        public String getName()
        {
            return printable.getName();
        }

        /**
         * Sets the print scale of the underlying printable.
         *
         * @param scale the print scale.
         */
        public void setPrintScale(double scale)
        {
            printable.setPrintScale(scale);
        }

        /**
         * Calculates the number of pages.
         * @param pageBounds the printable area.
         * @return int the number of pages.
         */
        public int calculateNumberOfPages(Rectangle2D.Double pageBounds)
        {
            return printable.calculateNumberOfPages(pageBounds);
        }

        public int numberOfPagesWide(Rectangle2D.Double pageBounds)
        {
            return printable.numberOfPagesWide(pageBounds);
        }

        public int numberOfPagesTall(Rectangle2D.Double pageBounds)
        {
            return printable.numberOfPagesTall(pageBounds);
        }

        public Rectangle getBounds()
        {
            return printable.getBounds();
        }

        public Rectangle getCurrentView()
        {
            return printable.getCurrentView();
        }

        public void setClipping(boolean clipping)
        {
            printable.setClipping(clipping);
        }

        public void print(Graphics g, Rectangle2D.Double pageBounds, int index)
        {
            Graphics2D g2 = (Graphics2D) g;
            Rectangle currentView = printable.getCurrentView();

            printable.setClipping(false);                              // disable clipping because clip will be set to the current view

            // Shifts the origin so the view's top-left corner lands at the page origin, e.g. a
            // view at (100, 50) is moved by (-100, -50). The clip is set after the shift, so it is
            // in the printable's own coordinates and covers exactly the view.
            g2.translate(-currentView.x, -currentView.y);
            g2.setClip(currentView);

            printable.print(g2, pageBounds, index);                  // draw the printable

            // Undoes the translation; the clip set above stays on the graphics, and clipping stays
            // disabled on the underlying printable.
            g2.translate(currentView.x, currentView.y);
        }

        public double getPrintScale()
        {
            return printable.getPrintScale();
        }
    }

    public interface Listener
    {
        void printInfoChanged(int flag);
    }

    /**
     * Inner class, so its setters can recalculate the enclosing PrintInfo; values are in inches
     * and default to 1 on each side.
     */
    public class Margins
    {
        private double top, left, right, bottom;

        public Margins()
        {
            top = left = right = bottom = 1;
        }

        public double getTop()
        {
            return top;
        }

        public void setTop(double top)
        {
            this.top = top;
            // Reloads the media bounds from the media attribute, which recalculates the printable
            // bounds and page count and sends PRINTER_CHANGE; MEDIA_SIZE_CHANGE follows, and the
            // other setters below do the same.
            updatePageInfo();
            notifyListeners(MEDIA_SIZE_CHANGE);
        }

        public double getLeft()
        {
            return left;
        }

        public void setLeft(double left)
        {
            this.left = left;
            updatePageInfo();
            notifyListeners(MEDIA_SIZE_CHANGE);
        }

        public double getRight()
        {
            return right;
        }

        public void setRight(double right)
        {
            this.right = right;
            updatePageInfo();
            notifyListeners(MEDIA_SIZE_CHANGE);
        }

        public double getBottom()
        {
            return bottom;
        }

        public void setBottom(double bottom)
        {
            this.bottom = bottom;
            updatePageInfo();
            notifyListeners(MEDIA_SIZE_CHANGE);
        }
    }
}
