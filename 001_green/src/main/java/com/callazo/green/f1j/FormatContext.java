package com.callazo.green.f1j;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.f1j.addin.FuncContext;
import com.f1j.chart.ChartModel;
import com.f1j.ss.Book;
import com.f1j.ss.GRChart;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;

import java.util.HashMap;

class FormatContext extends AbstractAddinContext
{
    private static final CJTrace            trace     = new CJTrace(FormatContext.class);
    static HashMap                          unitCodes = new HashMap();

    private final int                       REQ_MINMAX       = 0;
    private final int                       REQ_MAJORMINOR   = 1;
    private final int                       REQ_UNITSINTER   = 2;

    String                                  chartName;
    String                                  pair;
    String                                  newValue1;
    String                                  newValue2;
    Book                                    book;
    Sheet                                   sheet;

    private boolean                         isValid   = false;
    private short                           axisType  = 0;
    private int                             axisNumber = 0;
    private int                             request = REQ_MINMAX;

    /* unit names mapped to the chart's time scale unit codes */
    static
    {
        // Several aliases map to the same code. Lookups are lowercased, so keys must stay
        // lowercase.
        unitCodes.put("secs", new Integer(0));
        unitCodes.put("seconds", new Integer(0));
        unitCodes.put("minutes", new Integer(1));
        unitCodes.put("mins", new Integer(1));
        unitCodes.put("hours", new Integer(2));
        unitCodes.put("hrs", new Integer(2));
        unitCodes.put("days", new Integer(3));
        unitCodes.put("weeks", new Integer(4));
        unitCodes.put("wks", new Integer(4));
        unitCodes.put("months", new Integer(5));
        unitCodes.put("mos", new Integer(5));
        unitCodes.put("quarters", new Integer(6));
        unitCodes.put("qtrs", new Integer(6));
        unitCodes.put("years", new Integer(7));
        unitCodes.put("yrs", new Integer(7));
    }

    public FormatContext(FuncContext fc)
    {
        sheet = getSheet(fc);
        book = sheet.getBook();
        chartName = getText(fc.getArgument(0));
        // The pair is lowercased here so that the axis letter check is case-insensitive.
        pair = getText(fc.getArgument(1)).toLowerCase();
        newValue1 = getText(fc.getArgument(2));
        newValue2 = getText(fc.getArgument(3));
        String remaining = pair;
        associatedAddin = "WFORMAT";

        /* check axis parameter values */
        char axis = remaining.charAt(0);
        switch (axis)
        {
            case 'x': /* parameter values are for the x axis */
                axisType = 0;
                remaining = remaining.substring(1);
                break;
            case 'y': /* parameter values are for the y axis */
                axisType = 1;
                // A bare "y" has no second character, so a blank stands in and the empty request
                // type is reported as invalid. An empty pair already fails at charAt(0).
                char axisNum = remaining.length() > 1 ? remaining.charAt(1) : ' ';
                if (Character.isDigit(axisNum))
                {
                    // Digits map to zero-based axis numbers: '1' becomes 0 and '2' becomes 1. '0'
                    // would give -1.
                    axisNumber = axisNum - '1';
                    remaining = remaining.substring(2);
                }
                else
                    remaining = remaining.substring(1);
                break;
            default: /* invalid parameter value */
                ReportingManager.addErrorMessage("Invalid axis \"" + axis
                        + "\" specified in axis parameter for "
                        + "WFORMAT function call for chart named " + chartName
                        + "\n"
                        + "   Valid axis parameter usage: "
                        + "[x|y(1|2)][minmax|majorminor|unitsinterval]", book);
                setIsValid(false);
                return;
        }

        /* check requestType parameter values */
        if (remaining.equalsIgnoreCase("minmax")) {
            isValid = true;
            request = REQ_MINMAX;
        } else if (remaining.equalsIgnoreCase("majorminor")) {
            isValid = true;
            request = REQ_MAJORMINOR;
        } else if (remaining.equalsIgnoreCase("unitsinterval")) {
            isValid = true;
            request = REQ_UNITSINTER;
        } else {
            ReportingManager.addErrorMessage("Invalid requestType \""
                    + remaining + "\" specified in axis parameter for "
                    + "WFORMAT function call for chart named " + chartName
                    + "\n"
                    + "   Valid axis parameter usage: "
                    + "[x|y(1|2)][minmax|majorminor|unitsinterval]", book);
            setIsValid(false);
        }

        // The descriptor is still set when the request type is invalid, but not when the axis is
        // invalid, because that case returns early.
        descriptor = "setting attribute pair " + remaining.toLowerCase()
                + " for chart named " + chartName;
    }

    public boolean isValid()
    {
        return this.isValid;
    }

    public boolean sendData()
    {
        boolean retVal = false;
        /* if invalid, return false */
        if (!isValid)
            return false;

        GRChart gr = getChart(sheet, chartName);

        /* if proper GRChart object obtained and context is still valid */
        if (isValid && gr != null)
        {
            ChartModel model = gr.getChartModel();

            /* convert first input value to appropriate type */
            double newVal1 = 0;
            short newUnit = 0;
            try
            {
                /* try to convert to double */
                newVal1 = Double.parseDouble(newValue1);
            }
            catch (NumberFormatException ex1)
            {
                /* try to convert from unit name */
                newUnit = getUnitCodeFromString(newValue1);
            }

            /* convert second input value to appropriate type */
            double newVal2 = 0;
            try
            {
                /* try to convert to double */
                newVal2 = Double.parseDouble(newValue2);
            }
            catch (NumberFormatException ex2)
            {
                // The failure is reported, but processing continues with newVal2 set to 0.
                trace.error("sendData(): " + ex2.toString());
                ReportingManager.addErrorMessage("WFORMAT function call failed for chart named " + chartName + ": " +
                  "invalid value for " + "second value parameter \"" + newValue2 + "\"", book);
            }

            /* update appropriate attribute(s) according to request */
            switch (request)
            {
                case REQ_MINMAX:
                    try
                    {
                        /* make sure the axis is changable */
                        boolean tickAuto = false;
                        // Some axes reject the separate auto flags. In that case the fallback
                        // turns off all automatic scaling for the axis, and the minor-unit auto
                        // state is not saved, so tickAuto stays false.
                        try {
                            model.setAxisScaleAutoMaximum(axisType, axisNumber, false);
                            model.setAxisScaleAutoMinimum(axisType, axisNumber, false);
                            // save the 'Auto' state for the minor unit, then set it to manual
                            tickAuto = model.isAxisScaleAutoMinorUnit(axisType, axisNumber);
                            model.setAxisScaleAutoMinorUnit(axisType, axisNumber, false);
                        } catch (Exception ex5) {
                            model.setAxisScaleAutomatic(axisType, axisNumber, false);
                        }

                        /* make sure we aren't making too many major or minor tick
                         * marks
                         */
                        double minorTick = Double.MIN_VALUE;
                        try {
                            minorTick = model.getAxisScaleMinorUnit(axisType, axisNumber);
                        } catch (F1Exception f1jex) {
                            // When the minor unit cannot be read as a number, the tick check falls
                            // back to the unit interval expressed in days.
                            minorTick = convertUnitIntervalToTime(model, axisType, axisNumber);
                        }
                        
                        // Dividing the value span by the current minor unit estimates the tick
                        // count. For example, a range of 0 to 500 with a minor unit of 0.5 gives
                        // 1000 ticks, which is still accepted, while 1001 would be rejected. If
                        // the minor unit could not be read, it stays at Double.MIN_VALUE, so any
                        // positive span gives a huge ratio and is rejected.
                        double tickRatio = (newVal2 - newVal1)/minorTick;
                        if (tickRatio <= 1000.0)
                        {
                            /* try to set values */
                            model.setAxisScaleValueRange(axisType, axisNumber,
                                    newVal1, newVal2);
                            retVal = true;
                            // This runs only after a successful range change. On failure the minor
                            // unit is left manual.
                            if (tickAuto) {
                                // return the minor unit to 'Auto' state if necessary
                                model.setAxisScaleAutoMinorUnit(axisType, axisNumber, true);
                            }
                        }
                        else
                        {
                            throw new Exception("number of ticks greater than 1000");
                        }
                    }
                    catch (CoreDataSession.ZombieException ex1)
                    {
                        // ZombieException is rethrown before the generic handler so that it
                        // propagates to the caller instead of being reported as a formatting
                        // error.
                        throw ex1;
                    }
                    catch (Exception ex1)
                    {
                        trace.error("sendData(): " + ex1.toString());
                        ReportingManager.addErrorMessage(
                                "WFORMAT function call failed for chart named "
                                + chartName + ": " + ex1.toString(), book);
                        retVal = false;
                    }
                    break;
                case REQ_MAJORMINOR:
                    double axisMin = Double.MIN_VALUE;
                    double axisMax = Double.MAX_VALUE;
                    boolean autoMin = false;
                    boolean autoMax = false;
                    try
                    {
                        /* make sure the axis is changable */
                        try {
                            model.setAxisScaleAutoMajorUnit(axisType,axisNumber, false);
                            model.setAxisScaleAutoMinorUnit(axisType,axisNumber, false);
                            // save the 'Auto' settings for min and max and then set them to manual
                            autoMin = model.isAxisScaleAutoMinimum(axisType, axisNumber);
                            autoMax = model.isAxisScaleAutoMaximum(axisType, axisNumber);
                            model.setAxisScaleAutoMinimum(axisType, axisNumber, false);
                            model.setAxisScaleAutoMaximum(axisType, axisNumber, false);
                        } catch (CoreDataSession.ZombieException ex5) {
                            throw ex5;
                        } catch (Exception ex5) {
                            model.setAxisScaleAutomatic(axisType, axisNumber, false);
                        }

                        /* make sure we aren't making too many major or minor tick
                         * marks
                         */
                        axisMin = model.getAxisScaleMinimum(axisType, axisNumber);
                        axisMax = model.getAxisScaleMaximum(axisType, axisNumber);
                        // The ratio uses the new minor unit (newVal2) against the current axis
                        // span. A newVal2 of 0 gives an infinite ratio and is rejected, but a
                        // negative newVal2 gives a negative ratio and passes the check.
                        double tickRatio = (axisMax - axisMin)/newVal2;
                        if (tickRatio <= 1000.0)
                        {
                            /* try to set values */
                            model.setAxisScaleMajorUnit(axisType, axisNumber,
                                    newVal1);
                            model.setAxisScaleMinorUnit(axisType,axisNumber,
                                    newVal2);
                            retVal = true;
                            // return the min and max to previous states
                            if (autoMin) {
                               model.setAxisScaleAutoMinimum(axisType, axisNumber, true);
                            }
                            if (autoMax) {
                               model.setAxisScaleAutoMaximum(axisType, axisNumber, true);
                            }
                        }
                        else
                        {
                            throw new Exception("number of ticks greater than 1000");
                        }
                    }
                    catch (CoreDataSession.ZombieException ex5)
                    {
                        throw ex5;
                    }
                    catch (Exception ex5)
                    {
                        trace.error("sendData(): " + ex5.toString());
                        ReportingManager.addErrorMessage(
                                "WFORMAT function call failed for chart named "
                                + chartName + ": " + ex5.toString(), book);
                        retVal = false;
                    }
                    break;
                case REQ_UNITSINTER:
                    try
                    {
                        /* make sure the axis is changable */
                        model.setAxisScaleAutomatic(axisType, axisNumber, false);

                        /* make sure we aren't making too many major or minor tick
                         * marks
                         */
                        double oldMin = model.getAxisScaleMinimum(axisType, axisNumber);
                        double oldMax = model.getAxisScaleMaximum(axisType, axisNumber);
                        short oldUnit = model.getAxisScaleUnit(axisType, axisNumber);
                        int oldInterval = model.getAxisScaleUnitInterval(axisType, axisNumber);
                        /* try to set values */
                        model.setAxisScaleUnitAndInterval(axisType,
                                axisNumber, newUnit, (int)newVal2);
                        double tickRatio = convertUnitIntervalToTime(model, axisType, axisNumber);
                        // The current span is divided by the requested unit interval converted to
                        // days. For example, a span of 30 days with a unit of hours and an
                        // interval of 1 gives 30 / (1/24) = 720 ticks. An unknown unit code leaves
                        // the divisor at Double.MIN_VALUE, so the ratio becomes huge and the
                        // request is rejected.
                        tickRatio = (oldMax - oldMin)/tickRatio;
                        if (tickRatio <= 1000.0)
                        {
                            model.setAxisScaleTickLabelFrequency(axisType,
                                    axisNumber, 1);
                            retVal = true;
                        }
                        else
                        {
                            model.setAxisScaleUnitAndInterval(axisType,
                                    axisNumber, oldUnit, oldInterval);
                            throw new Exception("number of ticks greater than 1000");
                        }
                    }
                    catch (CoreDataSession.ZombieException ex8)
                    {
                        throw ex8;
                    }
                    catch (Exception ex8)
                    {
                        trace.error("sendData(): " + ex8.toString());
                        ReportingManager.addErrorMessage(
                                "WFORMAT function call failed for chart named "
                                + chartName + ": " + ex8.toString(), book);
                        retVal = false;
                    }
                    break;
            }
        }
        return retVal;
    }

    /**
     * Converts a string containing a unit name into a short representing the
     * corresponding unit code.
     * 
     * @param name name of the unit represented by the string
     * @return short representing the unit code
     */
    private short getUnitCodeFromString(String name)
    {
        /* get code value from HashMap as an Integer */
        Integer unitCode = (Integer) unitCodes.get(name.toLowerCase());
        /* return as a short if found, -1 otherwise */
        return (unitCode != null ? unitCode.shortValue() : -1);
    }

   public Book getBook()
      {
      return book;
      }

    /* length of the axis' unit interval, in days */
    private double convertUnitIntervalToTime(ChartModel model, short axisType, int axisNum) {
        // Stays at Double.MIN_VALUE for an unknown unit code or when the model throws. Callers
        // divide by this value, so either case makes the tick check fail instead of dividing by
        // zero.
        double returnVal = Double.MIN_VALUE;
        try {
            short units = model.getAxisScaleUnit(axisType, axisNum);
            int interval = model.getAxisScaleUnitInterval(axisType, axisNum);
            switch (units) {
                case 0:
                    // The unit codes match the values in unitCodes. Lengths are in days: seconds
                    // are 1/86400 and minutes are 1/1440. Months and quarters are approximated as
                    // 30 and 91 days.
                    returnVal = 1.0 / ((60 * 60 * 24));
                    break;
                case 1:
                    returnVal = 1.0 / ((60 * 24));
                    break;
                case 2:
                    returnVal = 1.0 / 24.0;
                    break;
                case 3:
                    returnVal = 1.0;
                    break;
                case 4:
                    returnVal = 7.0;
                    break;
                case 5:
                    returnVal = 30.0;
                    break;
                case 6:
                    returnVal = 91.0;
                    break;
                case 7:
                    returnVal = 365.0;
                    break;
            }
            // The result is the unit length times the unit count. For example, a unit of weeks
            // with an interval of 2 gives 14 days.
            returnVal = returnVal * interval;
        } catch (F1Exception f1jex) {
            /* do nothing */ }
        return returnVal;
    }

}
