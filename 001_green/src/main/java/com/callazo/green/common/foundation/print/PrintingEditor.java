/*
 * Runs a print job for a PrintableEx through javax.print. The constructor sets the print scale and
 * builds a PrintInfo with the page setup, initialize stores the interaction object, and print
 * sends a service-formatted document to the current print service with PrintInfo's attributes. The
 * print system then asks for each page, and every request is handed on to PrintingService.print;
 * cancelPrintJob can stop a running job.
 */
package com.callazo.green.common.foundation.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.print.CancelablePrintJob;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * PrintingEditor provides methods for all print functionality. By implementing
 * PrintableEx objects virtually any object can be printed.
 *
 */
public class PrintingEditor
{
    private PrintInfo printInfo;
    private PrintingService printingService;
    private LanguageInfo languageInfo;
    /**
     * Null until print is first called; kept so cancelPrintJob can reach the last job.
     */
    private DocPrintJob docPrintJob;
    private PrintingService.PrintingInteraction printingInteraction;

    public PrintingEditor(PrintingService printingService, PrintableEx printable,
                          double scale, LanguageInfo languageInfo)
            throws PrinterNotFoundException
    {
        this.printingService = printingService;
        this.languageInfo = languageInfo;
        // Set before PrintInfo is built, because its constructor already asks the printable for a
        // page count.
        printable.setPrintScale(scale);
        printInfo = new PrintInfo(printable, languageInfo);
    }

    /**
     * Must be called before print; the stored interaction is passed to PrintingService.print for
     * every page and is null otherwise.
     */
    public void initialize(PrintingService.PrintingInteraction printingInteraction)
            throws PrinterNotFoundException
    {
        this.printingInteraction = printingInteraction;
    }

    /**
     * Print method prepares the print job and starts it.
     */
    public void print()
    {
        try
        {
            // A new job is made on each call, from whichever service PrintInfo holds at that
            // moment.
            docPrintJob = printInfo.getCurrentService().createPrintJob();
            PrintableObject printableObject = new PrintableObject(printingService);
            Doc doc = new PrintableDoc(printableObject);
            PrintRequestAttributeSet attributes = printInfo.getPrintAttributeSet();
            docPrintJob.print(doc, attributes);
        }
        catch (Exception e)
        {
            // Eat exception if it is caused by a deliberate print cancellation.
            if (!(e.getCause() instanceof PrinterAbortException))
                e.printStackTrace();
        }
    }

    public void cancelPrintJob()
    {
        // Does nothing before the first print, since instanceof is false for null, or when the job
        // cannot be cancelled; a PrintException from cancel is ignored.
        if (docPrintJob instanceof CancelablePrintJob)
        {
            try
            {
                ((CancelablePrintJob) docPrintJob).cancel();
            }
            catch (PrintException pe)
            {
            }
        }
    }

    public PrintInfo getPrintInfo()
    {
        return printInfo;
    }

    public PrintingService getPrintingService()
    {
        return printingService;
    }

    /**
     * Service-formatted document: the print service takes the Printable from getPrintData and
     * draws it, so the byte stream, reader and document attributes are null.
     */
    public class PrintableDoc implements Doc
    {
        Printable printable;

        public PrintableDoc(Printable printable)
        {
            this.printable = printable;
        }

        public InputStream getStreamForBytes() throws IOException
        {
            return null;
        }

        public Reader getReaderForText() throws IOException
        {
            return null;
        }

        public Object getPrintData() throws IOException
        {
            return printable;
        }

        public DocFlavor getDocFlavor()
        {
            // Must match the flavor PrintInfo used when looking up print services.
            return DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        }

        public DocAttributeSet getAttributes()
        {
            return null;
        }
    }

    public class PrintableObject implements Printable
    {
        PrintingService printingService;
        int pageNumber = 1;
        int numberOfPages;

        public PrintableObject(PrintingService printingService)
        {
            this.printingService = printingService;
        }

        public int print(Graphics g, PageFormat pageFormat, int pageIndex)
                throws PrinterException
        {
            // pageIndex from the print system is zero-based; pageNumber keeps the one-based value
            // for getPageNumber.
            pageNumber = pageIndex + 1;

            // The PageFormat is ignored and the geometry comes from printInfo. By the Printable
            // contract the result must be PAGE_EXISTS or NO_SUCH_PAGE, and NO_SUCH_PAGE ends the
            // job.
            return printingService.print(g, printingInteraction, printInfo, languageInfo, pageIndex);
        }

        public int getPageNumber()
        {
            return pageNumber;
        }
    }
}
