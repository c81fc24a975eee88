/*
 * Runs a print job for one PrintableEx. The constructor sets the scale on the printable and builds
 * a PrintInfo around it. initialize stores the page callback, and print wraps an inner Printable
 * in a Doc and hands it to a DocPrintJob taken from the service printInfo selects. The print
 * system then calls PrintableObject.print once per page index, and that call delegates to
 * PrintingService.print using the shared printInfo, printingInteraction and languageInfo fields.
 * initialize should run before print, because every existing page calls setPageInfo on
 * printingInteraction.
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

public class PrintingEditor{
    private PrintingService.PrintingInteraction printingInteraction;
    private PrintInfo printInfo;
    private PrintingService printingService;
    private LanguageInfo languageInfo;
    private DocPrintJob docPrintJob;

    /**
     * The scale is pushed onto the printable itself, so later layout by that object uses it, and
     * PrintInfo then wraps that same printable.
     */
    public PrintingEditor(PrintingService printingService, PrintableEx printable, double printScale, LanguageInfo languageInfo) throws PrinterNotFoundException{
	this.printingService = printingService;
	this.languageInfo = languageInfo;
	printable.setPrintScale(printScale);
	printInfo = new PrintInfo(printable, languageInfo);
    }

    public void initialize(PrintingService.PrintingInteraction printingInteraction) throws PrinterNotFoundException{
	this.printingInteraction = printingInteraction;
    }

    public void print(){
	try{
	    // Each call makes a new job from whichever service printInfo currently holds, and the
	    // field keeps it so cancelPrintJob can reach the latest job.
	    docPrintJob = printInfo.getCurrentService().createPrintJob();
	    PrintableObject printableObject = new PrintableObject(printingService);
	    Doc doc = new PrintableDoc(printableObject);
	    PrintRequestAttributeSet pas = printInfo.getPrintAttributeSet();
	    docPrintJob.print(doc, pas);
	}catch(Exception e){
	    // Only an exception whose cause is PrinterAbortException counts as a user cancel and is
	    // passed over silently; any other failure is printed and the method still returns
	    // normally.
	    if (e.getCause() instanceof PrinterAbortException)
		;   // User canceled the print job so just do nothing
	    else
		e.printStackTrace(); // TODO: do something real about the error.
	}
    }

    public void cancelPrintJob(){
	// Cancelling works only when the job implements CancelablePrintJob; before the first print
	// call docPrintJob is null, the instanceof test is false, and nothing happens. A failed cancel
	// is ignored.
	if (docPrintJob instanceof CancelablePrintJob) try{
	    ((CancelablePrintJob)docPrintJob).cancel();
	}catch(PrintException e){
	    // It doesn't get cancelled.
	}
    }

    public PrintInfo getPrintInfo(){
	return printInfo;
    }

    public PrintingService getPrintingService(){
	return printingService;
    }

    /**
     * Adapter the print system calls page by page; it remembers the 1-based number of the last
     * requested page and forwards the 0-based index unchanged.
     */
    public class PrintableObject implements Printable{
        PrintingService printingService;
;       int pageNumber = 1;
        int numberOfPages;

        public PrintableObject(PrintingService printingService){
            this.printingService = printingService;
        }

        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException{
            // For example, pageIndex 0 is stored as pageNumber 1.
            pageNumber = pageIndex + 1;
	    return printingService.print(graphics, printingInteraction, printInfo, languageInfo, pageIndex);
        }

        public int getPageNumber(){
            return pageNumber;
        }
;    }

    /**
     * Minimal Doc whose flavour, SERVICE_FORMATTED.PRINTABLE, makes the service take the Printable
     * from getPrintData, so the byte and text accessors can return null.
     */
    public class PrintableDoc implements Doc{
	Printable printable;

	public PrintableDoc(Printable printable){
	    this.printable = printable;
	}

	public InputStream getStreamForBytes() throws IOException{
	    return null;
	}

	public Reader getReaderForText() throws IOException{
	    return null;
	}

	public Object getPrintData() throws IOException{
	    return printable;
	}

	public DocFlavor getDocFlavor(){
	    return DocFlavor.SERVICE_FORMATTED.PRINTABLE;
	}

	public DocAttributeSet getAttributes(){
	    return null;
	}

    }

}
