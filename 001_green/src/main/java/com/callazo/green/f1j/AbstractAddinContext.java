package com.callazo.green.f1j;

import com.callazo.green.common.CJTrace;
import com.f1j.addin.FuncContext;
import com.f1j.addin.Value;
import com.f1j.calc.u;
import com.f1j.ss.Book;
import com.f1j.ss.GRChart;
import com.f1j.ss.GRObject;
import com.f1j.ss.Sheet;
import com.f1j.swing.JBook;

/**
 * This class acts the context abstracting away the Addin creation and access details
 * as much as possible.
 *
 */
public abstract class AbstractAddinContext
{
    private static final CJTrace trace = new CJTrace(AbstractAddinContext.class);
    private boolean debugMode = false;
    private String testDataId = null;

    /* The context is valid/invalid based on the number of parameters passed to the addin.
     * Changing the addin parameters (ie adding a parameter) could invalidate all saved definitions.
     */
    protected boolean isValid = true;

    /**
     * Name of the Addin function
     */
    protected String associatedAddin;


    /**
     * Represents the Addin function associated with the subclasses Context
     */
    protected String descriptor;



    /**
    * sendData is responsible for updating the sheet that issues
    * the context update.
    *
    * @return boolean  true if input cell is changed otherwise false is returned.
    */
    protected abstract boolean sendData();


    /**
     * This method should be called by the Func invoked for this context
     * in order to update the appropriate addin cell with the context specific
     * data.
     */
    protected boolean updateSheet()
    {
        // Invalid contexts report "unchanged" without touching the sheet.
        return this.isValid() ? sendData() : false;
    }

    public abstract Book getBook();

    protected final Book getBook(FuncContext fc)
    {
        return getSheet(fc).getBook();
    }

    protected static final Sheet getSheet(FuncContext fc)
    {
        // Depends on the FuncContext's concrete class being u; any other implementation fails with
        // ClassCastException.
        return ((u)fc).c;
    }

     /**
     * Gets the text of a value.
     * @param val Value
     * @return String, if val is not text an empty string is returned*/
    protected static final String getText(Value val)
    {
       // Non-text values such as numbers or errors are read as an empty string rather than null.
       return (val.checkText()) ? val.getText() : "";
    }


    /**
     * Get the ContextQueue attached to the sheet (workbook).
     * @return ContextQueue for the context.
     */
    protected ContextQueue getCommandQueue()
    {
        return ReportingManager.getContextQueue(getBook());
    }


    // debug methods

     /**
      * Sets a flag indicating that the context is currently being used
      * in debug mode.
      */
    public void setDebugMode(boolean mode)
    {
        debugMode = mode;
    }
    /**
      * Returns true if the context is currently being used in debug mode.
      */
    public boolean isDebugMode ()
    {
        return debugMode;
    }



    /**
     * This method is accessible for testing purposes.
     * @param testDataId id of the static data File used to compute the trend context.
     */
    public void setTestDataId(String testDataId)
    {
        this.testDataId = testDataId;
    }


    /**
     * Returns the test data id for use in obtaining the static test data.
     */
    public String getTestDataId()
    {
        return testDataId;
    }


    /**
     * Returns whether the context is valid.
     *
     * @return true if the context is valid.
     */
    public boolean isValid ()
    {
        return isValid;
    }

    /**
     * Method sets whether the context is valid or not.
     * @param isValid flag indicating if the context is valid or not.
     */
    public void setIsValid (boolean isValid)
    {
        this.isValid = isValid;
    }



    public String toString ()
    {
        // May be null if a subclass never sets descriptor.
        return descriptor;
    }


    public String getAddinName ()
    {
        return associatedAddin;
    }



    /**
     * Helper method to retrieve the chart specified by chartName from the sheet specified
     * by sheet.
     *
     * @param sheet    sheet where the function request occurred
     * @param chartName    name of the chart involved in the request.
     * @return object of type <code>GRChart</code> corresponding to the chartName.  If the chartName is not
     * associated with a chart, this object is null.
    */
    public static GRChart getChart(Sheet sheet, String chartName)
{
        GRChart chart = null;
        Book book =  sheet.getBook();
        try
        {
            // Throws ClassCastException if the named object is not a chart; this is reported
            // through the error message below and null is returned.
            chart = (GRChart)sheet.getGRObject(chartName);

            //If Chart is located on another sheet search the whole book
            if(chart == null)
                chart = findChartInBook(book, chartName);

        }
        catch(Exception ex)
        {
            ReportingManager.addErrorMessage("function call failed for chart named " + chartName + ": no chart with this name exists", book);
        }
        return chart;
    }



    /**
     * Helper method to retrieve the chart specified by chartName from the book specified
     * by jbook.
     *
     * @param jbook    JBook where the function request occurred
     * @param chartName    name of the chart involved in the request.
     * @return object of type <code>GRChart</code> corresponding to the chartName.  If the chartName is not
     * associated with a chart, this object is null.
    */
    public static GRChart getChart(JBook jbook, String chartName)
    {
        // Here the cast happens outside the try, so a non-chart object propagates as an exception
        // instead of being reported.
        GRChart chart = (GRChart)jbook.getObject(chartName);
        try
        {
            if(chart == null) //another sheet
                chart = findChartInBook(jbook.getBook(), chartName);

        }
        catch(Exception ex)
        {
            ReportingManager.addErrorMessage("function call failed for chart named " + chartName + ": no chart with this name exists", jbook.getBook());
        }
        return chart;
    }

    /**
     * Helper method to find the chart specified by chartName in the book specified.
     *
     * @param book    Book containing the named chart
     * @param chartName    name of the chart involved in the request.
     * @return object of type <code>GRChart</code> pointing to the named chart.  If the named chart cannot be found, this object is null.
    */
    private static GRChart findChartInBook(Book book, String chartName)
    {
       GRChart chart = null;
       Sheet currentSheet = null;
       GRObject obj;
       String name;

        // Returns the first chart with a matching name, scanning sheets in order; the name
        // comparison is case sensitive.
        for (int i=0; i<book.getSheetCount(); i++)
        {
            currentSheet = book.getSheet(i);
            obj = currentSheet.getFirstGRObject();
            while (obj != null)
            {
                    //graphical object type 5 is a chart
                if (obj.getType() == 5)
                {
                    if (trace.verbose)
                        trace.info("checking chart named " + obj.getName());

                    name = obj.getName();
                    if (name.equals(chartName))
                    {
                        chart = (GRChart)obj;
                        break;
                    }
                }
                obj = obj.getNextObject();
            }

            // obj is non-null only when the inner loop broke on a match, because that loop
            // otherwise runs until obj is null.
            if (obj != null) //exit loop if chart object was found
                break;
        }
        return chart;
    }

}
