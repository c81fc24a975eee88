/*
 * Shared base for copy contexts. It holds the proxy handle being filled, an optional progress and
 * cancellation callback, and an optional conflict reporter. When the callback or the reporter is
 * null, the calls that use it do nothing. Subclasses call checkCancelled between steps to abort
 * with ProxyOperationCancelledException. Paste conflicts and problems are logged when general
 * tracing is on and then forwarded to the reporter.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreNode;

import java.io.File;

class ContextBase {
    private static final CJTrace trace = new CJTrace(ContextBase.class);
    /**
     * Points to the xsl/proxy folder under the product's XML files directory; the include folder
     * beneath it is where stylesheets are looked up.
     */
    protected static final File proxyXslDir = new File(CJProduct.xmlfilesDir, "xsl" + File.separator + "proxy");
    protected static final File proxyXslIncludeDir = new File(proxyXslDir, "include");

    protected ProxyHandleImpl handle;
    protected LongOperationInteractionInterface feedback;

    private ProxyConflict conflictReporter;

    ContextBase(ProxyHandleImpl handle, ProxyConflict conflictReporter, LongOperationInteractionInterface feedback) {
        this.handle = handle;
        this.conflictReporter = conflictReporter;
        this.feedback = feedback;
    }

    public void addSteps(int numberOfSteps) {
        if (feedback != null) {
            feedback.addSteps(numberOfSteps);
        }
    }

    public void stepComplete(){
        if (feedback != null) {
            feedback.stepComplete();
        }
    }

    public void endingOperation() {
        if (feedback != null) {
            feedback.endingOperation();
        }
    }

    /**
     * Throws only when a feedback callback exists and reports cancellation, so with no callback
     * the operation can never be cancelled.
     */
    public void checkCancelled() throws ProxyOperationCancelledException {
        if (feedback != null) {
            if (feedback.hasCancelled()) {
                throw new ProxyOperationCancelledException("operation cancelled");
            }
        }
    }

    /**
     * The log message is built only when general tracing is enabled, and a null node is shown as
     * [none].
     */
    public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue) {
        if (trace.general) {
            trace.info("Paste confict (" + code + ") found for node " +
                               ((node == null) ? "[none]" : node) +
                               ".  Old value: \"" + oldValue + "\", new value: \"" + newValue + '"');
        }
        if (conflictReporter != null) {
            conflictReporter.conflictFound(code, node, oldValue, newValue);
        }
    }

    public void problemFound(ProxyConflictConstant code, CoreNode node, String message) {
        if (trace.general) {
            trace.info("Paste problem (" + code + ") found for node " +
                               ((node == null) ? "[none]" : node) +
                               ".  Message: " + message);
        }
        if (conflictReporter != null) {
            conflictReporter.problemFound(code, node, message);
        }
    }
}
