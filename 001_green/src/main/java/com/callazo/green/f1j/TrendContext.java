package com.callazo.green.f1j;

import com.callazo.green.applets.BNLogRecord;
import com.callazo.green.applets.TrendData;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.soap.CoreSerializerFactory;
import com.callazo.green.core.soap.CoreTrendSerializer;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.ui.TrendUtils;
import com.f1j.addin.FuncContext;
import com.f1j.addin.Value;
import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * This class implements the context information for a trend, including
 * what destination sheet, range, etc it will send data to, as well as
 * things like location path and date range used in the history request.
 */
class TrendContext extends AbstractAddinContext {

    private static final CJTrace trace = new CJTrace(TrendContext.class);
    public String path = null;
    public RangeObject dest = null;
    public RangeObject headers = null;
    public String newName = null;
    public long startDate = Long.MIN_VALUE;
    public long endDate = Long.MIN_VALUE;
    public boolean showAll = false;
    public String locationPath = ReportingManager.locationPath;
    private int maxSamples;
    TrendData.DataSeries historyValues;
    public String colHeaders[] = null;
    public boolean useFormulas = false;
    private boolean listFromStart = false;
    private static Random ranGen = new Random();
    private Book book;

    /**
     * Reads the WTREND arguments in order: 0 trend path, 1 max samples, 2 header range, 3 output
     * range name, then optional 4 start date, 5 end date or show-all flag, 6 show-all flag and 7
     * test data id. Fewer than four arguments is not checked here.
     */
    public TrendContext(FuncContext fc) {
        int numArgs = fc.getArgumentCount();        // find the number of arguments to the function call
        book = getBook(fc);

        // get trend path from first arg
        Value nextArg = fc.getArgument(0);
        path = getText(nextArg);

        //Get max samples from second arg
        Value destObj = fc.getArgument(1);
        // The fractional part of the number is truncated. A value below 1 means no row limit later
        // in sendData, so every filtered record is written.
        maxSamples = (int) destObj.getNumber();

        // get range for column headers from third arg
        Value hdrObj = fc.getArgument(2);
        // The destination starts on the row just below the headers and spans maxSamples rows with
        // the same columns. For example, headers in rows 2 to 2 with maxSamples 10 give
        // destination rows 3 to 12. If the third argument is not a range, dest stays null and
        // sendData fails with "invalid destination".
        if (hdrObj.isRange()) {
            headers = new RangeObject(hdrObj);
            dest = new RangeObject(hdrObj.getSheet(), hdrObj.getRow2() + 1,
                    hdrObj.getCol1(), hdrObj.getRow2() + maxSamples, hdrObj.getCol2());
        } // stick with maxSamples for dest

        // get output range name from fourth arg
        nextArg = fc.getArgument(3);
        newName = getText(nextArg);

        // from above set appropriate descriptor string
        associatedAddin = "WTREND";
        descriptor = "for location " + path + " with destination range named " + newName;

        // see if this is test data first
        if (numArgs == 8) {
            setDebugMode(true);
            setTestDataId(fc.getArgument(7).getText());
        }

        // The cases fall through on purpose, so a call with N arguments reads every optional
        // argument below N. Argument 6 is read first, but a non-number in argument 5 or 4 is read
        // later and can overwrite showAll.
        switch (numArgs) {
            case 8:
            case 7:
                // get showAll flag from arg 6
                nextArg = fc.getArgument(6);
                showAll = nextArg.isTrue();
                // fall through

            case 6:
                // first check for option endDate in arg 5
                nextArg = fc.getArgument(5);
                if (nextArg.isNumber()) {
                    endDate = ReportingTimeUtils.convertTimeToBaseDate(nextArg);
                } else {
                    showAll = nextArg.isTrue();
                }
                // fall through

            case 5:
                // first check for option startDate in arg 4
                nextArg = fc.getArgument(4);
                if (nextArg.isNumber()) {
                    // A positive number lists records from the start
                    listFromStart = nextArg.getNumber() > 0;
                    startDate = ReportingTimeUtils.convertTimeToBaseDate(nextArg);
                } else {
                    showAll = nextArg.isTrue();
                }
        }
        // This must run after newName and headers are set, because it returns early if either is
        // null.
        getColumnHeaders();
    }

    @Override
    public Book getBook() {
        return book;
    }

    // This is the real crux of the WTREND function.  Here we get the data and put it into a sheet.
    // Each cell within the destination range will have its value set.  Returns false on failure.
    @Override
    public boolean sendData() {
        boolean success = true;

        try {
            // make sure the sheet and range are OK
            if (dest == null) {
                ReportingManager.addErrorMessage("WTREND function call failed for destination range named " + newName + ": " + "invalid destination", getBook());
                throw new CJException("invalid destination");
            }
            Sheet sheet = dest.getSheet();

            RangeObject.clearNamedRange(dest, newName);

            if (isDebugMode()) {
                getTestData();
            } else {
                // Mode 0 goes through the SOAP service. Any other mode reads the historian through
                // the report target.
                if (getCommandQueue().getMode() == ReportingConstants.DeveloperMode) {
                    getTrendDataRemotely();
                } else {
                    getTrendDataDirectly();
                }
            }

            // Filter the BNLogRecords if necessary, removing non real and non boolean samples
            BNLogRecord[] records = filterLogRecords(historyValues.getRecords());

            if (trace.detail) trace.info("Filtered BNLogRecord[] size is :"+records.length);

            // Get the max rows and columns to populate
            int destRows = maxSamples >= 1 ? dest.getRowCount() : 1;
            int destCols = dest.getColCount();

            int col1 = dest.getCol1();
            int row1 = dest.getRow1();

            // Calc the max number of rows and cols to assign values.  The max could be less than maxSamples if
            // fewer records are available.
            int maxRows = (maxSamples >= 1) ? (records.length > destRows ? destRows : records.length) : records.length;
            int maxCols = destCols; // used to check if there are more than 3 (time,value,type)columns available

            if (trace.general) {
                trace.info("Max rows :" + maxRows + ", Max cols :" + maxCols + ", dest rows :" +
                        destRows + ", dest cols :" + destCols);
            }
            // Set the values for all records.
            for (int i = 0; i < maxRows; i++) {
                // When not listing from the start, the last maxRows records are taken. For
                // example, 25 records with maxRows 10 use indexes 15 to 24.
                int recordIndex = listFromStart ? i : records.length - maxRows + i;
                if (!setRowValues(records[recordIndex], sheet, row1, col1, maxCols, i)) {
                    throw new CJException("cannot set row values");
                }
                // Set formulas is separate because we need all the values to be set before we can assure that a referenced named range is
                // defined.  This function relies on the ability to copy defined ranges from headers to the dest ranges, as the referenced rows
                // are in the dest range.

                setRowFormulas(sheet, row1, col1, maxCols, i);
            }

            try {
                // Now name the range with absolute columns
                if (colHeaders != null) {
                    AddinBase.assignAbsoluteRangeToName(newName, sheet, row1, col1, maxRows, maxCols, colHeaders);
                } else {
                    AddinBase.assignAbsoluteRangeToName(newName, sheet, row1, col1, maxRows, maxCols);
                }
            } catch (com.f1j.util.F1Exception nameEx) {
                // The defined name is taken as the exception message text before the first colon.
                // A message without a colon makes indexOf return -1, and substring then throws.
                String badName = nameEx.getMessage().substring(0, nameEx.getMessage().indexOf(":"));
                trace.error("sendData(): " + nameEx.toString());
                ReportingManager.addErrorMessage(getAddinName() + " function call " + descriptor + " failed " + ": cannot use \"" + badName + "\" for defined name", getBook());
                throw new CJException(nameEx.toString());
            }
        }
        catch (F1Exception f1Ex) {
            trace.error("sendData(): " + f1Ex.toString());
            ReportingManager.addErrorMessage("WTREND function call failed for destination range named " + newName + ": " + f1Ex.getMessage(), getBook());
            success = false;
        } catch (CJException cjEx) {
            ReportingManager.addErrorMessage(cjEx.getMessage(), getBook());
            success = false;
        } catch (NullPointerException nullEx) {
            success = false;
        } catch (com.callazo.green.core.data.CoreDataSession.ZombieException zombieEx) {
            throw zombieEx;
        } catch (Exception ex) {
            trace.error("sendData(): " + ex.toString());
            ReportingManager.addErrorMessage("WTREND function call failed for destination range named " + newName + ": " + ex.toString(), getBook());
            success = false;
        }
        return success;
    }

    private void getTrendDataDirectly() {
        // Long.MIN_VALUE means the date was not given, and it is sent as 0.
        long startTime = (startDate != Long.MIN_VALUE) ? startDate : 0;
        long endTime = (endDate != Long.MIN_VALUE) ? endDate : 0;
        historyValues = com.callazo.green.core.ui.TrendUtils.getDataSeriesFromTrendHistorian(null, getCommandQueue().getReportTarget(), path, startTime, endTime, -1L, listFromStart, 10, true, maxSamples, true);
    }

    private void getTestData() {
        TrendData.DataSeries newseries = getTrendTestData(getTestDataId());
        // Test data reports that no more data follows.
        newseries.setHasMoreData(false, false);
        historyValues = newseries;
    }

    // Obtains the trend records through the SOAP trend service
    private void getTrendDataRemotely() throws CJException {

        if (trace.general) {
            trace.info("Using SOAP TrendService to obtain trend records.");
        }
        Call call = null;

        long startTime = (startDate != Long.MIN_VALUE) ? startDate : 0;
        long endTime = (endDate != Long.MIN_VALUE) ? endDate : 0;

        // make the objects we will pass in
        Long sTime = new Long(startTime);
        Long eTime = new Long(endTime);
        String expression = path;
        // A path that does not start with "/" or "$" is treated as relative to locationPath.
        if ((path.indexOf('/') != 0) && (path.indexOf("$") != 0)) {
            expression = locationPath + "/" + path;
        }
        Boolean limitFromStart = listFromStart ? Boolean.TRUE : Boolean.FALSE;
        Integer maxRecords = new Integer(maxSamples);

        String user = ReportingManager.getUser();
        String pass = ReportingManager.getPassword();

        if (trace.general) {
            trace.info("UserId : " + user + ", StartTime :" + sTime + ", EndTime :" + eTime);
        }

        List<CoreTrendRecord> coreTrendRecords;

        try {
            call = (Call) (new Service()).createCall();
            if (trace.general) trace.info("Registering type mapping");
            CoreSerializerFactory factory =
                    new CoreSerializerFactory(CoreTrendSerializer.class);
            // Register the type mapping for the CoreTrendRecord
            call.registerTypeMapping(CoreTrendRecord.class,
                    new QName("http://trend.core.green.callazo.com", "CoreTrendRecord"),
                    factory, factory);

            String url = ReportingManager.getAxisPath();

            call.setTargetEndpointAddress(url);

            call.setOperationName(new QName("F1JTrendService", "getF1JTrendData"));
            call.addParameter("User", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("Pass", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("TrendLogPath", XMLType.XSD_STRING, ParameterMode.IN);
            call.addParameter("StartTime", XMLType.XSD_LONG, ParameterMode.IN);
            call.addParameter("EndTime", XMLType.XSD_LONG, ParameterMode.IN);
            call.addParameter("LimitFromStart", XMLType.XSD_BOOLEAN, ParameterMode.IN);
            call.addParameter("MaxRecords", XMLType.XSD_INT, ParameterMode.IN);
            call.setReturnType(XMLType.SOAP_ARRAY);

            if (trace.general) trace.info("Invoking TrendService the method");

            CoreTrendRecord trends[] = (CoreTrendRecord[])
                    call.invoke(new Object[]{user, pass, expression, sTime, eTime, limitFromStart, maxRecords});

            coreTrendRecords = Arrays.asList(trends);

            if (trace.general) trace.info("Remote method returned");

        } catch (ServiceException e) {
            String msg = "Error creating the Call object from the service :";
            if (trace.general) trace.error(msg, e);
            throw new CJException(msg + e.getMessage());
        } catch (RemoteException e) {
            String msg = "WTREND function call failed for path \"" + path + "\" : ";
            if (trace.general) trace.error(msg, e);
            Throwable emsg = null;
            if (e.getCause() != null) emsg = e.getCause();
            else emsg = e;
            String errMsg = emsg.getMessage();
            // The text that follows the embedded "java.rmi.RemoteException:" prefix is kept. 25 is
            // the length of that prefix.
            int index = errMsg.indexOf("java.rmi.RemoteException:");
            if (index != -1) {
                errMsg = errMsg.substring(index + 25);
            }
            throw new CJException(msg + errMsg);
        }

        historyValues = new TrendData.DataSeries(TrendUtils.processTrendRecords(coreTrendRecords, -1), 10);
    }

    /**
     * Column 0 is the time in spreadsheet date form, 1 is the value and 2 is the point type. Any
     * other column gives 0.
     */
    private double getColumnValue(BNLogRecord rec, int col) {
        switch (col) {
            case 0:
                return ReportingTimeUtils.convertBaseDateToTime(rec.getBacnetDateTimeInMillisec());
            case 1:
                return rec.getYValue();
            case 2:
                return rec.getPointType();
            default:
                return 0;
        }
    }

    /**
     * Each destination column gets a defined name of the form newName_header. A blank header cell
     * falls back to the column index; for example "Temp" becomes "out_Temp" and a blank third cell
     * becomes "out_2". Nothing is built when the header's last row is negative.
     */
    private void getColumnHeaders() {
        if ((newName == null) || (headers == null)) return;
        int row2 = headers.getRow2();
        int col1 = headers.getCol1();
        if (row2 < 0) return;
        Sheet sheet = headers.getSheet();
        int maxCols = headers.getColCount();
        colHeaders = new String[maxCols];
        for (int i = 0; i < maxCols; i++) {
            String colHdr = sheet.getText(row2, col1 + i);
            if ((colHdr == null) || colHdr.equals("")) colHdr = Integer.toString(i);
            colHeaders[i] = newName + "_" + colHdr;
        }
    }

    // Copies the formulas of the header row into the given destination row; stops at the first copy failure.
    public void setRowFormulas(Sheet sheet, int startRow, int startCol, int maxCols, int i) {
        try {
            for (int j = 0; j < maxCols; j++) {
                short whatToCopy = 4; // Only formulas
                sheet.copyRange(startRow + i, startCol + j, startRow + i, startCol + j,
                        headers.getSheet(), headers.getRow1(), headers.getCol1() + j,
                        headers.getRow1(), headers.getCol1() + j,
                        whatToCopy);
            }
        } catch (F1Exception ignored) {
        }
    }

    // Sets the values of one record into the given destination row.
    private boolean setRowValues(BNLogRecord rec, Sheet sheet, int startRow, int startCol, int maxCols, int i) {
        boolean success = true;
        for (int j = 0; j < maxCols; j++) {
            try {
                if (!useFormulas || (useFormulas && ((headers.getSheet().getEntry(headers.getRow1(), headers.getCol1() + j) == null) ||
                                                     headers.getSheet().getEntry(headers.getRow1(), headers.getCol1() + j).equals("")))) {
                    // Only set value if we're not copying formulas
                    if ((j < 2) || (showAll && (j < 3))) {
                        // Don't set values greater than 2 (time,value,type) unless showAll
                        double newValue = getColumnValue(rec, j);
                        sheet.setNumber(startRow + i, startCol + j, newValue);
                    }
                }
            }  catch (F1Exception f1Ex) {
                success = false;
                try {
                    sheet.setNumber(startRow + i, startCol + j, 6.0);
                }
                catch (Exception setEx) {
                    trace.error(setEx.toString());
                    ReportingManager.addErrorMessage("WTREND function call failed for destination range named " + newName + ": " + "cannot set values in range", getBook());
                }
            }
        }


        return success;
    }

    private BNLogRecord[] filterLogRecords(BNLogRecord[] oldRecords) {
        // With showAll set, every record passes, including ones that are neither real nor boolean.
        if (showAll) return oldRecords;

        List<BNLogRecord> newRecordList = new ArrayList<BNLogRecord>();

        int i;

        for (i = 0; i < oldRecords.length; i++) {
            BNLogRecord curr = oldRecords[i];
            if (curr.isBoolean() || curr.isReal()) {
                newRecordList.add(curr);
            }
        }

        BNLogRecord[] newRecords = new BNLogRecord[newRecordList.size()];

        i = 0;
        Iterator<BNLogRecord> iter = newRecordList.iterator();

        while (iter.hasNext()) {
            BNLogRecord curr = iter.next();
            newRecords[i] = curr;
            i++;
        }

        return newRecords;
    }

    public boolean isEqualTo(TrendContext tc) {
        // The names and ranges are compared by reference, not by content.
        return (dest == tc.dest) && (newName == tc.newName) && (startDate == tc.startDate) && (endDate == tc.endDate) && (showAll == tc.showAll);
    }

    private TrendData.DataSeries getTrendTestData(String testId) {
        // The test series holds 11 records spaced offset milliseconds apart from the current time.
        // Each value moves from valueBase by a random fraction of i times delta.
        BNLogRecord[] bnLogRecords = new BNLogRecord[11];
        BNLogRecord nextElement;
        int offset;
        double valueBase;
        double delta;
        int startTimeOffset;

        Date baseTime = new Date();
        if (testId.equals("T1")) {
            offset = 5000;
            valueBase = 10;
            delta = 7.2;
            startTimeOffset = 0;
        } else if (testId.equals("T2")) {
            offset = 5000;
            valueBase = 60;
            delta = -3.2;
            startTimeOffset = 0;
        } else if (testId.equals("T3")) {
            offset = 5000;
            valueBase = 42;
            delta = 5.2;
            startTimeOffset = 1000;
        } else {
            offset = 60000;
            valueBase = 20;
            delta = -3.2;
            startTimeOffset = 0;
        }
        for (int i = 1; i <= 11; i++) {
            nextElement = new BNLogRecord(baseTime.getTime() + i * offset + startTimeOffset, valueBase + i * ranGen.nextDouble() * delta, 0, 2, i, 0);
            bnLogRecords[i - 1] = nextElement;
        }
        return new TrendData.DataSeries(bnLogRecords, 2);
    }
}
