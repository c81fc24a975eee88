/*
 * Runs at commit time to send an operator's changed password and/or preferences to the parent
 * server. The constructor captures the operator node and two flags, and doWork sends only what the
 * flags select, password first. Any exception is logged as a fault instead of being thrown to the
 * caller.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSSyncClient;

public class UpdateHSOperatorSettingsOnCommitHandler implements OnCommitHandler {

    private final static CJTrace trace = new CJTrace(UpdateHSOperatorSettingsOnCommitHandler.class);

    private CoreNode operator;
    /**
     * Set by whoever creates the handler; if both flags are false, doWork sends nothing.
     */
    private boolean hasPasswordChanged;
    private boolean hasPrefsChanged;

    public UpdateHSOperatorSettingsOnCommitHandler(CoreNode operator, boolean hasPasswordChanged, boolean hasPrefsChanged) {
        this.operator = operator;
        this.hasPasswordChanged = hasPasswordChanged;
        this.hasPrefsChanged = hasPrefsChanged;
    }

    @Override
    public void doWork() {
        updateOperatorSettingsOnParent();
    }

    private void updateOperatorSettingsOnParent() {
        HSSyncClient syncClient = new HSSyncClient();
        // Both sends share one try, so if the password update throws, the preferences update is
        // skipped.
        try {
            if (hasPasswordChanged) {
                syncClient.updateOperatorPassword(operator);
                if (trace.on) trace.info("Sent MSG to update password on parent server for operator " + operator.getDisplayName());
            }
            if (hasPrefsChanged) {
                syncClient.updateOperatorPreferences(operator);
                if (trace.on) trace.info("Sent MSG to update preferences on parent server for operator" + operator.getDisplayName());
            }
        } catch (Exception e) {
            CJProduct.logFault("Failed to update settings on parent server for operator " + operator.getDisplayName(), e);
        }
    }
}
