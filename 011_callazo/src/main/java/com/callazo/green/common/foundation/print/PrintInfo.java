/*
 * Holds the print settings for one PrintableEx and keeps the page geometry in step with them.
 * Media bounds are in points, 72 per inch, and margins are in inches; together they give the
 * printable rectangle. That rectangle gives the page count, which in turn clamps the PageRanges
 * attribute. Changes to media, margins, orientation or page range recompute printable bounds, then
 * page count, then tell each Listener the reason. Construction needs a default print service.
 */
package com.callazo.green.common.foundation.print;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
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

public class PrintInfo {
	/**
	 * The content given at construction; page counts and the job name come from it even while
	 * printableToBePrinted holds the current-view wrapper.
	 */
	PrintableEx printable;
	PrintableEx printableToBePrinted;
	/**
	 * Page size in points, stored by reference rather than copied; calculatePrintableBounds
	 * reshapes it in place to suit the orientation.
	 */
	private Rectangle2D.Double mediaBounds;
	private Rectangle2D.Double printableBounds;
	private Margins margins;
	private OrientationRequested orientation = OrientationRequested.PORTRAIT;

	private HashPrintRequestAttributeSet attributeSet;
	private PrintService[] services;
	private PrintService currentService;
	private ResourceBundle resourceBundle;

	private int numberOfPages;
	private ObservableOverlord observableOverlord = new ObservableOverlord();
	/**
	 * Set once any PageRanges passes through setPrintAttribute and never cleared; until then,
	 * calculateNumberOfPages replaces the range with all pages.
	 */
	private boolean pageRangeSet = false;
	/**
	 * Media size in points from the MediaSizeName in the attribute set; null until
	 * recalculateMediaSize first finds one.
	 */
	private Rectangle2D.Double currentSize;

	public static final int SPACER = 5;
	public static final int DPI = 72;
	public static final int PRINTER_CHANGE = 1;
	public static final int MEDIA_SIZE_CHANGE = 2;

	public interface Listener {
		public void printInfoChanged(int reason);
	}

	public PrintInfo(PrintableEx printable, Rectangle2D.Double mediaSize, LanguageInfo languageInfo) throws PrinterNotFoundException {
		this.printable = printable;
		printableToBePrinted = printable;
		this.mediaBounds = mediaSize;
		init(languageInfo);
	}

	public PrintInfo(PrintableEx printable, LanguageInfo languageInfo) throws PrinterNotFoundException {
		this.printable = printable;
		printableToBePrinted = printable;
		// 8.5 by 11 inches at 72 points per inch: 8.5 × 72 = 612 and 11 × 72 = 792, the same size
		// as the NA_LETTER default added later.
		mediaBounds = new Rectangle2D.Double(0, 0, 612, 792);
		init(languageInfo);
	}

	public Rectangle2D.Double getMediaBounds() {
		return mediaBounds;
	}

	public void setMediaBounds(Rectangle2D.Double mediaBounds) {
		this.mediaBounds = mediaBounds;
		calculatePrintableBounds();
		calculateNumberOfPages();
		notifyListeners(MEDIA_SIZE_CHANGE);
	}

	public Rectangle2D.Double getPrintableBounds() {
		return printableBounds;
	}

	public void setMargins(Margins margins) {
		this.margins = margins;
		calculatePrintableBounds();
		calculateNumberOfPages();
		notifyListeners(MEDIA_SIZE_CHANGE);
	}

	public Margins getMargins() {
		return margins;
	}

	/**
	 * Returns the localized text for a key in the JDK print bundle, or null when the key is
	 * missing or the lookup throws.
	 */
	public String lookupPrintAttributeName(String name) {
		String value = null;
		try {
			value = resourceBundle.getString(name);
		} catch (Exception ignore) {
		}
		return value;
	}

	/**
	 * Adds the attribute, replacing any of the same category. Orientation, PageRanges, MediaSize
	 * and MediaSizeName trigger a layout refresh; other attributes are only stored.
	 */
	public void setPrintAttribute(Attribute attribute) {
		attributeSet.add(attribute);
		if (attribute instanceof PageRanges) {
			pageRangeSet = true;
		}
		if (attribute.getCategory() == OrientationRequested.class ||
				attribute.getClass() == PageRanges.class ||
				attribute.getClass() == MediaSize.class ||
				attribute.getClass() == MediaSizeName.class) {
			if (attribute.getCategory() == OrientationRequested.class) {
				orientation = (OrientationRequested) attribute;
			}
			// When a media size is known, updatePageInfo already notifies through setMediaBounds,
			// so listeners can hear MEDIA_SIZE_CHANGE twice for one call.
			updatePageInfo();
			notifyListeners(MEDIA_SIZE_CHANGE);
		}
	}

	public PrintService[] getServices() {
		return services;
	}

	public PrintService getCurrentService() {
		return currentService;
	}

	public PrintableEx getPrintable() {
		return printableToBePrinted;
	}

	/**
	 * Margins must exist before calculatePrintableBounds reads them, and initializePrintServices
	 * must add PageRanges before calculateNumberOfPages reads it back.
	 */
	private void init(LanguageInfo languageInfo) throws PrinterNotFoundException {
		// the JDK keeps this bundle in java.desktop: it is asked for on that module's behalf (the JVM needs
		// --add-opens java.desktop/sun.print.resources=ALL-UNNAMED)
		resourceBundle = ResourceBundle.getBundle("sun.print.resources.serviceui", languageInfo.getLocale(), java.awt.print.PrinterJob.class.getModule());
		margins = new Margins();
		initializePrintServices(languageInfo);
		calculatePrintableBounds();
		calculateNumberOfPages();
	}

	/**
	 * Lists the services that can print a Printable and picks the system default. With no default
	 * it throws, even if other services were found.
	 */
	private void initializePrintServices(LanguageInfo languageInfo) throws PrinterNotFoundException {
		attributeSet = new HashPrintRequestAttributeSet();
		DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		services = PrintServiceLookup.lookupPrintServices(docFlavor, attributeSet);
		currentService = PrintServiceLookup.lookupDefaultPrintService();
		if (currentService == null) {
			throw new PrinterNotFoundException(languageInfo.getText("printer-not-found"));
		}

		// default media and orientation
		attributeSet.add(MediaSizeName.NA_LETTER);
		attributeSet.add(OrientationRequested.PORTRAIT);

		// use the printable area the current printer reports by default
		MediaPrintableArea printableArea = (MediaPrintableArea) currentService.getDefaultAttributeValue(MediaPrintableArea.class);
		// Takes the default printable area reported by the current printer, if it reports one.
		if (printableArea != null)
			attributeSet.add(printableArea);

		// attribute initialization
		attributeSet.add(new PageRanges(1, 1));
		// The job name comes from the printable, so both constructors assign printable before
		// calling init.
		attributeSet.add(new JobName(printable.getName(), null));
	}

	/**
	 * Resets mediaBounds to the size of the attribute set's MediaSizeName, replacing any bounds
	 * given earlier; it does nothing while no such size is known.
	 */
	private void updatePageInfo() {
		recalculateMediaSize();
		if (currentSize != null) {
			setMediaBounds(currentSize);
		}
	}

	/**
	 * Landscape makes the longer side the width; portrait makes it the height. Example: Letter
	 * 612×792 in portrait with 1-inch margins gives x 72, y 72, width 612 − 144 = 468 and height
	 * 792 − 144 = 648.
	 */
	private void calculatePrintableBounds() {
		double width = mediaBounds.getWidth();
		double height = mediaBounds.getHeight();
		if (orientation == OrientationRequested.LANDSCAPE) {
			mediaBounds.setRect(mediaBounds.getX(), mediaBounds.getY(), Math.max(width, height), Math.min(width, height));
		} else {
			mediaBounds.setRect(mediaBounds.getX(), mediaBounds.getY(), Math.min(width, height), Math.max(width, height));
		}
		printableBounds = new Rectangle2D.Double(margins.left * DPI, margins.top * DPI, mediaBounds.getWidth() - (margins.left + margins.right) * DPI,
				mediaBounds.getHeight() - (margins.top + margins.bottom) * DPI);
	}

	/**
	 * Rewrites PageRanges to 1..count unless the user set a range whose first upper bound still
	 * fits. With 3 pages, a user range of 1-5 becomes 1-3, while 1-2 is kept. A count below 1
	 * makes the PageRanges constructor throw IllegalArgumentException.
	 */
	private void calculateNumberOfPages() {
		numberOfPages = printable.calculateNumberOfPages(getPrintableBounds());
		PageRanges pageRanges = (PageRanges) attributeSet.get(PageRanges.class);
		int[][] members = pageRanges.getMembers();
		if (!pageRangeSet || members[0][1] > numberOfPages) {
			attributeSet.add(new PageRanges(1, numberOfPages));
		}
	}

	private void recalculateMediaSize() {
		Media media = (Media) attributeSet.get(Media.class);
		if (media instanceof MediaSizeName) {
			MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName) media);
			currentSize = new Rectangle2D.Double(0, 0, mediaSize.getX(MediaSize.INCH) * DPI, mediaSize.getY(MediaSize.INCH) * DPI);
		}
	}

	/**
	 * Only swaps the service and notifies; attributes, printable area and page count stay as they
	 * were.
	 */
	public void setCurrentService(PrintService service) {
		currentService = service;
		notifyListeners(PRINTER_CHANGE);
	}

	public PrintRequestAttributeSet getPrintAttributeSet() {
		return attributeSet;
	}

	/**
	 * getPrintable now returns a wrapper that prints only the current view; the page count is
	 * still taken from printable.
	 */
	public void setPrintCurrentView() {
		printableToBePrinted = new CurrentViewPrintable();
		calculateNumberOfPages();
		notifyListeners(MEDIA_SIZE_CHANGE);
	}

	public void unsetPrintCurrentView() {
		printableToBePrinted = printable;
		calculateNumberOfPages();
		notifyListeners(MEDIA_SIZE_CHANGE);
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public OrientationRequested getOrientation() {
		return orientation;
	}

	private void notifyListeners(final int reason) {
		observableOverlord.notifyObservers(new ObserverNotification() {
			public void notify(Object observer) {
				((Listener) observer).printInfoChanged(reason);
			}
		});
	}

	public void addChangeListener(Listener listener, boolean runInSwingThread) {
		observableOverlord.addObserver(listener, runInSwingThread);
	}
	public void remove(Listener listener) {
		observableOverlord.removeObserver(listener);
	}

	/**
	 * Forwards every call to the outer printable, except print, which limits drawing to the
	 * current view.
	 */
	public class CurrentViewPrintable implements PrintableEx {
		public String getName() {
			return printable.getName();  
		}

		public void setPrintScale(double scale) {
			printable.setPrintScale(scale);
		}

		public int calculateNumberOfPages(Rectangle2D.Double pageBounds) {
			return printable.calculateNumberOfPages(pageBounds);
		}

              public int numberOfPagesWide(Rectangle2D.Double pageBounds) {
                  return printable.numberOfPagesWide(pageBounds);
              }

              public int numberOfPagesTall(Rectangle2D.Double pageBounds) {
                  return printable.numberOfPagesTall(pageBounds);
              }

		public Rectangle getBounds() {
			return printable.getBounds();
		}

		public Rectangle getCurrentView() {
			return printable.getCurrentView();
		}

		public void setClipping(boolean clip) {
			printable.setClipping(clip);
		}

		/**
		 * Shifts the origin so the view's top-left corner lands at the page origin, then clips to
		 * the view in the shifted space. For a view at (200, 100), content point (200, 100) draws
		 * at (0, 0). Only the translation is undone afterwards; the clip and the disabled clipping
		 * stay.
		 */
		public void print(Graphics pg, Rectangle2D.Double pageBounds, int pageIndex) {
			Graphics2D g2d = (Graphics2D) pg;
			Rectangle printRegion = printable.getCurrentView();
			printable.setClipping(false);
			g2d.translate(-printRegion.x, -printRegion.y);
			g2d.setClip(printRegion);
			printable.print(g2d, pageBounds, pageIndex);
			g2d.translate(printRegion.x, printRegion.y);
		}

		public double getPrintScale() {
			return printable.getPrintScale();
		}
	}

	/**
	 * Margins in inches, one on each side to start; each setter refreshes the PrintInfo that
	 * created this instance.
	 */
	public class Margins {
		private double top = 1.0, left = 1.0, right = 1.0, bottom = 1.0;

		public double getTop() {
			return top;
		}

		/**
		 * Each setter stores the value, recomputes layout only if a media size is known, then
		 * notifies, so listeners can hear MEDIA_SIZE_CHANGE twice.
		 */
		public void setTop(double margin) {
			this.top = margin;
			updatePageInfo();
			notifyListeners(MEDIA_SIZE_CHANGE);
		}

		public double getLeft() {
			return left;
		}

		public void setLeft(double margin) {
			this.left = margin;
			updatePageInfo();
			notifyListeners(MEDIA_SIZE_CHANGE);
		}

		public double getRight() {
			return right;
		}

		public void setRight(double margin) {
			this.right = margin;
			updatePageInfo();
			notifyListeners(MEDIA_SIZE_CHANGE);
		}

		public double getBottom() {
			return bottom;
		}

		public void setBottom(double margin) {
			this.bottom = margin;
			updatePageInfo();
			notifyListeners(MEDIA_SIZE_CHANGE);
		}

	}
}
