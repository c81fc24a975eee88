/*
 * Wraps a Formula One workbook for one report. The constructor checks the advanced-reporting
 * license, stores the report node and target, and resolves the sheet file path from the report
 * definition. enableReportingMode or enableConfigMode then registers the book with
 * ReportingManager, reads the file into the book model and forces a refresh. saveAsExcel writes
 * the book to a file or stream. Every method that uses the book needs the constructor to have
 * succeeded, since the constructor creates the book model.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.LicenseException;
import com.callazo.green.core.ui.PlatformUtility;
import com.f1j.ss.Book;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.ReadParams;
import com.f1j.ss.Sheet;
import com.f1j.ss.WriteParams;
import com.f1j.util.F1Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class F1Report {
    private static final CJTrace trace = new CJTrace(F1Report.class);

    private BookModel bookModel = null;
    private CoreNode reportLocation;
    private CoreNode reportTarget;
    private File sheetFile;

    public Book getBook () {
        return bookModel.getBook();
    }

    public BookModel getBookModel () {
        return bookModel;
    }

    public CoreNode getReportLocation () {
        return reportLocation;
    }

    public CoreNode getLocation () {
        return reportTarget;
    }

    public File getSheetFile() {
    	return sheetFile;
    }
    
    /**
     * Throws LicenseException before storing anything when advanced reporting is off.
     */
    public F1Report(CoreNode reportLocation, CoreNode reportTarget) throws CJParameterException, LicenseException, CoreNotFoundException {
        if (trace.general) trace.info("reportLocation=[" + reportLocation + "]");
        if (!CoreProduct.doesAdvReporting()) {
            throw new LicenseException("Formula One Reports feature is not enabled.");
        }
        this.reportLocation = reportLocation;
        this.reportTarget = reportTarget;
        this.sheetFile = getFilePath();

        bookModel = new BookModelImpl();

    }

    public void enableReportingMode() throws F1Exception, IOException {
        if (trace.general) trace.info("reportLocation=[" + reportLocation + "]");
        // The book is registered with ReportingManager before the file is read, and the refresh
        // runs only after the read has filled the book.
        ReportingManager.enableReportingMode(reportLocation, reportTarget, getBook());
        String filename = sheetFile.getCanonicalPath();
        bookModel.read(filename, new ReadParams());
        ReportingManager.forceRefresh(getBook());
    }

    public void enableConfigMode() throws F1Exception, IOException, CoreNotFoundException {
        if (trace.general) trace.info("reportLocation=[" + reportLocation+"]");
        ReportingManager.enableConfigMode(reportLocation, getBook());
        // Recomputes the path instead of using the cached sheetFile field, so the current report
        // definition decides which file is read.
        File sheetFile = getFilePath();
        String filename = sheetFile.getCanonicalPath();
        bookModel.read(filename, new ReadParams());
        ReportingManager.forceRefresh(getBook());
    }

    public void forceRefresh() {
        ReportingManager.forceRefresh(getBook());
    }

    public void saveAsExcel(String filename) throws F1Exception, IOException {
        // The name is converted from portable path form by PlatformUtility before the file is
        // opened.
        File targFile = PlatformUtility.getFileFromPortablePath(filename);
        FileOutputStream os = new FileOutputStream(targFile);
        saveAsExcel(os);
        os.close();
    }

    public void saveAsExcel(OutputStream os) throws F1Exception, IOException {
        if (trace.general) trace.info("reportLocation=[" + reportLocation + "]");
        Book book = getBook();
        // getSheetCount is read again on each pass. The insert and delete in the body cancel out,
        // so the count and the order of the original sheets are unchanged after every pass.
        for (int i = 0; i < book.getSheetCount(); i++) {
            Sheet nextSheet = book.getSheet(i);
            // Inserting at i moves the original sheet to i+1 while nextSheet still refers to it.
            // Its range from 0,0 to lastRow,lastCol is copied into the new sheet and back again,
            // then the new sheet at i is deleted so the original returns to index i.
            book.insertSheets(i, 1);
            Sheet tempSheet = book.getSheet(i);
            int lastRow = nextSheet.getLastRow();
            int lastCol = nextSheet.getLastCol();
            tempSheet.copyRange(0, 0, lastRow, lastCol, nextSheet, 0, 0, lastRow, lastCol, (short)6);
            nextSheet.copyRange(0, 0, lastRow, lastCol, tempSheet, 0, 0, lastRow, lastCol, (short)6);
            book.deleteSheets(i, 1);
        }
        // Writes to the given stream with a null file name and WriteParams type 11. This method
        // does not close the stream, so the caller keeps ownership of it.
        book.write(null, os, new WriteParams((short)11));
    }

    public File getFilePath() {
        CoreReportNode reportDef = null;
        StringBuffer path = new StringBuffer();
        try {
            // A node of type 43 is used directly as the report definition; any other node has its
            // definition fetched through the DEFINITION attribute.
            if (reportLocation.getNodeType() != 43) {
                reportDef = (CoreReportNode)reportLocation.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            } else {
                reportDef = (CoreReportNode)reportLocation;
            }
            // The path is install dir, then reference name, then file name, where the file name is
            // the value of file_name under the definition's ~meta-inf child. For example, install,
            // R1 and a.xls give install/R1/a.xls where the separator is /.
            path.append(CoreReportNode.getInstallDir());
            path.append(File.separator);
            path.append(reportDef.getReferenceName());
            path.append(File.separator);
            path.append(reportDef.getChild("~meta-inf").getChild("file_name").getValueString());
        } catch (CoreNotFoundException e) {
            // do nothing
        }
        // If a lookup threw CoreNotFoundException, the File is built from whatever was appended
        // before it, which may be an empty path.
        return new File(path.toString());
    }
}
