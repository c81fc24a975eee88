/*
 * Holds a report parameter's name, type letter, default value and sort order, built from
 * spreadsheet function arguments or from an existing core node. convertAndAddCoreNode turns it
 * back into a core node by cloning the template for its type and storing the default. A timestamp
 * travels in defaultVal as a spreadsheet time number and is split into date and time child nodes
 * on the way out. getType, the first letter of parameterType in upper case, selects the handling
 * in every switch.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.f1j.addin.FuncContext;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ParameterObject {
    private static final CJTrace    trace = new CJTrace(ParameterObject.class);

    public String parameter;
    public String parameterType;
    /**
     * Text of the default, or null when absent; for type T it is a spreadsheet time number written
     * as text.
     */
    public String defaultVal;
    public int    sortOrder;

    public ParameterObject(FuncContext fc) {
        parameter = fc.getArgument(0).getText();
        parameterType = fc.getArgument(1).getText();
        defaultVal = fc.getArgument(2).getText();
        // An empty default becomes null for every type except S, so only S keeps an explicit empty
        // value.
        if (defaultVal.equalsIgnoreCase("") && (this.getType() != 'S'))
            defaultVal = null;
        sortOrder = 0;
        if (fc.getArgumentCount() > 3) {
            try {
                int newSortOrder = Integer.parseInt(fc.getArgument(3).getText());
                // Negative values and Integer.MAX_VALUE fall back to 0, as does text that does not
                // parse as an int, such as 2.5.
                sortOrder = newSortOrder >= 0 && newSortOrder < Integer.MAX_VALUE ? newSortOrder : 0 ;
            }
            catch (NumberFormatException ex) {
                //Leave at 0
            }
        }
    }

    /**
     * The node's key becomes the name and the first letter of its display definition becomes the
     * type; sortOrder keeps its field default of 0.
     */
    public ParameterObject( CoreNode node ) {
        this.parameter = node.getAttribute(CoreNode.KEY);
        String type = node.getAttribute(CoreNode.DISPLAY_DEFINITION);
        // DISPLAY_DEFINITION must be non-empty, or substring throws
        // StringIndexOutOfBoundsException.
        this.parameterType = type.substring(0,1);

        switch (this.getType()) {
            case 'T':
                try {
                    CoreDateNode dateNode = (CoreDateNode) node.getChild("date");
                    CJDateContent dateContent = dateNode.getValue();
                    CoreTimeNode timeNode = (CoreTimeNode) node.getChild("time");
                    CJTimeContent timeContent = timeNode.getValue();
                    //Warning, the Calendar months start at 0, whereas the values start at 1
                    GregorianCalendar newDate = new GregorianCalendar();
                    newDate.set( dateContent.year, dateContent.month-1, dateContent.day, timeContent.hour, timeContent.minute, timeContent.second);
                    // The time content holds hundredths of a second, so 45 becomes 450
                    // milliseconds; the calendar uses the default time zone.
                    newDate.set(Calendar.MILLISECOND, timeContent.hundred * 10);
                    double rawExcelValue = ReportingTimeUtils.convertDateToTime( newDate.getTime().getTime());
                    defaultVal = Double.toString(rawExcelValue);
                }
                catch( CJException ex ) {
                    // An unreadable date or time leaves the timestamp parameter with no default.
                    defaultVal = null;
                }
                break;
            default:
                defaultVal = node.getValueString();
        }
    }

    /**
     * Clones the template for the type (param_boolean, param_number, param_timestamp or
     * param_string) from the list's DEFINITION node, using a fresh ref name from
     * makeUniqueRefName. It then sets display name, key and sort before storing the default.
     */
    public CoreNode convertAndAddCoreNode( CoreNode list ) throws CoreExpressionException, CoreNotFoundException, CJDataValueException {
        CoreNode cloneNodeParent = list.getCoreNodeAttribute(CoreNode.DEFINITION);
        CoreNode cloneNode = cloneNodeParent.getChild("param_" + this.getTypeString().toLowerCase());
        String newRef = list.makeUniqueRefName("param");
        CoreNode newNode = cloneNode.clone(list, newRef);
        newNode.setDisplayName(parameter);
        newNode.setAttribute(CoreNode.KEY,parameter);
        newNode.setSort(sortOrder);

        switch (this.getType()) {
            case 'B':
                if (trace.verbose)
                    trace.info("setting boolean value for " + parameter + " = "  + (defaultVal==null ? "null" : defaultVal));
                if (defaultVal == null || defaultVal.equalsIgnoreCase("")) {
                    newNode.setValueString(null);
                } else {
                    // Lower-cased so that TRUE and True are both stored as true.
                    newNode.setValueString(defaultVal.toLowerCase());
                }
                break;
            case 'N':
                if (trace.verbose)
                    trace.info("setting number value for " + parameter + " = "  + (defaultVal==null ? "null" : defaultVal));
                if (defaultVal == null || defaultVal.equalsIgnoreCase("")) {
                    trace.info("setting number value string for " + parameter + " = "  + "null");
                    newNode.setValueString(null);
                } else {
                    // The lowercasing makes a boolean "TRUE" store as lowercase; a number string
                    // is normally unaffected.
                    newNode.setValueString(defaultVal.toLowerCase());
                }
                break;
            case 'T':
                if (trace.verbose)
                    trace.info("setting time value for " + parameter + " = "  + (defaultVal==null ? "null" : defaultVal));
                CJDateContent dateContent = null;
                CJTimeContent timeContent = null;
                if (defaultVal != null && !defaultVal.equalsIgnoreCase("")) {
                    // A default that is not numeric text throws NumberFormatException here; it is
                    // unchecked and not declared.
                    double rawExcelValue = Double.parseDouble(defaultVal);
                    //Warning, the Calendar months start at 0, whereas the values start at 1
                    GregorianCalendar newDate = new GregorianCalendar();
                    newDate.setTime( new Date(ReportingTimeUtils.convertTimeToDate(rawExcelValue)));
                    dateContent = new CJDateContent( newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH)+1, newDate.get(Calendar.DAY_OF_MONTH), CJDateContent.ANY);
                    // This reverses the node constructor: the month goes back to 1-based and
                    // milliseconds to hundredths, so 457 ms gives 45.
                    timeContent = new CJTimeContent( newDate.get(Calendar.HOUR_OF_DAY), newDate.get(Calendar.MINUTE), newDate.get(Calendar.SECOND), newDate.get(Calendar.MILLISECOND) / 10);
                }
                // With no default, the date and time children are both set to null.
                CoreDateNode dateNode = (CoreDateNode) newNode.getChild("date");
                dateNode.setValue(dateContent);
                CoreTimeNode timeNode = (CoreTimeNode) newNode.getChild("time");
                timeNode.setValue(timeContent);
                break;
            default:
                if (trace.verbose)
                    trace.info("setting " + this.getType() + " value for " + parameter + " = "  + (defaultVal==null ? "null" : defaultVal));
                if (defaultVal == null || defaultVal.equalsIgnoreCase("")) {
                    newNode.setValueString(null);
                } else {
                    newNode.setValueString(defaultVal);
                }
        }
        return newNode;
    }

    public char getType() {
        // Requires a non-empty parameterType; substring(0) returns the whole string, so only the
        // first character counts, and number gives 'N'.
        return parameterType.substring(0).toUpperCase().charAt(0);
    }

    public String getTypeString() {
        // Any letter other than B, N or T maps to String, whose lower-case form also names the
        // param_string template.
        switch (this.getType()) {
            case 'B':
                return "Boolean";
            case 'N':
                return "Number";
            case 'T':
                return "Timestamp";
            default:
                return "String";
        }
    }
}
