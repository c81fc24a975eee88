package com.callazo.green.f1j;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.f1j.addin.Func;
import com.f1j.addin.FuncContext;
import com.f1j.calc.u;
import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;

/**
 * Base class for all F1J addin functions.  This class sets up the environment
 * for the incoming request.  The environment consists of current date/time
 * stamps, status flags, command operation mode (developer, reporting, configuration)
 */
public abstract class AddinBase
        extends Func
{
    private static final CJTrace trace = new CJTrace(AddinBase.class);
    
    /**
     * The name of the addin executing the current request
     */
    protected String addinIdentifier = null;

    /**
     * Contructor for abstract addin base class.
     * @param funcName function name.
     * @param minParams  minimum number of arguments accepted by the function
     * @param maxParams  maximum number of arguments accepted by the function
     */
    protected AddinBase(String funcName, int minParams, int maxParams)
    {
        super(funcName, minParams, maxParams);
        addinIdentifier = funcName;
    }



    /**
     * This method overrides the one in superclass Func.
     */
    public void evaluate(FuncContext fc)
    throws Throwable
    {
        if (trace.general)
            trace.info("Executing F1J Addin:[" + addinIdentifier + "]");

        try {
            // Modes other than 0, 1 and 2 do nothing and leave the function's return value unset.
            switch(getCommandQueue(fc).getMode()) {
                case 0:     // developer mode
                    handleDeveloperMode(fc);
                    break;
                case 1:     // reporting mode
                    handleReportingMode(fc); // calls handleDeveloperMode
                    break;
                case 2:     // configuration mode
                    handleConfigMode(fc);    // blank by default
                    break;
            }
        }
        catch(CoreDataSession.ZombieException zex){
            // session is dead or disconnected - swallow exception.
        }
        catch (Exception excp) {
            if (trace.general)
                trace.error("Exception in F1J addin:[" + addinIdentifier + "]", excp);
        }
    }



    /**
     * Method to handle requests in the developer mode.  Creates the context for the
     * addin, queues it and returns the current time.  May be overridden.
     */
    public void handleDeveloperMode(FuncContext fc)
    {
        // Returns null for an unknown addin name, which causes an NPE; evaluate catches and logs
        // it.
        AbstractAddinContext context = AddinContextFactory.create(addinIdentifier, fc);
        ContextQueue commandQueue = ReportingManager.getContextQueue(context.getBook());
        commandQueue.add(context);
        // The cell shows the time the request was queued, so the cell changes and dependent cells
        // recalculate.
        fc.setReturnValue(ReportingTimeUtils.convertDateToTime(System.currentTimeMillis()));
    }



    /**
     * Method to handle requests in the reporting mode.  Default is to
     * handle contexts in developer mode.  Should be overwritten for
     * Add-ins that handle reporting mode differently.
     */
    public void handleReportingMode(FuncContext fc)
    {
        handleDeveloperMode(fc);
    }


    /**
     * Method to handle when a cell dependent on an addin is recalculated
     * in the configuration mode.  This is typically of the form "=WTREND(999, "")
     */
    public void handleConfigMode(FuncContext fc)
    {
    //blank
    }



    /**
     * Function sets the return value for the Func addin called by excel.
     * The value is returned as a long, a double or a string, whichever parses first.
     *
     * @param context FuncContext from F1j for the calling Func
     * @param value String returned by the keyID_queryID cell in Excel.
     */
    protected final void processReturnValue(FuncContext context, String value)
    {
        try{
            // Long is tried first so integral text such as "42" stays integral; "42.5" or "1e20"
            // falls through to double.
            long longVal = Long.parseLong(value);

            if (trace.general)
                trace.info("Addin id=[" + addinIdentifier + "] Setting (LONG) value to ["+longVal+"]");

            context.setReturnValue(longVal);
            return;
        }
        catch (NumberFormatException ex) { // ignore, not a long
        }

        // process as double - number may be to large for a long or has decimal places.
        try{
            // Also accepts "NaN" and "Infinity", which then become numeric values rather than
            // strings.
            double realVal = Double.parseDouble(value);

            if (trace.general)
                trace.info("Addin id=[" + addinIdentifier + "] Setting (REAL) value to ["+realVal+"]");

            context.setReturnValue(realVal);
            return;
        }
        catch (NumberFormatException ex) { // ignore, not a double
        }

        if (trace.general)
            trace.info("Addin id=[" + addinIdentifier + "] Setting (STRING) value to ["+value+"]");

        context.setReturnValue(value);
    }



    /**
     * Function assigns a name to the absolute range defined by the parameters passed into this
     * method.  Additionally, names for each column in the range is computed and assigned.
     * Names assigned to each column are based upon newName and the title
     * for a column found in row defRow starting at column defCol.
     * This method is used by the Addins to assign names.
     *
     * @throws F1Exception if a name cannot be defined
     * @param newName name of the range.
     * @param sheet the sheet in which the range is located.
     * @param startRow the starting row number of the range (either inclusive or exclusive)
     * @param startCol the starting column number of the range (either inclusive or exclusive)
     * @param maxRows number of rows in the range
     * @param maxCols number of columns in the range
     * @param defRow row holding the titles used for the name of each column.
     * @param defCol column of the first title.
     */
    public static void assignAbsoluteRangeToName(String newName, Sheet sheet, int startRow, int startCol,
                                                 int maxRows, int maxCols, int defRow, int defCol)
    throws F1Exception
    {
        // Each column name is newName_ followed by its title cell. For example, "T" with titles
        // "A" and "B" gives "T_A" and "T_B".
        String[] colNames = new String[maxCols];

        //create names for the columns
        for (int i=0; i<maxCols; i++)
            colNames[i] = new String(newName+ "_" + sheet.getText(defRow, i+defCol));

        assignAbsoluteRangeToName(newName, sheet, startRow, startCol, maxRows, maxCols, colNames);
    }



    /**
     * Function assigns a name to the absolute range defined by the parameters passed into this
     * method.  Additionally, names for each column in the range is computed and assigned.
     * The individual column names simply append the column number to the given name.
     * This method is used by the Addins to assign names.
     *
     * @throws F1Exception if a name cannot be defined
     * @param newName name of the range.
     * @param sheet the sheet in which the range is located.
     * @param startRow the starting row number of the range (either inclusive or exclusive)
     * @param startCol the starting column number of the range (either inclusive or exclusive)
     * @param maxRows number of rows in the range
     * @param maxCols number of columns in the range
     */
    public static void assignAbsoluteRangeToName(String newName, Sheet sheet, int startRow, int startCol,
                                                 int maxRows, int maxCols)
    throws F1Exception
    {
        String[] colNames = new String[maxCols];

        //create names for the columns
        for (int i=0; i<maxCols; i++)
            colNames[i] = new String(newName+ "_" + i);

        assignAbsoluteRangeToName(newName, sheet, startRow, startCol, maxRows, maxCols, colNames);
    }


    /**
     * Function assigns a name to the absolute range defined by the parameters passed into this
     * method.  Additionally, names for each column in the range is computed and assigned.  The
     * names for each column are taken from colNames[].
     * This method is used by the Addins to assign names.
     *
     * @throws F1Exception if a name cannot be defined
     * @param newName name of the range.
     * @param sheet the sheet in which the range is located.
     * @param startRow the starting row number of the range (either inclusive or exclusive)
     * @param startCol the starting column number of the range (either inclusive or exclusive)
     * @param maxRows number of rows in the range
     * @param maxCols number of columns in the range
     * @param colNames used for naming each column within the newly created range.
     */
    public static void assignAbsoluteRangeToName(String newName, Sheet sheet, int startRow, int startCol,
                                                 int maxRows, int maxCols, String[] colNames)
    throws F1Exception
    {
        String currentName = newName;
        try {
            // A null or empty range name is a no-op, and no column names are defined either.
            if ((newName == null) || (newName.equals("")))
                return;

            Book book = sheet.getBook();

            //Set the name of the range.  Form range by defining the range's upper-left and bottom-right cells.
            String rangeFormula = "";
            rangeFormula = createRangeFormula(book, startRow, startCol, maxRows, maxCols);

            // The range name is defined before the column names, so a failure partway through
            // leaves the earlier names in place.
            book.setDefinedName(currentName, rangeFormula, sheet, startRow, startCol);

            for (int i=0; i<maxCols; i++) {
                //column part of the name, used in error messages
                currentName = colNames[i].substring(colNames[i].indexOf(newName) + newName.length()+ 1);

                // create range formula for naming appropriate Column
                rangeFormula = createRangeFormula(book,
                    startRow, startCol + i, maxRows, 1);

                // set the name
                book.setDefinedName(colNames[i], rangeFormula, sheet, startRow, startCol);
            }
        }
        catch(F1Exception f1jex) {
            // The failing name is prefixed to the message so the user can see which definition was
            // rejected.
            throw new F1Exception(f1jex.getError(), currentName + ":" + f1jex.toString());
        }
    }



    /**
     * Creates the range formula for addressing cells within a sheet.  The
     * range specified will have one corner start at startRow/startCol and another
     * corner end at the row/column determined by startRow+maxRows-1 and startCol+maxCols-1.
     *
     * @param book  The book containing the sheet the range is referencing.
     * @param startRow  Used as the top corner of the range.
     * @param startCol  Used as the top corner of the range.
     * @param maxRows   Number of rows to include in the range.
     * @param maxCols   Number of cols to include in the range.
     * @return  String containing the formula for the range.  For example,<br><br>
     * $A$1:$B$2 is a range reference to the cells in the first 2 rows of 2 columns.  The range includes the cell
     * in row 1 and col A, row 1 and col B, row 2 and col A, and row 2 and col B.
     */
    static String createRangeFormula(Book book, int startRow, int startCol, int maxRows, int maxCols)
    {
        // Sizes below 1 are clamped, so the range always covers at least one cell.
        maxRows = Math.max(maxRows, 1);
        maxCols = Math.max(maxCols, 1);

        String firstRow = book.formatRCNr(startRow, 0, true, true).replace("$", "");
        // Formats column 0 (column A) without its dollar signs and keeps the text after "A", which
        // gives just the row digits. For example, row 4 formats as "$A$5", leaving "5"; the
        // appended "$" then produces "$5". The exact text depends on what formatRCNr returns.
        firstRow =  firstRow.substring(firstRow.indexOf("A")+1);

        String firstCol = book.formatRCNr(0, startCol, true, true).replace("$", "");
        // Formats row 0 (row 1) and keeps the text before "1", which gives the column letters.
        firstCol = firstCol.substring(0, firstCol.indexOf("1"));

        String lastRow = book.formatRCNr(startRow + maxRows - 1, 0, true, true).replace("$", "");
        lastRow = lastRow.substring(lastRow.indexOf("A")+1);

        String lastCol = book.formatRCNr(0, startCol + maxCols - 1, true, true).replace("$", "");
        lastCol = lastCol.substring(0, lastCol.indexOf("1"));

        StringBuffer buff = new StringBuffer("$");

        buff.append(firstCol);
        buff.append("$");
        buff.append(firstRow);
        buff.append(":$");
        buff.append(lastCol);
        buff.append("$");
        buff.append(lastRow);

        return buff.toString();
    }

   /**
    * Gets command queue associated with the script.
    */
    protected final ContextQueue getCommandQueue(FuncContext fc)
    {
        return ReportingManager.getContextQueue(getBook(fc));
    }
    
    /**
     * Method provides a test to determine is addin has a valid environment
     * to execute.
     */
    protected final boolean isAddinRunnable(FuncContext fc)
    {
        return getCommandQueue(fc).isAddinRunnable();
    }

    /**
     * Gets a <code>Book</code> from the FuncContext. Dangerous since it relies on
     * implementation inheritance.
     * @param fc     Function context.
     * @return F1J book object.
     */
    protected final Book getBook(FuncContext fc)
    {
        // Relies on the FuncContext being the concrete class u, the same as
        // AbstractAddinContext.getSheet.
        return ((u)fc).c.getBook();
    }
}
