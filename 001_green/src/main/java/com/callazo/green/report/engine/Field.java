package com.callazo.green.report.engine;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNode;

import org.xml.sax.SAXException;

/**
 * One named report value. A field that needs comm goes through makeFresh, then fetch, then output,
 * and reset clears it for the next target object.
 */
public class Field implements OutputItem{
    /**
     * A single shared instance, reported whenever the connection manager is not initialised.
     */
    private static final CJException COMM_DISABLED_EXCEPTION = new CJException(ErrorNumber.CONNECTION_ERROR, "Field communications disabled");

    private String name;
    private String value;
    private String dataType;
    private EvaluationCost cost;
    private ValueDelegate valueDelegate;
    private ComDelegate comDelegate;
    
    private boolean valueFetched;
    private boolean valueMadeFresh; // was comm request sent
    private CJException comError; // non-null if comm failure
    private Exception fetchError; // non-null if error fetching/formatting value

    public void init(String name, String dataType, EvaluationCost cost,
	    ValueDelegate valueDelegate, ComDelegate comDelegate) {
	this.name = name;
	this.dataType = dataType;
	this.cost = cost;
	this.valueDelegate = valueDelegate;
	this.comDelegate = comDelegate;
    }

    /**
     * Sends comm request if necessary, to get the field ready for getValue(). If
     * comm is not needed or succeeds, then the field is locked down (set to
     * fresh), else the comm error is saved.
     */
    public void makeFresh(Object obj) {

	// Note that this can get called multiple times, so this call needs to
	// be fast
	// if it has already been called.
	// It is important that this only send one message to the module for
	// each field.
	// No need to fetch or lock down the value unless asked for it.
	if (valueMadeFresh) {
	    return;
	}
	valueMadeFresh = true;

	if (ConnectionManager.isInitialized()) {
	    try {
		// Only reached when needsCom is true, because callers pass only comm fields; a field
		// without a comm delegate would throw here.
		comDelegate.makeFresh(obj);
	    } catch (ConnectionException e) {
		comError = e;
	    } catch (CommException e) {
		comError = e;
	    } catch (Exception e) {
		throw new InternalEngineException(
			"Error requesting field from module", e);
	    }
	} else {
	    // communications are not available; report them as disabled
	    comError = COMM_DISABLED_EXCEPTION;
	}
    }

    public boolean needsCom() {
	return comDelegate != null;
    }

    public EvaluationCost getCost() {
	return cost;
    }

    /**
     * Returns the fully evaluated and formatted value for this field. For fields
     * that have testing values, see getTestValue().
     */
    public String getValue(Object targetObject) {
	fetch(targetObject);
	return value;
    }

    /**
     * Returns the test value for this field. For most fields, this is the same
     * as getValue(), but for those value delegates that support it, this may be
     * different.
     */
    public String getTestValue(Object targetObject) {
	return getValue(targetObject);
    }

    /**
     * Fetches at most once per reset. A fetch failure leaves value null and is stored rather than
     * thrown.
     */
    protected void fetch(Object obj) {
	if (!valueFetched) {
	    // A comm field must have been made fresh first, or it would read stale module data.
	    if (needsCom() && !valueMadeFresh) {
		throw new InternalEngineException(
			"Getting value before it has been made fresh");
	    }
	    valueFetched = true; // so we don't get stuck looping
	    try {
		value = format(valueDelegate.fetchData(obj));
	    } catch (Exception e) {
		fetchError = e;
	    }
	}
    }

    /**
     * Marks the value as fetched without calling the delegate, so a later getValue returns this
     * value.
     */
    public void setValue(Object objValue) {
	valueFetched = true;
	this.value = format(objValue);
	if (value != null)
	    value = value.trim();
    }

    /**
     * Returns the specific comm failure that occured while making the field
     * "fresh". This method can only be called after makeFresh() has been called.
     * If comm was needed and there was no problem, this returns null; otherwise
     * it returns the specific reason why comm failed.
     * 
     * @return a non-null object of comm error occured, else null
     * @throws InternalEngineException
     *             if the makeFresh() method has not been called
     */
    public CJException getComError() {
	if (comError == null) {
	    if (!needsCom() || !valueMadeFresh) {
		throw new InternalEngineException(
			"Cannot ask for comm error if node not made fresh");
	    }

	    try {
		comError = comDelegate.getComError();
	    } catch (Exception e) {
		throw new InternalEngineException(
			"Error retrieving comm failure reason", e);
	    }
	}
	return comError;
    }

    /**
     * Returns any error that occured when fetching and formatting the value for
     * this field. If there are no errors, null is returned.
     * 
     * @return the error that occured during fetch()
     */
    public Exception getFetchError() {
	return fetchError;
    }

    public void reset() {
	valueFetched = false;
	valueMadeFresh = false;
	value = null;
	fetchError = null;
	comError = null;
    }

    /**
     * The default format expects a String; any other type fails the cast and is recorded as a
     * fetch error.
     */
    protected String format(Object obj) {
	return obj == null ? null : ((String) obj).trim();
    }

    /**
     * Writes at most one element. A comm error writes an error item and skips the value; a null
     * value with no fetch error writes nothing.
     */
    public void output(Context context, CoreNode location, Object targetObject) throws SAXException {
        if (needsCom()) {
            // ***************************************************
            // ********   *** COMMUNICATION ***   ****************
            // ***************************************************
            // by getting the com error here, we are guaranteed that the field was made fresh
            CJException comError = getComError();
            if (comError != null) {
                // error communicating with the module to get the field
                context.writeSimpleItem(getDataType(), name, comError.getErrorNumber(), comError);
                return;
            }
        }

        // ***************************************************
        // ******    *** GETTING THE FIELD VALUE ***    ******
        // ***************************************************
        String val = getValue(targetObject);
        if (val != null) {
            context.writeSimpleItem(getDataType(), name, val);
        } else {
            if (getFetchError() != null) {
                // error reading the field value from the system
                context.writeSimpleItem(getDataType(), name, ErrorNumber.DATABASE_INTEGRITY_ERROR, getFetchError());
            }
        }
    }

    public String getDataType() {
        return dataType;
    }
}
