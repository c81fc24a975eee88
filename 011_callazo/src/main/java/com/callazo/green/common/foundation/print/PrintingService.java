/*
 * Renders single pages for the Java print system. print draws the header, the footer and the body
 * for one page index, and printWithoutHeaderFooter draws only the body. Both ask the printable how
 * many pages fit in the printable bounds and return NO_SUCH_PAGE for any index outside zero to
 * that count minus one, which tells the print system where the document ends. Before drawing,
 * print reports a PageInfo with the 1-based page number and the total to the PrintingInteraction
 * callback. The header and footer each draw a rule at a margin edge, with text on the margin side
 * of the rule, using the language font.
 */
package com.callazo.green.common.foundation.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.text.MessageFormat;
import java.util.Date;

public class PrintingService {

    public int print(Graphics graphics,
		     PrintingInteraction printingInteraction,
		     PrintInfo printInfo,
		     LanguageInfo languageInfo,
		     int pageIndex){
;	PrintableEx printable = printInfo.getPrintable();

	printable.setClipping(true);
	Rectangle2D.Double printableBounds = printInfo.getPrintableBounds();
        // The count is recomputed on every page call rather than cached, so it follows whatever
        // bounds and scale hold at that moment.
        int numberOfPages = printable.calculateNumberOfPages(printableBounds);

	// Example: with 3 pages, indices 0, 1 and 2 print and index 3 returns NO_SUCH_PAGE; a negative
	// index is rejected the same way.
	if (pageIndex < 0 || pageIndex >= numberOfPages) return Printable.NO_SUCH_PAGE;

        PageInfo pageInfo = new PageInfo();
        pageInfo.pageNumber = pageIndex + 1;
        pageInfo.numberOfPages = numberOfPages;
        // The callback hears about a page only once the index is known to exist, and it hears
        // before any drawing.
        printingInteraction.setPageInfo(pageInfo);

	// Print the header and footer
	printHeader(graphics, printInfo, printable.getName(), languageInfo);
	printFooter(graphics, printInfo, pageIndex, numberOfPages, languageInfo);

	// Create a graphics object so that we can restore the old one when done.
	Graphics2D graphics2D = (Graphics2D)graphics.create();

	// Now print the body of the print job itself.
	printable.print(graphics2D, printableBounds, pageIndex);

	// Only the copy is disposed; the original graphics still belongs to the print system.
	graphics2D.dispose();
	// PAGE_EXISTS tells the print system to emit this page and ask for the next index.
	return Printable.PAGE_EXISTS;
    }

    /**
     * Draws the body straight onto the given graphics with no copy, no clipping call and no
     * PageInfo callback, but it uses the same page-range check as print.
     */
    public int printWithoutHeaderFooter(Graphics graphics, PrintableEx printable, PrintInfo printInfo, int pageIndex){
	Rectangle2D.Double printableBounds = printInfo.getPrintableBounds();
        int numberOfPages = printable.calculateNumberOfPages(printableBounds);

	if (pageIndex < 0 || pageIndex >= numberOfPages) return Printable.NO_SUCH_PAGE;

	printable.print(graphics, printableBounds, pageIndex);
	return Printable.PAGE_EXISTS;
    }

    public void printHeader(Graphics graphics, PrintInfo printInfo, String headerString, LanguageInfo languageInfo){
;	Graphics2D g2 = (Graphics2D)graphics;
	Rectangle2D.Double mediaBounds = printInfo.getMediaBounds();
	PrintInfo.Margins margins = printInfo.getMargins();

	g2.setFont(languageInfo.getFont());
	double topMargin = margins.getTop() * PrintInfo.DPI;
	Rectangle2D.Double printableBounds = printInfo.getPrintableBounds();
        // The rule sits 2 units above the top margin edge: a media Y of 0 and a margin worth 36
        // units after DPI scaling give lineY 34.
        int lineY = (int)(mediaBounds.getY() + topMargin - 2);
        g2.drawLine((int)printableBounds.getX(), lineY, (int)printableBounds.getX() + (int)printableBounds.getWidth(), lineY);

        // The baseline is 5 units above the rule, so the header text sits inside the top margin.
        g2.drawString(headerString, (int)printableBounds.getX(), lineY - 5);
	return;
    }

    public void printFooter(Graphics graphics, PrintInfo printInfo, int pageIndex, int numberOfPages, LanguageInfo languageInfo){
;	Graphics2D g2 = (Graphics2D)graphics;
	Rectangle2D.Double mediaBounds = printInfo.getMediaBounds();
	Rectangle2D.Double printableBounds = printInfo.getPrintableBounds();
	PrintInfo.Margins margins = printInfo.getMargins();

	g2.setFont(languageInfo.getFont());
	// Argument 4 is a single timestamp that fills both the date and the time slots, so both always
	// describe the same moment. The result reads like "page 2 of 5 - date at time.", with the
	// words taken from languageInfo.
	Object[] args = {languageInfo.getText("page"), pageIndex+1, languageInfo.getText("of"),  numberOfPages, new Date(System.currentTimeMillis()), languageInfo.getText("at")};
	String footerString = MessageFormat.format("{0} {1} {2} {3} - {4,date} {5} {4,time}.", args);
	int textHeight = g2.getFontMetrics().getHeight();
	int textDescent = g2.getFontMetrics().getDescent();
	double bottomMargin = margins.getBottom() * PrintInfo.DPI;
	// Example: a media height of 792 and a bottom margin worth 36 units give lineY 758, which is 2
	// units below the margin edge.
	int lineY = (int)(mediaBounds.getHeight() - bottomMargin) + 2;
        g2.drawLine((int)printableBounds.getX(), lineY, (int)printableBounds.getX() + (int)printableBounds.getWidth(), lineY);

        // Adding the height less the descent places the baseline so that the text's top falls just
        // under the rule, and then a further 5-unit gap is added.
        g2.drawString(footerString, (int)printableBounds.getX(), lineY + textHeight - textDescent + 5);
	return;
    }

    /**
     * Plain holder for the callback; print builds a fresh one for each page.
     */
    public class PageInfo{
        public int pageNumber;
        public int numberOfPages;
    }

    /**
     * Supplied by the caller to follow progress; print calls it once for each page that exists.
     */
    public interface PrintingInteraction{
        public void setPageInfo(PageInfo pageInfo);
    }
}
