/*
 * Evaluates a path expression and returns its value as text to the calling cell, by one of two
 * routes depending on mode. In developer mode the path is resolved against an optional base path
 * or the reporting location, then sent with the user's credentials as a SOAP call to the
 * evaluation service. In reporting mode the path goes unchanged to the report target of the book's
 * context queue. Both routes turn a null result into "?" and hand it to processReturnValue;
 * failures add an error message to the book and set a numeric return value instead.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.f1j.addin.FuncContext;
import com.f1j.addin.Value;
import com.f1j.ss.Book;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

/**
 * This class implements the WEVAL function, which gets a value as a string representation.
 */
public class WEVAL extends AddinBase {

    private static final CJTrace trace = new CJTrace(WEVAL.class);

    /**
     * Single shared instance created at class load; the private constructor leaves getInstance as
     * the only way to reach it.
     */
    private static AddinBase _instance = new WEVAL();

    public static AddinBase getInstance() {
        return _instance;
    }

    private WEVAL() {
        super("WEVAL", 1, 3);
    }

    @Override
    public final void handleDeveloperMode(FuncContext fc) {
        // get eval path from first arg
        Value val = fc.getArgument(0);
        Book contextBook = getBook(fc);

        Value defPathVal = null;
        Value rawVal = null;

        // The second argument has two meanings: a logical is the raw-value flag, anything else is
        // a base path, and the raw flag then moves to the third argument. For example, WEVAL("x",
        // TRUE) asks for the raw value, while WEVAL("x", "/base", TRUE) asks for it under "/base".
        Value tempVal = (fc.getArgumentCount() > 1) ? fc.getArgument(1) : null;

        if ((tempVal != null) && tempVal.isLogical()) {
            rawVal = tempVal;
        } else {
            defPathVal = tempVal;
            rawVal = ((fc.getArgumentCount() > 2) ? fc.getArgument(2) : null);
        }

        // Determine if the raw value is requested instead of the display value
        boolean needRawValue = false;

        // Without a logical flag the display value is fetched.
        if ((rawVal != null) && rawVal.isLogical()) {
            needRawValue = rawVal.isTrue();
        }

        AddinReturnValueObject returnVal = null;

        if (val.checkText()) {
            String evalPath = val.getText(), basePath = evalPath;
            // Paths starting with "/", "$" or "#" are used as given. With a base path "/base",
            // "a.b" becomes "/base/a.b". Otherwise, with location "/site", "a.b" becomes
            // "/site/a.b", but ".x" gets no slash and becomes "/site.x".
            if (isRelativePath(evalPath)) {
                if (defPathVal != null) {
                    evalPath = defPathVal.getText() + "/" + evalPath;
                } else if (ReportingManager.locationPath != null) {
                    if (evalPath.indexOf(".") != 0) {
                        evalPath = "/" + evalPath;
                    }
                    evalPath = ReportingManager.locationPath + evalPath;
                }
            }

            String user = ReportingManager.getUser();
            String pass = ReportingManager.getPassword();

            if (trace.general) {
                trace.info("UserId : " + user + ", Expression :" + evalPath);
            }

            try {
                Service service = new Service();
                Call call = (Call) service.createCall();
                String url = ReportingManager.getAxisPath();
                call.setTargetEndpointAddress(url);
                // The raw flag only chooses the remote operation; both operations take the same
                // three string parameters and return a string.
                if (needRawValue) {
                    call.setOperationName(new QName("EvalService", "getValue"));
                } else {
                    call.setOperationName(new QName("EvalService", "getDisplayValue"));
                }
                call.addParameter("User", XMLType.XSD_STRING, ParameterMode.IN);
                call.addParameter("Pass", XMLType.XSD_STRING, ParameterMode.IN);
                call.addParameter("Expression", XMLType.XSD_STRING, ParameterMode.IN);
                call.setReturnType(XMLType.XSD_STRING);

                if (trace.general) trace.info("Invoking EvalService the method");

                String expVal = (String) call.invoke(new Object[]{user, pass, evalPath});

                if (trace.general) trace.info("Remote method returned value :" + expVal);
                returnVal = new AddinReturnValueObject(expVal);
            } catch (ServiceException e) {
                String msg = "Error creating the Call object from the service: ";
                if (trace.general) trace.error(msg, e);
                ReportingManager.addErrorMessage(msg + e.getMessage(), contextBook);
                fc.setReturnValue((short) 3);
            } catch (RemoteException e) {
                String msg = "WEVAL function call failed for path \"" + basePath + "\" : ";
                if (trace.general) trace.error(msg, e);
                // The cause's message is preferred because it usually holds the server-side error
                // text.
                Throwable emsg = null;
                if (e.getCause() != null) emsg = e.getCause();
                else emsg = e;
                ReportingManager.addErrorMessage(msg + emsg.getMessage(), contextBook);
                fc.setReturnValue((short) 3);
            }
            // Stays null after either caught exception, so no second return value is set.
            if (returnVal != null) {
                if (returnVal.isValid()) {
                    String newValue = returnVal.toString();
                    // A null result is shown as "?" rather than left empty.
                    if (newValue == null) newValue = "?";
                    processReturnValue(fc, newValue);
                } else {
                    ReportingManager.addErrorMessage("WEVAL function call failed for path " + basePath + " : " + returnVal.toString(), contextBook);
                    fc.setReturnValue((short) 8);
                }
            }
        } else {
            ReportingManager.addErrorMessage("WEVAL function call failed : invalid path argument: " + val.getText(), contextBook);
            fc.setReturnValue((short) 8);
        }
    }

    @Override
    public final void handleReportingMode(FuncContext fc) {
        // get Eval path from first arg
        Value val = fc.getArgument(0);
        Book contextBook = getBook(fc);
        // Reporting mode skips path resolution and the raw flag; it always asks the report target
        // for the display string.
        ContextQueue commandQueue = ReportingManager.getContextQueue(contextBook);

        if (val.checkText()) {
            String evalPath = val.getText();
            try {
                String returnVal = commandQueue.getReportTarget().evalToDisplayValueString(evalPath, true);
                if (returnVal == null) returnVal = "?";
                processReturnValue(fc, returnVal);
            } catch (CoreDataSession.ZombieException ex) {
                throw ex;
            } catch (CJException ex) {
                ReportingManager.addErrorMessage("WEVAL function call for path " + val.getText() + " failed: value is null", contextBook);
                fc.setReturnValue((short) 3);
            }
        } else {
            ReportingManager.addErrorMessage("WEVAL function call for path " + val.getText() + " failed: path is not text", contextBook);
            fc.setReturnValue((short) 3);
        }
    }

    /**
     * True when the path starts with none of "/", "$" or "#"; an empty path also counts as
     * relative.
     */
    private boolean isRelativePath(String path) {
        if ((path.indexOf("/") != 0) && (path.indexOf("$") != 0) && (path.indexOf("#") != 0)) return true;
        return false;
    }
}
